/*
 * Keeps one process-wide WebSocket chat session. The constructor reads the user and conversation
 * ids from the first command's request map. oPenSocketManager connects a SocketUtils client on a
 * background thread, and sendMessage turns a request map into JSON and sends it while the socket
 * is open. Incoming text reaches onReceiveMessage through SocketUtils, is parsed, stored through
 * MessageDao and posted to the command's handler. If the client closes while _isRunning is still
 * true, onCloseSocket replaces it with a new one; closeSocketManager clears the flag and the
 * singleton.
 */
package com.bratatix.syhelper.controller;

import android.annotation.SuppressLint;
import android.os.Message;

import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.utils.FaceUtils;
import com.bratatix.syhelper.utils.JSONUtils;
import com.bratatix.syhelper.utils.SocketUtils;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.java_websocket.drafts.Draft_17;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SocketManager 
{	
	//静态实例
	private static SocketManager _socketManager = null;
	//socket工具对象
	private SocketUtils _socketUtils = null;
	//数据库操作对象
	private MessageDao _messageDao = null;
	//是否正在运行
	private boolean _isRunning = true;
	//creater user id
	private String _mine = null;
	//sender user id
	private String _sender = null;
	//acount name
	private String _accountName = null;
	//user photo path
	private String _thumbnailPath = null;
	//user residence
	private String _areaIdResidence = null;
	//conversation id
	private String _conID = null;
	
	//cmd
	private Command _cmd = null;
	
	/**
     * 构造方法
     */
	private SocketManager(Command cmd)
	{
		// The command is kept for the whole session, because its _url, _context and _handler are
		// read later by connect, store and receive code.
		_cmd = cmd;
		
		// The request object must be a HashMap<String,Object>, or the cast throws; a missing key
		// leaves its field null.
		HashMap<String,Object> reqMap = (HashMap<String,Object>)(_cmd._reqObject);
		_mine = (String)(reqMap.get("mine"));
		_sender = (String)(reqMap.get("sender"));
		_accountName = (String)(reqMap.get("accountname"));
		_thumbnailPath = (String)(reqMap.get("thumbnailpath"));
		_areaIdResidence = (String)(reqMap.get("areaIdResidence"));
		_conID = (String)(reqMap.get("conid"));
	}
	
	/**
	 * 获取单例实例
	 * 
	 * @param cmd
	 */
	public synchronized static SocketManager getInstance(Command cmd)
    {
		// Only the first caller's command configures the instance; commands passed by later
		// callers are ignored until closeSocketManager resets the static field.
		if (_socketManager == null) 
		{
            _socketManager = new SocketManager(cmd);
		}
		
		return _socketManager;
    }
	
	/**
	 * 开启SocketManager
	 */
	public void oPenSocketManager()
	{
		if (_socketUtils == null) 
		{
			// connectBlocking waits for the handshake, so the connect runs on its own thread and
			// the caller does not block.
			new Thread() 
			{
                @Override  
                public void run()  
                {
                	try 
                	{
                		_socketUtils = new SocketUtils(new URI(_cmd._url), new Draft_17(),
                				SocketManager.this);
                		
                		// A close that came before the socket was assigned leaves it unconnected.
                		if (_isRunning)
                			_socketUtils.connectBlocking();
                	} 
                	catch (Exception e) 
                	{
						// A malformed _cmd._url or a failed connect ends here and is only printed,
						// with no retry.
						e.printStackTrace();
					}
                }
            }.start();
		}
	}
	
	/**
	 * 关闭SocketManager
	 * 
	 */
	public void closeSocketManager()
	{
		// The flag is cleared before close() so that the resulting onCloseSocket callback does not
		// reconnect.
		_isRunning = false;
		
		// Null while the connect thread has not assigned the socket yet.
		if (_socketUtils != null)
			_socketUtils.close();
		_socketUtils = null;
		_cmd = null;
		// Clearing the static field lets the next getInstance build a new manager from a new
		// command.
		_socketManager = null;		
	}
	
	/**
	 * 发送消息
	 * 
	 * @param cmd
	 */
	@SuppressLint("SimpleDateFormat")
	public SYMessage sendMessage(Command cmd)
	{
		HashMap<String,Object> reqMap = (HashMap<String,Object>)(cmd._reqObject);
		String type = (String)(reqMap.get("type"));	//消息类型
		String data = (String)(reqMap.get("data"));
		
		//创建要发送的message
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = dateFormat.format(now);
		SYMessage message = null;
				
		//插入数据库
		if (_messageDao == null) 
		{
			// The DAO is created lazily from the first command's context and then reused for both
			// sending and receiving.
			_messageDao = new MessageDao(_cmd._context);
		}
		
		//插入数据库
		_messageDao.add(message);
		
		//发送消息
		if (_socketUtils != null && _socketUtils.isOpen()) 
		{
			//json数据集合
			reqMap.remove("receiver");
			// The caller's map is changed in place: "receiver" is dropped and "sender" is set to
			// this user's _mine id before encoding.
			reqMap.put("sender", _mine);
			
			JSONObject jsonObj = JSONUtils.mapToJson(reqMap);
			// When the socket is not open, nothing is sent and nothing is queued.
			_socketUtils.send(jsonObj.toString());
		}
		
		return message;
	}
	
	public void onReceiveMessage(String json)
	{
		try 
		{
			JSONTokener jsonParser = new JSONTokener(json);
			// The cast throws if the text is not a JSON object, and getString throws for a missing
			// key; both land in the catch below and drop the frame.
			JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
		    String type = jsonObject.getString("type");
		    String data = jsonObject.getString("data");
		    String sender = jsonObject.getString("sender");
		    String date = jsonObject.getString("date");
		   
		    if(_cmd != null)
		    {
		    	
		    }
		    
		    SYMessage message = null;
		    
		    //插入数据库
		    if (_messageDao == null) 
			{
				_messageDao = new MessageDao(_cmd._context);
			}
			
			//插入数据库
			_messageDao.add(message);
		    
		    //通知UI
		    Message msg = Message.obtain();
		    // The handler tells received messages apart by what 100 and by _id RECEIVEMESSAGE.
		    msg.what = 100;
		    
			message.setFaceModels(FaceUtils.splitFace(_cmd._context, message.getData()));
			
		    _cmd._rspObject = message;
			_cmd._id = SYApplication.RECEIVEMESSAGE;
			// The same _cmd object carries every received message, so _rspObject is overwritten on
			// each frame.
			msg.obj = _cmd;
			_cmd._isSuccess = true;
			
			if(_cmd._handler != null)
			{
				_cmd._handler.sendMessage(msg);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void onCloseSocket()
	{
		// This runs on the client's callback thread; while the manager is running, it reconnects
		// at once with no delay.
		if(_isRunning)
		{
			_socketUtils.close();
			_socketUtils = null;
			
			//重新开启socketutils
			oPenSocketManager();
		}
	}
}
