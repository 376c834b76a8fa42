/*
 * Drives page navigation and network requests for one BaseActivity. Pages are stacked in a
 * container and put on the back stack under a tag made of their class name plus digits. That name
 * lets showContent skip a page already on top, and lets doBack find the revealed page and call its
 * onFragmentResult. Requests are wrapped in Command objects and queued on SYTaskManager with this
 * manager's _handler. The handler receives each finished command on the thread that built the
 * manager and routes it to success or failure handling, which may open a follow-up fragment.
 */
package com.bratatix.syhelper.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.ImageCommand;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.controller.SYTaskManager;
import com.bratatix.syhelper.utils.FragmentTagUtils;
import com.bratatix.syhelper.utils.JSONUtils;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SYFragmentManager {
	
	private Handler _handler0 = null;
	private Runnable _runnable0 = null;

	/**
	 * A Handler built without a Looper binds to the creating thread's Looper, so callbacks run on
	 * the thread that constructed this manager. what 100 carries a finished Command and 101 an
	 * ImageCommand. Any exception from a callback is printed and dropped.
	 */
	@SuppressLint("HandlerLeak")
	public Handler _handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			try {
				if (msg.what == 100) {
					Command command = (Command) msg.obj;

					if (command._isSuccess) {
						doSuccess(command);
					} else {
						doFailure(command);
					}
					// Drops the fragment reference once the result has been handled.
					command._fragment = null;

				} else if (msg.what == 101) {
					ImageCommand command = (ImageCommand) msg.obj;

					// Only successful image commands are passed on; the others end here.
					if (command._isSuccess) {
						if (command._rspInterface != null) {
							command._rspInterface.doSuccess(command);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private BaseActivity _activity;

	public SYFragmentManager(BaseActivity activity) {
		this._activity = activity;
	}

	/**
	 * Creates the page by reflection, so fragmentName must name a BaseFragment subclass with a
	 * public no-argument constructor. Any failure is printed, and nothing is shown.
	 */
	public void showContent(String fragmentName, int layoutId,
							boolean isAnim, Object paramObj) {

		int backCount = _activity.getSupportFragmentManager()
				.getBackStackEntryCount();
		// The top entry's name is its class name followed by the tag counter's digits. For
		// example, opening "a.Home" is skipped when the top entry is "a.Home3", not "a.HomeDetail3".
		if (backCount > 0) {
			String topName = _activity.getSupportFragmentManager()
					.getBackStackEntryAt(backCount - 1).getName();
			if (topName.matches(Pattern.quote(fragmentName) + "\\d+")) {
				// 已经在栈顶
				return;
			}
		}

		// new fragment
		FragmentManager supportFragmentManager = _activity
				.getSupportFragmentManager();
		// The tag doubles as the back stack entry name, which doBack later passes to
		// findFragmentByTag.
		String tag = FragmentTagUtils.getTag(fragmentName);
		try {
			Class<?> c = Class.forName(fragmentName);
			BaseFragment fragment = (BaseFragment) c.newInstance();

			// Set before commit, so the fragment's onCreate already sees the activity and its
			// drawer.
			fragment._paramObj = paramObj;
			fragment._baseActivity = _activity;
			fragment._tag = tag;

			FragmentTransaction transaction = supportFragmentManager
					.beginTransaction();
			if (isAnim) {
				// The first pair animates showing; the last two apply when the entry is popped.
				transaction.setCustomAnimations(R.anim.push_right_in,
						R.anim.push_right_out, R.anim.push_right_in,
						R.anim.push_right_out);
			}
			// add keeps the previous page's view in the container under the new one, which is why
			// BaseFragment consumes touches.
			transaction.add(layoutId, fragment, tag);
			transaction.addToBackStack(tag);
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as above, but with isAddToBackStack false the page gets no back stack entry. The
	 * top-of-stack check will not see it, and popBack cannot remove it.
	 */
	public void showContent(String fragmentName, boolean isAddToBackStack, int layoutId,
							boolean isAnim, Object paramObj) {
		int backCount = _activity.getSupportFragmentManager()
				.getBackStackEntryCount();
		if (backCount > 0) {
			String topName = _activity.getSupportFragmentManager()
					.getBackStackEntryAt(backCount - 1).getName();
			if (topName.matches(Pattern.quote(fragmentName) + "\\d+")) {
				// 已经在栈顶
				return;
			}
		}

		// new fragment
		FragmentManager supportFragmentManager = _activity
				.getSupportFragmentManager();
		String tag = FragmentTagUtils.getTag(fragmentName);
		try {
			Class<?> c = Class.forName(fragmentName);
			BaseFragment fragment = (BaseFragment) c.newInstance();

			fragment._paramObj = paramObj;
			fragment._baseActivity = _activity;
			fragment._tag = tag;

			FragmentTransaction transaction = supportFragmentManager
					.beginTransaction();
			if (isAnim) {
				transaction.setCustomAnimations(R.anim.push_right_in,
						R.anim.push_right_out, R.anim.push_right_in,
						R.anim.push_right_out);
			}
			transaction.add(layoutId, fragment, tag);
			if (isAddToBackStack)
				transaction.addToBackStack(tag);
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showContent(BaseFragment targetFragment, int layoutId,
							boolean isAnim, Object paramObj) {
		// Same flow for an existing instance, used after a request succeeds. The top check
		// compares against the instance's class name.
		String fragmentName = targetFragment.getClass().getName();

		int backCount = _activity.getSupportFragmentManager()
				.getBackStackEntryCount();
		if (backCount > 0) {
			String topName = _activity.getSupportFragmentManager()
					.getBackStackEntryAt(backCount - 1).getName();
			if (topName.matches(Pattern.quote(fragmentName) + "\\d+")) {
				// 已经在栈顶
				return;
			}
		}

		FragmentManager supportFragmentManager = _activity
				.getSupportFragmentManager();
		String tag = FragmentTagUtils.getTag(fragmentName);
		try {
			BaseFragment fragment = targetFragment;
			fragment._paramObj = paramObj;
			fragment._baseActivity = _activity;
			fragment._tag = tag;

			FragmentTransaction transaction = supportFragmentManager
					.beginTransaction();
			if (isAnim) {
				transaction.setCustomAnimations(R.anim.push_right_in,
						R.anim.push_right_out, R.anim.push_right_in,
						R.anim.push_right_out);
			}
			transaction.add(layoutId, fragment, tag);
			transaction.addToBackStack(tag);
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 普通页面跳转
	public void showContent(String fragmentName, Object paramObj) {
		// Default push into the main container with the slide animation.
		showContent(fragmentName, R.id.main_layout, true, paramObj);
	}

	// 特殊页面跳转
	public void showContent(String fragmentName, boolean isAddToBackStack,
							Object paramObj) {
		showContent(fragmentName, isAddToBackStack, R.id.main_layout, true,
				paramObj);
	}

	/**
	 * Queues a request whose finished command comes back through _handler. The URL comes from
	 * SYApplication.getUrl, and the map is serialized to a JSON string; a null map leaves the body
	 * unset. A non-null fragment is opened after a successful response, as long as a callback is
	 * given.
	 */
	public void doRequest(boolean isWaiting, String urlSuffix, int method,
						  HashMap<String, Object> reqObject, BaseFragment fragment,
						  RspAbstract rspInterface) {

		Command command = new Command();
		command._context = _activity;
		command._isWaiting = isWaiting;
		command._handler = _handler;
		command._url = SYApplication.getUrl(urlSuffix);
		command._method = method;

        if (reqObject != null){
            JSONObject params = JSONUtils.mapToJson(reqObject);
            command._reqObject = params.toString();
        }

		command._rspInterface = rspInterface;
		command._fragment = fragment;

		SYTaskManager request = SYTaskManager.getInstance();
		request.addCommand(command);
	}

	/**
	 * Socket variant: the URL is set only when urlSuffix is non-null, and the map goes on the
	 * command as is, not turned into JSON. operation and protocol_flag are stored as _id and
	 * _operation.
	 */
	public void doRequest(int operation, String protocol_flag,
						  boolean isWaiting, String urlSuffix,
						  HashMap<String, Object> reqObject, BaseFragment fragment,
						  RspAbstract rspInterface) {

		Command command = new Command();
		command._id = operation;
		command._operation = protocol_flag;
		command._context = _activity;
		command._isWaiting = isWaiting;
		command._handler = _handler;

		if (urlSuffix != null) {
			command._url = SYApplication.getSocketUrl(urlSuffix);
		}
		command._reqObject = reqObject;
		command._rspInterface = rspInterface;
		command._fragment = fragment;

		SYTaskManager request = SYTaskManager.getInstance();
		request.addCommand(command);
	}

	/**
	 * Same as the socket variant, with no URL and no follow-up fragment.
	 */
	public void doRequest(int operation, String protocol_flag,
						  boolean isWaiting, HashMap<String, Object> reqObject,
						  RspAbstract rspInterface) {

		Command command = new Command();
		command._id = operation;
		command._operation = protocol_flag;
		command._context = _activity;
		command._isWaiting = isWaiting;
		command._handler = _handler;

		command._reqObject = reqObject;
		command._rspInterface = rspInterface;

		SYTaskManager request = SYTaskManager.getInstance();
		request.addCommand(command);
	}

	/**
	 * Like the first doRequest, but the map is kept on the command unserialized.
	 */
	public void doSendImage(boolean isWaiting, String urlSuffix, int method,
							HashMap<String, Object> reqObject, BaseFragment fragment,
							RspAbstract rspInterface) {
		Command command = new Command();
		command._context = _activity;
		command._isWaiting = isWaiting;
		command._handler = _handler;
		command._url = SYApplication.getUrl(urlSuffix);
		command._method = method;
		command._reqObject = reqObject;
		command._rspInterface = rspInterface;
		command._fragment = fragment;

		SYTaskManager request = SYTaskManager.getInstance();
		request.addCommand(command);
	}

	private void doSuccess(final Command command) throws Exception {
		goIntoNewPage(command);
		
	}
	
	/**
	 * A JSONObject response is judged by its resultCode. For example, {"resultCode":0} goes to
	 * doSuccess and then opens command._fragment. {"resultCode":3,"resultDesc":"x"} shows x when
	 * the request was waiting, then goes to doError. A missing resultCode throws, and the handler
	 * catches it. Any other response type counts as success.
	 */
	private void goIntoNewPage(final Command command) throws Exception{
		if (command._rspObject instanceof JSONObject) {
			JSONObject json = (JSONObject) command._rspObject;
			SYLog.i("", "resultCode in SYManager : " + json.getInt("resultCode"));
			if (json.getInt("resultCode") != 0) {
				if (command._isWaiting){
					SYUIUtils.showTaostForError(_activity, json.getString("resultDesc"));
				}
				command._rspInterface.doError(command, json);
			} else {
				// 返回成功
				if (command._rspInterface != null) {
					command._rspInterface.doSuccess(command, json);
					if (command._fragment != null) {
						// Passing null leaves the opened page's _paramObj null.
						showContent(command._fragment, R.id.main_layout, true, null);
					}
				}
			}
		} else {
			if (command._rspInterface != null) {
				command._rspInterface.doSuccess(command, command._rspObject);
				if (command._fragment != null) {
					showContent(command._fragment, R.id.main_layout, true, null);
				}
			}
		}
	}

	/**
	 * The toast appears only for waiting requests; the callback is told whenever one exists.
	 */
	private void doFailure(final Command command) throws Exception {
		if (command._isWaiting)
			Toast.makeText(_activity.getApplicationContext(), "请求失败！",
					Toast.LENGTH_SHORT).show();
		if (command._rspInterface != null) {
			command._rspInterface.doFailure(command);
		}
	}

	public void popBack() {
		doHideKeyboard();
		// The immediate pop finishes synchronously, so the back stack count read in doBack already
		// excludes the removed page.
		_activity.getSupportFragmentManager().popBackStackImmediate();
		doBack(SYApplication.BACK, null);
	}
	public void popBack(String currentFragment) {
		doHideKeyboard();
		// Pops the named entry and everything above it; if no entry has that name, nothing is
		// popped.
		_activity.getSupportFragmentManager().popBackStackImmediate(
				currentFragment, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		doBack(currentFragment, SYApplication.BACK, null);
	}

	public void popBack(int resultCode, Object obj) {

		doHideKeyboard();
		_activity.getSupportFragmentManager().popBackStackImmediate();
		doBack(resultCode, obj);
	}

	public void popBack(String currentFragment, int resultCode, Object obj) {
		doHideKeyboard();
		_activity.getSupportFragmentManager().popBackStackImmediate(
				currentFragment, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		doBack(currentFragment, resultCode, obj);
	}

	private void doHideKeyboard() {
		try {
			InputMethodManager im = (InputMethodManager) _activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus is null when nothing has focus; the resulting exception is caught
			// and ignored.
			im.hideSoftInputFromWindow(_activity.getCurrentFocus()
					.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

		}
	}

	/**
	 * Example: the stack holds Home1 and Detail2. Popping Detail2 leaves Home1 on top, so that
	 * page gets onFragmentResult(resultCode, obj).
	 */
	private void doBack(int resultCode, Object obj) {
		int backCount = _activity.getSupportFragmentManager()
				.getBackStackEntryCount();
		// The last entry has been popped: no page is left to tell.
		if (backCount == 0)
			return;
		String fragmentTag = _activity.getSupportFragmentManager()
				.getBackStackEntryAt(backCount - 1).getName();
		// Works because showContent uses the same string as both the tag and the entry name. The
		// cast assumes that page is a BaseFragment.
		BaseFragment fragment = (BaseFragment) _activity
				.getSupportFragmentManager().findFragmentByTag(fragmentTag);

		fragment.onFragmentResult(resultCode, obj);
	}

	private void doBack(String currentFragment, int resultCode, Object obj) {
		// currentFragment has been popped with the entries above it, so the page now on top hears
		// the result.
		doBack(resultCode, obj);
	}
}
