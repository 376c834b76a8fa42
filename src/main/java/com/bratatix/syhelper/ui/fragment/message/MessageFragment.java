/*
 * Shows the paged list of message sessions and keeps it in step with server replies. Each request
 * goes through the activity's fragment manager. Its success callback edits mMessageList, the same
 * list the adapter renders, and then notifies the adapter. onRefresh and onLoad set mState and
 * mPageIndex before calling getSessionList, which uses them to decide between replacing the list
 * and appending a page. From onResume until onDestroy the fragment is registered in RemindUtils,
 * so reminders can reach it.
 */
package com.bratatix.syhelper.ui.fragment.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.controller.SocketOperation;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.widget.SYListView;
import com.bratatix.syhelper.utils.RemindUtils;
import com.bratatix.syhelper.utils.SYLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageFragment extends BaseFragment implements SYListView.OnRefreshListener, SYListView.OnLoadListener
{
	public static boolean mIsRefresh = false;
	private SYListView listView;
	private MessageFragmentListViewAdapter mAdapter;
	/**
	 * The page number sent as pageIndex: reset to 0 by onRefresh and increased by one on each
	 * onLoad.
	 */
	private long mPageIndex = 0;
	/**
	 * 0 means a refresh that replaces the list; 1 means a load that appends a page.
	 */
	private int mState = 0;
	/**
	 * The adapter shares this instance, so its contents are edited in place and never reassigned.
	 */
	private List<SYMessage> mMessageList = new ArrayList<SYMessage>();

    //创建视图
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.message_fragment, null);
		this.listView = (SYListView) view.findViewById(R.id.message_fragment_sylistview);
		this.mAdapter = new MessageFragmentListViewAdapter(this._baseActivity, this, this.mMessageList);
		this.listView.setAdapter(this.mAdapter);
		this.listView.setOnRefreshListener(this);
		this.listView.setOnLoadListener(this);
		this.listView.setNoDataText("还没有消息喔\n赶紧找小伙伴们沟通沟通感情吧！");
		return view;
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    // 在这里保存MessageFragment对象的引用。当收到remm时，刷新界面。
	    RemindUtils._syMessageFragment = this;
	}
	
	// 初始化标题
	@Override
	public void initTitleBar()
	{
		super.initTitleBar();
		this.setTitle("消息");

	}
	
	/**
	 * The first session fetch waits until the fragment's enter animation ends.
	 */
	@Override
	protected void onAnimationEnd()
	{
		this.getSessionList();
	}
	
	/**
	 * Returning from a child fragment refreshes only the last message of the session the adapter
	 * marks as current.
	 */
	@Override
	public void onFragmentResult(int resultCode, Object obj)
	{
		super.onFragmentResult(resultCode, obj);
		SYLog.v("", "--------------------- >>>> MessageFragment onFragmentResult!!");
		//查询最后一条消息（不管最后一条发送还是接收）
		this.doQueryLatestMessage();
	}

	//获取消息列表
	public void getSessionList()
	{
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("pageIndex", this.mPageIndex);
		this._baseActivity._syFragmentManager.doRequest(SYApplication.QUERY_MESSAGE_SESSION_LIST, SocketOperation.class.getName(), false, reqMap, new RspAbstract()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void doSuccess(Command cmd, Object rspObject)
			{
				// On a refresh the old rows are cleared first, so the first page replaces them
				// rather than piling up.
				if (mState == 0)
				{
					mMessageList.clear();
				}
				List<SYMessage> tmpMsgs = (List<SYMessage>) cmd._rspObject;
				if (tmpMsgs != null)
				{
					if (tmpMsgs.size() < 10)
					{

					}
					int size = tmpMsgs.size();
					// The page is added in reverse: a reply of [A, B, C] is appended as C, B, A.
					for (int i = size - 1; i >= 0; i--)
					{
						mMessageList.add(tmpMsgs.get(i));
					}
					if (mState == 0)
					{
						listView.onRefreshComplete();
					}
					else
					{
						listView.onLoadComplete();
					}
					// Receives the size of this page, not of the whole list.
					listView.setResultSize(tmpMsgs.size());
					mAdapter.notifyDataSetChanged();
				}
				else
				{
					// A failed query ends the refresh or load too, and shows the list as it is now.
					listView.onRefreshComplete();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	//删除一个会话
	public void deleteMessageSession(final String syFrom, final String syTo)
	{
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("syfrom", syFrom);
		reqMap.put("syto", syTo);
		this._baseActivity._syFragmentManager.doRequest(SYApplication.DELETE_MESSAGE_SESSION, SocketOperation.class.getName(), false, null, reqMap, null,
				new RspAbstract()
				{
					@Override
					public void doSuccess(Command cmd, Object rspObject)
					{
						// Only the first session whose from and to both match is removed, and the
						// loop breaks right after, since continuing to iterate over the changed
						// list would throw ConcurrentModificationException.
						for (SYMessage tmpMsg : mMessageList)
						{
							if (syFrom.equals(tmpMsg.getSyfrom()) && syTo.equals(tmpMsg.getSyto()))
							{
								mMessageList.remove(tmpMsg);
								listView.setResultSize(mMessageList.size());
								mAdapter.notifyDataSetChanged();
								
								// Called with false after the list changes, just as after pinning.
								RemindUtils.showRemindForMessage(_baseActivity, false);
								break;
							}
						}
					}
				});
	}

	//置顶
	public void doUpdateTop(final String syFrom, final String syTo)
	{
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("syfrom", syFrom);
		reqMap.put("syto", syTo);
		this._baseActivity._syFragmentManager.doRequest(SYApplication.UPDATETOP, SocketOperation.class.getName(), false, null, reqMap, null,
				new RspAbstract()
				{
					@Override
					public void doSuccess(Command cmd, Object rspObject)
					{
						for (SYMessage tmpMsg : mMessageList)
						{
							if (syFrom.equals(tmpMsg.getSyfrom()) && syTo.equals(tmpMsg.getSyto()))
							{
								mMessageList.remove(tmpMsg);
								// Reinserting at index 0 moves the pinned session to the top; the
								// loop ends straight after the change.
								mMessageList.add(0, tmpMsg);
								mAdapter.notifyDataSetChanged();
								
								RemindUtils.showRemindForMessage(_baseActivity, false);
								break;
							}
						}
					}
				});
	}
	
	//查询当前会话的最后一条会话消息
	public void doQueryLatestMessage()
	{
		// The current user is the sender and the adapter's selected peer the receiver; with no
		// current session no request is sent.
		final String syFrom = SYApplication.getOpenId();
		final String syTo = mAdapter.getCurrentSyTo();
		if (syTo != null)
		{
			HashMap<String, Object> reqMap = new HashMap<String, Object>();
			reqMap.put("syfrom", syFrom);
			reqMap.put("syto", syTo);
			this._baseActivity._syFragmentManager.doRequest(SYApplication.QUERYLATESTMESSAGE, SocketOperation.class.getName(), false, null, reqMap, null,
					new RspAbstract()
					{
						@Override
						public void doSuccess(Command cmd, Object rspObject)
						{
							int size = mMessageList.size();
							for (int i = 0; i < size; i++)
							{
								SYMessage tmpMsg = mMessageList.get(i);
								if (syFrom.equals(tmpMsg.getSyfrom()) && syTo.equals(tmpMsg.getSyto()))
								{
									// Replacing at the same index swaps in the newest message
									// without moving the session in the list.
									mMessageList.remove(i);
									mMessageList.add(i, (SYMessage)rspObject);
									mAdapter.notifyDataSetChanged();
									return;
								}
							}
						}
					});
		}
	}
	
	@Override
	public void onLoad()
	{
		// Moves to the next page and appends its results.
		this.mPageIndex++;
		this.mState = 1;
		this.getSessionList();
	}

	@Override
	public void onRefresh()
	{
		// Starts over from page 0 and replaces the list.
		this.mPageIndex = 0;
		this.mState = 0;
		this.getSessionList();
	}
	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    // 释放保存的引用，防止内存泄露。
	    RemindUtils._syMessageFragment = null;
	}
}
