/*
 * Dialog that, once init has run, offers one action for a user: open their profile when status is
 * 1, otherwise send a friend request. Clicking the visible entry runs that action and cancels the
 * dialog. The friend request is posted through the host activity's fragment manager, and its
 * result is shown as a toast.
 */
package com.bratatix.syhelper.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseActivity;
import com.bratatix.syhelper.ui.fragment.home.FriendProfileFragment;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationDialog extends Dialog implements View.OnClickListener {
	private Context _context;

	private int mUserId;

	public RelationDialog(Context context, int theme) {
		super(context, theme);
		_context = context;
		this.setContentView(R.layout.chat_fragment_relation);
	}

	/**
	 * Call this before showing the dialog, since it stores the target id and attaches the only
	 * click listener, to whichever entry is visible.
	 */
	public void init(int status, int id) {
		this.mUserId = id;

		TextView friendTextView = (TextView) findViewById(R.id.chat_fragment_relation_friend);

		TextView profileTextView = (TextView) findViewById(R.id.chat_fragment_relation_profile);

		if (status == 1) {
			friendTextView.setVisibility(View.GONE);
			profileTextView.setVisibility(View.VISIBLE);
			profileTextView.setOnClickListener(this);
		} else {
			friendTextView.setVisibility(View.VISIBLE);
			friendTextView.setOnClickListener(this);
			profileTextView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.chat_fragment_relation_friend) {
			// Both actions cast the constructor context to BaseActivity, so the dialog must be
			// created with one; the profile fragment receives the user id boxed as its argument.
			addFriend(mUserId);
		} else if (view.getId() == R.id.chat_fragment_relation_profile) {
			((BaseActivity) _context)._syFragmentManager.showContent(
					FriendProfileFragment.class.getName(), Integer.valueOf(mUserId));
		}
		this.cancel();
	}

	private void addFriend(int userId) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// Dereferences the logged-in profile, so a user must be logged in; the request carries the
		// current user, the target and a fixed status of 2.
		hashMap.put("idUser", SYApplication.userProfile.idUser);
		hashMap.put("idUserFriend", userId);
		hashMap.put("status", 2);
		((BaseActivity) _context)._syFragmentManager.doRequest(true,
				"/friends/add", SYApplication.POST, hashMap, null,
				new RspAbstract() {
					public void doSuccess(Command cmd, JSONObject rspObject) {
						super.doSuccess(cmd, rspObject);
						try {
							int resultCode = rspObject.getInt("resultCode");
							// A resultCode of 0 shows the success toast and any other code the
							// failure toast; a response without resultCode only prints the stack
							// trace.
							if (resultCode == 0) {
								SYUIUtils.showToast(_context, "发送成功");

							} else {
								SYUIUtils.showToast(_context, "发送失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
