// Stand-in for ECVoIPCallManager of Yuntongxun's VoIP SDK (com.yuntongxun.ecsdk): voice calls.
// Only the signalling is rebuilt (through the stub server's relay); the audio is a device's job.
package com.yuntongxun.ecsdk;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Voice calls between accounts (ECDevice.getECVoIPCallManager()). The caller sees PROCEEDING,
 * then ALERTING once the callee rings, ANSWERED when it accepts, FAILED when it rejects or is
 * offline; the callee is rung through the PendingIntent of ECInitParams, with the extras
 * com.ccp.phone.callId and com.ccp.phone.remote (String[] {"tel=<caller's phone number>",
 * "nickname=<caller's nick name>"}), and sees ANSWERED on accept, RELEASED on reject. Either side
 * sees RELEASED when it or the other hangs up.
 */
public class ECVoIPCallManager {

	public enum CallType {
		VOICE
	}

	public enum ECCallState {
		ECCALL_PROCEEDING, ECCALL_ALERTING, ECCALL_ANSWERED, ECCALL_FAILED, ECCALL_RELEASED
	}

	/** What onCallEvents reports: a call and its new state. */
	public static class VoIPCall {
		public String callId;
		public ECCallState callState;
	}

	public interface OnVoIPListener {
		void onCallEvents(VoIPCall voipCall);
	}

	private volatile OnVoIPListener listener;
	/** Calls in progress: call id to the other side's account. */
	private final Map<String, String> peers = new HashMap<String, String>();

	ECVoIPCallManager() {
	}

	public void setOnVoIPCallListener(OnVoIPListener listener) {
		this.listener = listener;
	}

	/** Calls the account openId and answers the new call's id. */
	public String makeCall(CallType type, final String openId) {
		final String callId = UUID.randomUUID().toString();
		synchronized (this) {
			peers.put(callId, openId);
		}
		report(callId, ECCallState.ECCALL_PROCEEDING);
		final JsonObject invite = signal(callId, "invite");
		VoIPCallUserInfo info = ECDevice.getECVoIPSetupManager().getVoIPCallUserInfo();
		if (info != null) {
			invite.addProperty("phone", info.getPhoneNumber());
			invite.addProperty("nick", info.getNickName());
		}
		ECDevice.worker.execute(() -> {
			if (!deliver(openId, invite) && forget(callId) != null) {
				report(callId, ECCallState.ECCALL_FAILED);
			}
		});
		return callId;
	}

	public void acceptCall(final String callId) {
		final String peer = peer(callId);
		if (peer == null) {
			return;
		}
		ECDevice.worker.execute(() -> {
			if (deliver(peer, signal(callId, "answered"))) {
				report(callId, ECCallState.ECCALL_ANSWERED);
			} else if (forget(callId) != null) {
				report(callId, ECCallState.ECCALL_RELEASED);
			}
		});
	}

	/** Turns an incoming call down: the caller sees FAILED. */
	public void rejectCall(final String callId, int reason) {
		final String peer = forget(callId);
		if (peer == null) {
			return;
		}
		report(callId, ECCallState.ECCALL_RELEASED);
		final JsonObject reject = signal(callId, "rejected");
		reject.addProperty("reason", reason);
		ECDevice.worker.execute(() -> deliver(peer, reject));
	}

	/** Hangs up (before or after the answer). */
	public void releaseCall(final String callId) {
		final String peer = forget(callId);
		if (peer == null) {
			return;
		}
		report(callId, ECCallState.ECCALL_RELEASED);
		ECDevice.worker.execute(() -> deliver(peer, signal(callId, "released")));
	}

	/** Forgets every call (the connection ended). */
	synchronized void clear() {
		peers.clear();
	}

	/** On the poller thread: a call signal from the relay. */
	void onSignal(final int gen, JsonObject event) {
		final String callId = ECChatManager.text(event, "callId");
		final String from = ECChatManager.text(event, "from");
		String name = ECChatManager.text(event, "event");
		if ("invite".equals(name)) {
			synchronized (this) {
				peers.put(callId, from);
			}
			final String phone = ECChatManager.text(event, "phone");
			final String nick = ECChatManager.text(event, "nick");
			ECDevice.postIfCurrent(gen, () -> ring(callId, from, phone, nick));
		} else if ("alerting".equals(name)) {
			if (peer(callId) != null) {
				report(callId, ECCallState.ECCALL_ALERTING);
			}
		} else if ("answered".equals(name)) {
			if (peer(callId) != null) {
				report(callId, ECCallState.ECCALL_ANSWERED);
			}
		} else if ("rejected".equals(name)) {
			if (forget(callId) != null) {
				report(callId, ECCallState.ECCALL_FAILED);
			}
		} else if ("released".equals(name)) {
			if (forget(callId) != null) {
				report(callId, ECCallState.ECCALL_RELEASED);
			}
		}
	}

	/** On the main thread: sends the incoming-call PendingIntent and tells the caller it rings (or that it can't). */
	private void ring(final String callId, final String caller, String phone, String nick) {
		ECInitParams params = ECDevice.params();
		PendingIntent pendingIntent = params == null ? null : params.getPendingIntent();
		boolean rung = false;
		if (pendingIntent != null && ECDevice.context() != null) {
			Intent extras = new Intent();
			extras.putExtra("com.ccp.phone.callId", callId);
			extras.putExtra("com.ccp.phone.remote", new String[] {"tel=" + (phone == null ? "" : phone),
					"nickname=" + (nick == null ? "" : nick)});
			try {
				pendingIntent.send(ECDevice.context(), 0, extras);
				rung = true;
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
		if (!rung) {
			forget(callId);
		}
		final JsonObject answer = signal(callId, rung ? "alerting" : "rejected");
		ECDevice.worker.execute(() -> deliver(caller, answer));
	}

	private synchronized String peer(String callId) {
		return callId == null ? null : peers.get(callId);
	}

	private synchronized String forget(String callId) {
		return callId == null ? null : peers.remove(callId);
	}

	private static JsonObject signal(String callId, String event) {
		JsonObject o = new JsonObject();
		o.addProperty("callId", callId);
		o.addProperty("event", event);
		return o;
	}

	/** On the worker: passes the signal to the account's live session; false when it is offline or the relay can't be reached. */
	private static boolean deliver(String to, JsonObject signal) {
		String session = ECDevice.session();
		if (session == null) {
			return false;
		}
		JsonObject req = signal.deepCopy();
		req.addProperty("session", session);
		req.addProperty("to", to);
		try {
			JsonObject answer = (JsonObject) RelayConnection.request("POST", "/call", req, RelayConnection.TIMEOUT);
			return answer != null && answer.get("delivered").getAsBoolean();
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/** On the main thread: tells the listener of the call's new state. */
	private void report(final String callId, final ECCallState state) {
		ECDevice.post(() -> {
			OnVoIPListener l = listener;
			if (l != null) {
				VoIPCall call = new VoIPCall();
				call.callId = callId;
				call.callState = state;
				l.onCallEvents(call);
			}
		});
	}
}
