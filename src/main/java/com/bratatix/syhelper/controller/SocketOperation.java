/*
 * Executes local message commands selected by Command._id. Display and send commands are forwarded
 * to MessageManager, while queries, deletes, inserts and updates run through MessageDao. Query
 * results pass through doSplitFace, which attaches face models parsed from each message's data
 * before returning them. Requests arrive as a HashMap keyed by names such as syfrom and syto, or
 * as a SYMessage for pushes. Image commands are not handled and return null.
 */
package com.bratatix.syhelper.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.utils.FaceUtils;

import java.util.HashMap;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class SocketOperation implements OperationInterface {

	/**
	 * Returning null makes SYTaskManager mark the image command as failed.
	 */
	@Override
	public Bitmap doOperate(ImageCommand cmd) throws Exception {
		return null;
	}

	@Override
	public Object doOperate(Command cmd) throws Exception {
		
		// Ids not listed fall through and return null, as do the send, delete, push and update
		// branches.
		if (cmd._id == SYApplication.SHOWRECEIVEMESSAGE) {
			MessageManager.getInstance(cmd._context).doShowMessage(cmd);
		} else if (cmd._id == SYApplication.UNSHOWRECEIVEMESSAGE) {
			MessageManager.getInstance(cmd._context).doUnShowMessage(cmd);
		} else if (cmd._id == SYApplication.SENDMESSAGE) {
			MessageManager.getInstance(cmd._context).sendMessage(cmd);
		} else if (cmd._id == SYApplication.SENDCALLMESSAGE) {
			MessageManager.getInstance(cmd._context).sendCallMessage(cmd);
		}  else if (cmd._id == SYApplication.QUERYMESSAGE) {
			HashMap<String, Object> reqMap = (HashMap<String, Object>) cmd._reqObject;
			String syFrom = (String) reqMap.get("syfrom");
			String syTo = (String) reqMap.get("syto");
			// maxId and offset are passed on as strings; a missing key arrives as null.
			String maxId = (String) reqMap.get("maxId");
			String offset = (String) reqMap.get("offset");
			MessageDao messageDao = new MessageDao(cmd._context);
			return doSplitFace(cmd._context,messageDao.queryForPage(syFrom, syTo, maxId, offset));
		} else if (cmd._id == SYApplication.QUERY_MESSAGE_SESSION_LIST) {
			// pageIndex must be a Long; a missing key makes the unboxing throw, which fails the
			// command.
			long pageIndex = (Long) ((HashMap<String, Object>) cmd._reqObject).get("pageIndex");
			MessageDao messageDao = new MessageDao(cmd._context);
			return doSplitFace(cmd._context,messageDao.queryMessageSessionList(pageIndex));
		} else if (cmd._id == SYApplication.DELETE_MESSAGE_SESSION) {
			HashMap<String, Object> reqMap = (HashMap<String, Object>) cmd._reqObject;
			String syFrom = (String) reqMap.get("syfrom");
			String syTo = (String) reqMap.get("syto");
			MessageDao messageDao = new MessageDao(cmd._context);
			messageDao.delete(syFrom, syTo);
		} else if (cmd._id == SYApplication.QUERYLATESTMESSAGE) {
			HashMap<String, Object> reqMap = (HashMap<String, Object>) cmd._reqObject;
			String syFrom = (String) reqMap.get("syfrom");
			String syTo = (String) reqMap.get("syto");
			MessageDao messageDao = new MessageDao(cmd._context);
			return doSplitFace(cmd._context,messageDao.queryLatestMessage(syFrom, syTo));
		}else if (cmd._id == SYApplication.PUSHMESSAGE) {
			MessageDao messageDao = new MessageDao(cmd._context);
			// Here the request must be a SYMessage, not a map.
			SYMessage syMessage = (SYMessage) cmd._reqObject;
			messageDao.add(syMessage);
		}else if (cmd._id == SYApplication.QUERYNOREADNUM) {
			MessageDao messageDao = new MessageDao(cmd._context);
			return messageDao.queryNoReadNumForUser();
		}else if (cmd._id == SYApplication.UPDATETOP) {
			HashMap<String, Object> reqMap = (HashMap<String, Object>) cmd._reqObject;
			String syFrom = (String) reqMap.get("syfrom");
			String syTo = (String) reqMap.get("syto");
			MessageDao messageDao = new MessageDao(cmd._context);
			messageDao.updateTop(syFrom, syTo);
		}
		return null;
	}
	
	/**
	 * Mutates each message in place and returns the same list.
	 */
	public List<SYMessage> doSplitFace(Context context,List<SYMessage> syMessageList) {
		for (SYMessage message : syMessageList) {
			doSplitFace(context,message);
		}
		return syMessageList;
	}
	
	/**
	 * Replaces the face models with those parsed from getData and returns the same object.
	 */
	public SYMessage doSplitFace(Context context,SYMessage syMessage) {
		syMessage.setFaceModels(FaceUtils.splitFace(context,syMessage.getData()));
		return syMessage;
	}


}
