package com.bratatix.syhelper;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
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
 * The other account of a test: a second client of the stub server's relay, speaking its HTTP
 * protocol (see com.bratatix.stubserver.Relay): logs in, long-polls on its own thread, sends
 * messages (files through the file store) and call signals.
 */
public class RelayPeer {

	public final JSONObject profile;
	private final String session;
	private final LinkedBlockingQueue<JSONObject> messages = new LinkedBlockingQueue<JSONObject>();
	private final LinkedBlockingQueue<JSONObject> calls = new LinkedBlockingQueue<JSONObject>();
	private volatile boolean open = true;

	/** Logs the account (a profile from SYTestCase.register) in and starts polling. */
	public RelayPeer(JSONObject profile) throws Exception {
		this.profile = profile;
		JSONObject login = new JSONObject(http("POST", "/relay/login", new JSONObject().put("openId", profile.getString("openId")).toString()));
		session = login.getString("session");
		JSONArray offline = login.getJSONArray("offline");
		for (int i = 0; i < offline.length(); i++) {
			messages.add(offline.getJSONObject(i));
		}
		Thread poller = new Thread(this::poll, "RelayPeer-poll");
		poller.setDaemon(true);
		poller.start();
	}

	public String openId() throws Exception {
		return profile.getString("openId");
	}

	private void poll() {
		while (open) {
			try {
				JSONArray events = new JSONArray(http("GET", "/relay/poll?session=" + session, null));
				for (int i = 0; i < events.length(); i++) {
					JSONObject e = events.getJSONObject(i);
					if ("message".equals(e.getString("type"))) {
						messages.add(e.getJSONObject("message"));
					} else if ("call".equals(e.getString("type"))) {
						calls.add(e);
					}
				}
			} catch (Exception e) {
				open = false;
			}
		}
	}

	/** The next message that reached this account (waits up to 20 s). */
	public JSONObject nextMessage() throws Exception {
		JSONObject m = messages.poll(20, TimeUnit.SECONDS);
		assertNotNull("no message reached " + profile.getString("nick"), m);
		return m;
	}

	/** The next call signal that reached this account (waits up to 20 s). */
	public JSONObject nextCall() throws Exception {
		JSONObject c = calls.poll(20, TimeUnit.SECONDS);
		assertNotNull("no call signal reached " + profile.getString("nick"), c);
		return c;
	}

	/** True when nothing more arrived within the time. */
	public boolean quietFor(long millis) throws Exception {
		Thread.sleep(millis);
		return messages.isEmpty();
	}

	/** The userData the app puts on its chat messages, for this account. */
	public String userData() throws Exception {
		return new JSONObject().put("nick", profile.getString("nick")).put("portrait", profile.optString("portrait"))
				.put("gender", profile.optString("gender")).put("idUser", profile.getInt("idUser")).toString();
	}

	/** Sends a text message to the account openId with the userData. */
	public void sendText(String to, String text, String userData) throws Exception {
		send(to, message("TXT", userData).put("text", text));
	}

	/** Uploads the bytes to the file store and sends them as an IMAGE or VOICE message. */
	public String sendFile(String to, String type, byte[] bytes, String ext, int duration) throws Exception {
		String url = System.getProperty("syhelper.server") + "/files/peer-" + UUID.randomUUID() + "." + ext;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(bytes);
		}
		c.getInputStream().close();
		JSONObject msg = message(type, userData()).put("fileName", "f." + ext).put("fileExt", ext).put("remoteUrl", url);
		send(to, "IMAGE".equals(type) ? msg.put("thumbnailFileUrl", url) : msg.put("duration", duration));
		return url;
	}

	private JSONObject message(String type, String userData) throws Exception {
		return new JSONObject().put("type", type).put("msgTime", System.currentTimeMillis()).put("sessionId", openId())
				.put("userData", userData);
	}

	private void send(String to, JSONObject message) throws Exception {
		http("POST", "/relay/send", new JSONObject().put("session", session).put("to", to).put("message", message).toString());
	}

	/** Passes a call signal (invite, alerting, answered, rejected, released); true when delivered. */
	public boolean signal(String to, String callId, String event) throws Exception {
		JSONObject req = new JSONObject().put("session", session).put("to", to).put("callId", callId).put("event", event);
		if ("invite".equals(event)) {
			req.put("phone", "" + profile.getInt("idUser")).put("nick", profile.getString("nick"));
		}
		return new JSONObject(http("POST", "/relay/call", req.toString())).getBoolean("delivered");
	}

	/** Ends the session. */
	public void close() throws Exception {
		open = false;
		http("POST", "/relay/logout", new JSONObject().put("session", session).toString());
	}

	/** Bytes at a URL of the file store. */
	public static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String http(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("syhelper.server") + path).openConnection();
		c.setReadTimeout(30000);
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
