// Stand-in for ECDevice of Yuntongxun's IM/VoIP SDK (com.yuntongxun.ecsdk): the SDK's entry point.
// Messages and call signals travel through the stub server's relay (com.bratatix.stubserver.Relay).
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yuntongxun.ecsdk.log.LogUtil;
import com.yuntongxun.ecsdk.platformtools.ECApplicationContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the SDK: initial, login (one account at a time, connected to the relay with a
 * long poll), logout, unInitial, and the chat and call managers. Every callback comes on the main
 * thread, after the call that caused it has returned.
 */
public class ECDevice {

	public enum ECConnectState {
		CONNECT_SUCCESS, CONNECT_FAILED
	}

	public interface InitListener {
		void onInitialized();

		void onError(Exception exception);
	}

	public interface OnLogoutListener {
		void onLogout();
	}

	/** Told of logins (CONNECT_SUCCESS) and of their failure (CONNECT_FAILED: error 175004 when the account logged in elsewhere). */
	public interface OnECDeviceConnectListener {
		void onConnect();

		void onDisconnect(ECError error);

		void onConnectState(ECConnectState state, ECError error);
	}

	private static final String TAG = "ECDevice";

	/** Logins, sends and call signals, one at a time in the order asked. */
	static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ECDevice-worker");
		t.setDaemon(true);
		return t;
	});

	private static final ECChatManager chatManager = new ECChatManager();
	private static final ECVoIPCallManager callManager = new ECVoIPCallManager();
	private static final ECVoIPSetupManager setupManager = new ECVoIPSetupManager();

	private static Context context;
	private static boolean initialized;
	private static ECInitParams params;
	/** The account logged in or logging in; null when none. */
	private static String account;
	/** The relay session of the account; null until logged in. */
	private static String session;
	/** Bumped by every login and disconnect: pollers and callbacks of an older one stop. */
	private static int generation;

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	public static void initial(Context ctx, final InitListener listener) {
		synchronized (ECDevice.class) {
			context = ctx;
			initialized = true;
		}
		ECApplicationContext.setContext(ctx);
		post(listener::onInitialized);
	}

	/**
	 * Logs params' account in (a login of the account already logged in only takes the new
	 * listeners). Nothing happens when params.validate() is false.
	 */
	public static synchronized void login(ECInitParams p) {
		if (!p.validate()) {
			return;
		}
		if (p.getUserid().equals(account)) {
			params = p;
			if (session != null) {
				postIfCurrent(generation, () -> reportState(ECConnectState.CONNECT_SUCCESS, ECError.SUCCESS, "connected"));
			}
			return;
		}
		disconnect();
		params = p;
		account = p.getUserid();
		final int gen = generation;
		worker.execute(() -> connect(gen));
	}

	/** Ends the connection; the listener hears once the relay session is closed. */
	public static void logout(final OnLogoutListener listener) {
		synchronized (ECDevice.class) {
			disconnect();
		}
		if (listener != null) {
			worker.execute(() -> post(listener::onLogout));
		}
	}

	/** Ends the connection and forgets the login parameters. */
	public static synchronized void unInitial() {
		disconnect();
		initialized = false;
		params = null;
	}

	public static ECChatManager getECChatManager() {
		return chatManager;
	}

	public static ECVoIPCallManager getECVoIPCallManager() {
		return callManager;
	}

	public static ECVoIPSetupManager getECVoIPSetupManager() {
		return setupManager;
	}

	static synchronized String session() {
		return session;
	}

	static synchronized Context context() {
		return context;
	}

	static synchronized ECInitParams params() {
		return params;
	}

	static synchronized boolean isCurrent(int gen) {
		return gen == generation;
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Posts r to the main thread, where it runs only if no login or disconnect came in between. */
	static void postIfCurrent(final int gen, final Runnable r) {
		post(() -> {
			if (isCurrent(gen)) {
				r.run();
			}
		});
	}

	/** Ends the current connection (lock held): the relay session is closed on the worker. */
	private static void disconnect() {
		final String s = session;
		if (s != null) {
			worker.execute(() -> close(s));
		}
		generation++;
		account = null;
		session = null;
		callManager.clear();
	}

	private static void close(String s) {
		JsonObject req = new JsonObject();
		req.addProperty("session", s);
		try {
			RelayConnection.request("POST", "/logout", req, RelayConnection.TIMEOUT);
		} catch (IOException e) {
			// the relay drops sessions that stop polling
		}
	}

	/** On the worker: logs the account in, hands over its queued messages and starts polling. */
	private static void connect(final int gen) {
		String user;
		synchronized (ECDevice.class) {
			if (gen != generation) {
				return;
			}
			user = account;
		}
		JsonObject req = new JsonObject();
		req.addProperty("openId", user);
		String s;
		final List<ECMessage> offline = new ArrayList<ECMessage>();
		try {
			JsonObject answer = RelayConnection.request("POST", "/login", req, RelayConnection.TIMEOUT).getAsJsonObject();
			s = answer.get("session").getAsString();
			for (JsonElement e : answer.getAsJsonArray("offline")) {
				offline.add(ECChatManager.fromWire(e.getAsJsonObject()));
			}
		} catch (IOException | RuntimeException e) {
			synchronized (ECDevice.class) {
				if (gen != generation) {
					return;
				}
				account = null;
				generation++;
			}
			post(() -> reportState(ECConnectState.CONNECT_FAILED, ECError.NETWORK, String.valueOf(e)));
			return;
		}
		boolean current;
		synchronized (ECDevice.class) {
			current = gen == generation;
			if (current) {
				session = s;
			}
		}
		if (!current) {
			close(s);
			return;
		}
		postIfCurrent(gen, () -> {
			reportState(ECConnectState.CONNECT_SUCCESS, ECError.SUCCESS, "connected");
			handOver(offline);
		});
		final String polled = s;
		Thread poller = new Thread(() -> poll(gen, polled), "ECDevice-poll");
		poller.setDaemon(true);
		poller.start();
	}

	/** On the poller thread: long-polls the relay until the connection ends; logs in again if the relay lost the session. */
	private static void poll(int gen, String s) {
		while (isCurrent(gen)) {
			JsonElement answer;
			try {
				answer = RelayConnection.request("GET", "/poll?session=" + s, null, RelayConnection.POLL_TIMEOUT);
			} catch (IOException | RuntimeException e) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
					return;
				}
				continue;
			}
			if (answer == null) {
				synchronized (ECDevice.class) {
					if (gen == generation) {
						session = null;
						final int next = ++generation;
						worker.execute(() -> connect(next));
					}
				}
				return;
			}
			for (JsonElement e : answer.getAsJsonArray()) {
				try {
					dispatch(gen, e.getAsJsonObject());
				} catch (RuntimeException bad) {
					LogUtil.d(TAG, "event skipped: " + e + " " + bad);
				}
			}
		}
	}

	private static void dispatch(int gen, JsonObject event) {
		String type = event.get("type").getAsString();
		if ("message".equals(type)) {
			final ECMessage msg = ECChatManager.fromWire(event.getAsJsonObject("message"));
			postIfCurrent(gen, () -> {
				OnChatReceiveListener l = params().getOnChatReceiveListener();
				if (l != null) {
					l.OnReceivedMessage(msg);
				}
			});
		} else if ("call".equals(type)) {
			callManager.onSignal(gen, event);
		} else if ("kicked".equals(type)) {
			synchronized (ECDevice.class) {
				if (gen != generation) {
					return;
				}
				session = null;
				disconnect();
			}
			post(() -> reportState(ECConnectState.CONNECT_FAILED, ECError.KICKED_OFF, "logged in elsewhere"));
		}
	}

	/** On the main thread: tells the connect listener of the current params. */
	private static void reportState(ECConnectState state, int code, String text) {
		ECInitParams p = params();
		if (p != null && p.getOnDeviceConnectListener() != null) {
			p.getOnDeviceConnectListener().onConnectState(state, new ECError(code, text));
		}
	}

	/** On the main thread: hands the messages queued while the account was offline over. */
	private static void handOver(List<ECMessage> offline) {
		OnChatReceiveListener l = params().getOnChatReceiveListener();
		if (l == null || offline.isEmpty()) {
			return;
		}
		l.onOfflineMessageCount(offline.size());
		int wanted = l.onGetOfflineMessage();
		List<ECMessage> msgs = offline;
		if (wanted >= 0 && wanted < offline.size()) {
			msgs = new ArrayList<ECMessage>(offline.subList(offline.size() - wanted, offline.size()));
		}
		l.onReceiveOfflineMessage(msgs);
		l.onReceiveOfflineMessageCompletion();
	}
}
