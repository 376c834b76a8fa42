package com.bratatix.syhelper.utils;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.controller.SYTaskManager;
import com.bratatix.syhelper.controller.SocketOperation;
import com.bratatix.syhelper.ui.fragment.home.HomeFragment;
import com.bratatix.syhelper.ui.fragment.message.MessageFragment;

/**
 * These static references are assigned by the screens themselves. Each method does nothing for a
 * target that is still null.
 */
public class RemindUtils {

	/**
	 * showRemindForMsg uses this field, while showRemindForMessage uses _messageFragment. The two
	 * are set independently.
	 */
	public static MessageFragment _syMessageFragment = null; // 信息界面
	public static HomeFragment mHomeFragment = null; // 主界面

	public static Handler _handler = null;

	public static MessageFragment _messageFragment;

	public static TextView _main_fragment_numIv;

	/**
	 * 刷新会话列表并显示新消息的箭头
	 */
	public static void showRemindForMsg() {
		if (_syMessageFragment != null) {
			_syMessageFragment.getSessionList();
		}
		if (mHomeFragment != null) {
			mHomeFragment.showMessageComeIcon(true);
		}
	}

	/**
	 * 显示好友申请的箭头
	 */
	public static void showFriendApplyIcon() {
		if (mHomeFragment != null) {
			mHomeFragment.showFriendApplyIcon(true);
		}
	}

	/**
	 * 让主界面重新请求数据
	 */
	public static void getRequest() {
		if (mHomeFragment != null) {
			mHomeFragment.doRequest(false);
		}
	}

	/**
	 * 查询未读消息数并更新角标
	 * 
	 * @param context
	 *            上下文对象
	 */
	public static void showRemindForMessage(final Context context, boolean isRefresh) {
		// 刷新消息列表
		if (_messageFragment != null && isRefresh) {
			// When refresh is not requested, or the fragment is absent, the flag is stored for the
			// fragment to read later. isRefresh false therefore also clears a pending refresh.
			_messageFragment.onRefresh();
		} else {
			MessageFragment.mIsRefresh = isRefresh;
		}

		Command cmd = new Command();
		cmd._context = context;
		cmd._id = SYApplication.QUERYNOREADNUM;
		cmd._operation = SocketOperation.class.getName();
		// The result is delivered through this handler, which must be set before the command runs.
		cmd._handler = _handler;
		cmd._rspInterface = new RspAbstract() {
			@Override
			public void doSuccess(Command cmd, Object result) {
				// Only an Integer result changes the badge. A positive count shows the number, and
				// zero or less hides it. _main_fragment_numIv must already be assigned.
				if (result != null && result instanceof Integer) {
					int num = ((Integer) result).intValue();
					if (num > 0) {
						_main_fragment_numIv.setVisibility(View.VISIBLE);
						_main_fragment_numIv.setText("" + num);
					} else {
						_main_fragment_numIv.setVisibility(View.GONE);
					}
				}
			}
		};
		SYTaskManager syaTaskManager = SYTaskManager.getInstance();
		syaTaskManager.addCommand(cmd);
	}
}
