/*
 * Tests requests made through SYFragmentManager.doRequest, and one queued straight on
 * SYTaskManager, against the stub server from the login screen that openLogin opens. Each test
 * checks which callback of a Record the answer reaches, whether the wait dialog and toasts show,
 * and which page ends on top. Record and Page append what they are told to lists, and the
 * assertions read those lists once waitFor or waitForAnswer has polled until something arrived.
 * The last test checks that showContent tells pages apart by full class name and that popBack
 * passes a result down to the page left on top.
 */
package com.bratatix.syhelper.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.controller.SYTaskManager;
import com.bratatix.syhelper.ui.StartActivity;
import com.bratatix.syhelper.ui.fragment.personal.AccountTestCase;
import com.bratatix.syhelper.ui.fragment.personal.LoginFragment;
import com.bratatix.syhelper.ui.fragment.personal.PasswordForgotFragment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Requests through SYFragmentManager, SYTaskManager and SYHttpUtils against the stub server. */
public class SYFragmentManagerTest extends AccountTestCase {

	/** Notes which callback each answer reached, with the server's message or result. */
	static class Record extends RspAbstract {
		/**
		 * Holds entries in arrival order; the tests compare the whole list, so a second callback
		 * for one answer would show up as an extra entry.
		 */
		final List<String> calls = new ArrayList<>();

		@Override
		public void doSuccess(Command cmd, JSONObject rspObject) {
			// opt keeps the JSON value, so an array result prints as text starting "[{", which the
			// success tests match by prefix.
			calls.add("success " + rspObject.opt("result"));
		}

		@Override
		public void doError(Command cmd, JSONObject resObject) {
			// optString gives an empty string when the answer has no resultDesc, so the entry is
			// then just "error ".
			calls.add("error " + resObject.optString("resultDesc"));
		}

		@Override
		public void doFailure(Command cmd) {
			calls.add("failure");
		}
	}

	/** A page without a view that notes the results it is told. */
	public static class Page extends BaseFragment {
		/**
		 * Each entry is the code and the object joined by a space; popBack(tag, 7, "ok") gives "7
		 * ok".
		 */
		final List<String> results = new ArrayList<>();

		@Override
		public void onFragmentResult(int resultCode, Object obj) {
			super.onFragmentResult(resultCode, obj);
			results.add(resultCode + " " + obj);
		}
	}

	/** A page whose class name starts with Page's. */
	public static class PageTwo extends Page {
	}

	/**
	 * Returns once any callback has been noted; it does not wait for the dialog to close or for a
	 * follow-up page to open.
	 */
	private static void waitForAnswer(Record r) {
		waitFor("the answer", () -> !r.calls.isEmpty());
	}

	@Test
	public void successCallsDoSuccessThenOpensTheFollowUpPage() {
		StartActivity start = openLogin();
		Record r = new Record();
		start._syFragmentManager.doRequest(true, "/schools", SYApplication.POST, new HashMap<>(Map.of("keyword", "1")),
				new PasswordForgotFragment(), r);
		// Taken right after a waiting doRequest and before any answer, so this is the wait dialog
		// of this request.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		waitForAnswer(r);
		assertTrue(r.calls.get(0), r.calls.get(0).startsWith("success [{\"idSchool\":101"));
		page(start, PasswordForgotFragment.class);
		// By the time the follow-up page is on top, the wait dialog has been dismissed.
		assertFalse(wait.isShowing());
	}

	@Test
	public void refusalCallsDoErrorWithTheServersMessageShownOnlyWhenWaiting() {
		StartActivity start = openLogin();
		// A fresh mobile number with the shared password should be refused, and the same body is
		// sent in both rounds.
		HashMap<String, Object> body = new HashMap<>(Map.of("account", newMobile(), "password", PASSWORD));
		// false runs first, so the cumulative toast count is 0 after the first round and 1 after
		// the second.
		for (boolean waiting : new boolean[] { false, true }) {
			Record r = new Record();
			start._syFragmentManager.doRequest(waiting, "/users/login", SYApplication.POST, body,
					new PasswordForgotFragment(), r);
			waitForAnswer(r);
			// Gives a toast posted after the callback time to show before the count is read.
			idle(500);
			assertEquals("[error 账号或密码错误]", r.calls.toString());
			assertEquals(waiting ? 1 : 0, ShadowToast.shownToastCount());
			// A refused request does not open its follow-up page.
			assertTrue(top(start) instanceof LoginFragment);
		}
		assertEquals("账号或密码错误", toast());
	}

	@Test
	public void httpErrorAndNoConnectionCallDoFailure() throws Exception {
		StartActivity start = openLogin();
		Record notFound = new Record();
		// A GET with null params and no follow-up page; the stub server has no such path, and the
		// test expects doFailure, not doError.
		start._syFragmentManager.doRequest(false, "/no/such/call", SYApplication.GET, null, null, notFound);
		waitForAnswer(notFound);
		assertEquals(0, ShadowToast.shownToastCount());

		int port;
		// Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
		// there, so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Record noConnection = new Record();
		// The command is built by hand and queued on SYTaskManager directly, using the manager's
		// handler so the answer comes back as it would from doRequest; _isWaiting makes it show
		// the dialog and toast.
		Command command = new Command();
		command._context = start;
		command._isWaiting = true;
		command._handler = start._syFragmentManager._handler;
		command._url = "http://127.0.0.1:" + port + "/apps";
		command._method = SYApplication.GET;
		command._rspInterface = noConnection;
		SYTaskManager.getInstance().addCommand(command);
		waitForAnswer(noConnection);
		assertEquals("[failure]", notFound.calls.toString());
		assertEquals("[failure]", noConnection.calls.toString());
		// Only the waiting request could have made this toast, since the count was still 0 after
		// the not-found request.
		assertEquals("请求失败！", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aDeleteSendsChineseTextAsUtf8() {
		StartActivity start = openLogin();
		Record r = new Record();
		// Only "中山大学" appearing in the result shows the Chinese keyword of the DELETE body reached
		// the server intact.
		start._syFragmentManager.doRequest(false, "/schools", SYApplication.DELETE, new HashMap<>(Map.of("keyword", "中山")),
				null, r);
		waitForAnswer(r);
		assertTrue(r.calls.get(0), r.calls.get(0).contains("中山大学"));
	}

	@Test
	public void aWaitingRequestAfterDestroyAllThreadRunsAndClosesItsDialog() {
		StartActivity start = openLogin();
		// The worker threads are stopped before the request, and the request must still be run and
		// answered.
		SYTaskManager.getInstance().destroyAllThread();
		Record r = new Record();
		start._syFragmentManager.doRequest(true, "/schools", SYApplication.POST, new HashMap<>(Map.of("keyword", "1")), null, r);
		waitForAnswer(r);
		assertTrue(r.calls.get(0), r.calls.get(0).startsWith("success [{\"idSchool\":101"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pagesOpenByTheirOwnNameAndEachPopTellsThePageLeftOnTop() {
		StartActivity start = openLogin();
		SYFragmentManager pages = start._syFragmentManager;
		// PageTwo opens first; its name starts with Page's, so opening Page next must not pick up
		// PageTwo by prefix.
		pages.showContent(PageTwo.class.getName(), null);
		waitFor("PageTwo", () -> top(start) instanceof PageTwo);
		// Kept so the later popBack can remove PageTwo by its tag.
		String pageTwo = top(start)._tag;
		pages.showContent(Page.class.getName(), null);
		// The exact class is compared because a PageTwo would also pass instanceof Page.
		waitFor("Page", () -> top(start).getClass() == Page.class);
		Page page = (Page) top(start);
		pages.showContent(PasswordForgotFragment.class.getName(), null);
		page(start, PasswordForgotFragment.class);
		// popped by name, inclusively: the page below hears the result
		pages.popBack(top(start)._tag, 7, "ok");
		assertEquals("[7 ok]", page.results.toString());
		// Stack is Login, PageTwo, Page here; popping by PageTwo's tag removes both pages and
		// leaves Login on top.
		pages.popBack(pageTwo);
		assertTrue(top(start) instanceof LoginFragment);
		// the last page popped: no page is left to tell
		pages.popBack();
		// top gives null when no page is left.
		assertEquals(null, top(start));
	}
}
