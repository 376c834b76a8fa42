package com.bratatix.syhelper;

import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The other account of a test, a second client of the stub server's relay speaking its HTTP
 * protocol (com.bratatix.stubserver.Relay): logs in, long-polls on a thread of its own, sends
 * messages (their files through the file store) and call signals.
 */
public class RelayPeer {

	public final JSONObject profile;
	private final String session;
	private final LinkedBlockingQueue<JSONObject> messages = new LinkedBlockingQueue<JSONObject>();
	private final LinkedBlockingQueue<JSONObject> calls = new LinkedBlockingQueue<JSONObject>();
	private volatile boolean open = true;

	/** Logs the account (a profile from SYTestCase.register) in; its queued messages come first. */
	public RelayPeer(JSONObject profile) throws Exception {
		this.profile = profile;
		JSONObject login = new JSONObject(http("POST", "/relay/login", new JSONObject().put("openId", openId())));
		session = login.getString("session");
		for (int i = 0; i < login.getJSONArray("offline").length(); i++) {
			messages.add(login.getJSONArray("offline").getJSONObject(i));
		}
		Thread poller = new Thread(() -> {
			while (open) {
				try {
					JSONArray events = new JSONArray(http("GET", "/relay/poll?session=" + session, null));
					for (int i = 0; i < events.length(); i++) {
						JSONObject e = events.getJSONObject(i);
						if ("message".equals(e.getString("type"))) {
							messages.add(e.getJSONObject("message"));
						} else {
							calls.add(e);
						}
					}
				} catch (Exception e) {
					open = false;
				}
			}
		});
		poller.setDaemon(true);
		poller.start();
	}

	public String openId() throws Exception {
		return profile.getString("openId");
	}

	/** The next message (nextCall: call signal) that reached this account, waiting up to 20 s. */
	public JSONObject nextMessage() throws Exception {
		return next(messages);
	}

	public JSONObject nextCall() throws Exception {
		return next(calls);
	}

	private static JSONObject next(LinkedBlockingQueue<JSONObject> queue) throws Exception {
		JSONObject o = queue.poll(20, TimeUnit.SECONDS);
		assertNotNull("nothing came", o);
		return o;
	}

	/** The userData the app puts on its chat messages, for this account. */
	public String userData() throws Exception {
		return new JSONObject().put("nick", profile.getString("nick")).put("portrait", profile.optString("portrait"))
				.put("gender", profile.optString("gender")).put("idUser", profile.getInt("idUser")).toString();
	}

	/** Sends a text message to the account with the userData (none when null). */
	public void sendText(String to, String text, String userData) throws Exception {
		send(to, message("TXT", userData).put("text", text));
	}

	/** Sends a text message as the app does. */
	public void say(String to, String text) throws Exception {
		sendText(to, text, userData());
	}

	/** Uploads the bytes and sends them as an IMAGE or VOICE message (duration in s); answers their URL. */
	public String sendFile(String to, String type, byte[] bytes, String ext, int duration) throws Exception {
		String url = upload("peer-" + UUID.randomUUID() + "." + ext, bytes);
		JSONObject msg = message(type, userData()).put("fileName", "f." + ext).put("fileExt", ext).put("remoteUrl", url);
		send(to, "IMAGE".equals(type) ? msg.put("thumbnailFileUrl", url) : msg.put("duration", duration));
		return url;
	}

	private JSONObject message(String type, String userData) throws Exception {
		return new JSONObject().put("type", type).put("msgTime", System.currentTimeMillis()).put("sessionId", openId())
				.put("userData", userData);
	}

	private void send(String to, JSONObject message) throws Exception {
		http("POST", "/relay/send", new JSONObject().put("session", session).put("to", to).put("message", message));
	}

	/** Passes a call signal (an invite carries this account's phone and nick); true when delivered. */
	public boolean signal(String to, String callId, String event) throws Exception {
		JSONObject req = new JSONObject().put("session", session).put("to", to).put("callId", callId).put("event", event);
		if ("invite".equals(event)) {
			req.put("phone", profile.getString("idUser")).put("nick", profile.getString("nick"));
		}
		return new JSONObject(http("POST", "/relay/call", req)).getBoolean("delivered");
	}

	public void close() throws Exception {
		open = false;
		http("POST", "/relay/logout", new JSONObject().put("session", session));
	}

	/** Stores the bytes in the file store under the key; answers their URL. */
	public static String upload(String key, byte[] bytes) throws Exception {
		String url = System.getProperty("syhelper.server") + "/files/" + key;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(bytes);
		}
		c.getInputStream().close();
		return url;
	}

	/** The bytes at a URL of the file store. */
	public static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String http(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("syhelper.server") + path).openConnection();
		c.setReadTimeout(30000);
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
