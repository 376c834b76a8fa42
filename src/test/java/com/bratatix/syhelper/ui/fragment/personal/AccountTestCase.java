package com.bratatix.syhelper.ui.fragment.personal;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.SYTestCase;
import com.bratatix.syhelper.ui.StartActivity;
import com.bratatix.syhelper.ui.base.BaseActivity;
import com.bratatix.syhelper.ui.base.BaseFragment;


import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Steps of the account pages as a user takes them: typing into a page's fields, tapping its
 * title-bar button, confirming a dialog, picking a list row, reading the last toast.
 */
public abstract class AccountTestCase extends SYTestCase {

	/** Starts the app without a saved account and waits for the login page. */
	protected StartActivity openLogin() {
		StartActivity start = startApp();
		waitFor("the login page", () -> top(start) instanceof LoginFragment);
		return start;
	}

	/** Waits for a page of the class on top of the activity and gives it. */
	@SuppressWarnings("unchecked")
	protected static <T extends BaseFragment> T page(BaseActivity activity, Class<T> c) {
		waitFor(c.getSimpleName(), () -> c.isInstance(top(activity)) && top(activity).getView() != null);
		return (T) top(activity);
	}

	/**
	 * Lets the answers to what a page asked for on opening come back, as a user waits for the page
	 * to fill: runs the main looper for half a second of real time.
	 */
	protected static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			idle(50);
			Thread.sleep(20);
		}
	}

	protected static void type(BaseFragment page, int id, String text) {
		((EditText) page.getView().findViewById(id)).setText(text);
	}

	protected static void click(BaseFragment page, int id) {
		page.getView().findViewById(id).performClick();
		idle(100);
	}

	/**
	 * From now on the answers to the activity's requests reach it a second late, as from a server
	 * far away (later than a page's 300 ms slide).
	 */
	protected static void slowServer(BaseActivity activity) {
		final Handler app = activity._syFragmentManager._handler;
		activity._syFragmentManager._handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return app.sendMessageAtTime(msg, uptimeMillis + 1000);
			}
		};
	}

	/** Taps the page's title-bar button (next, done). */
	protected static void next(BaseFragment page) {
		click(page, R.id.fragment_top_rightBtn);
	}

	/** Taps the positive button of the dialog shown last. */
	protected static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	/** Waits for a row showing the text in the list of the page and taps it. */
	protected static void pick(BaseFragment page, int listId, String text) {
		ListView list = page.getView().findViewById(listId);
		final TextView[] row = new TextView[1];
		waitFor("the row " + text, () -> {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = find((ViewGroup) list.getChildAt(i));
				if (t != null && text.contentEquals(t.getText())) {
					row[0] = t;
				}
			}
			return row[0] != null;
		});
		assertTrue(row[0].performClick());
		idle(100);
	}

	private static TextView find(View v) {
		if (v instanceof TextView) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i));
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** The text of the last toast, the error toast's own view included; null when none. */
	protected static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View error = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_layout_error_message);
		return error != null ? ((TextView) error).getText().toString() : ShadowToast.getTextOfLatestToast();
	}
}
