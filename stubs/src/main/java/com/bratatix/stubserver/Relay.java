package com.bratatix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Relay of the IM/call stand-in (com.yuntongxun.ecsdk in stubs/), standing in for the IM
 * cloud: passes messages and call signals between accounts (openIds), queueing messages for
 * accounts that are offline. JDK and Gson only. Wire protocol, JSON over HTTP under /relay (all
 * answers 200 with a JSON body unless said otherwise; 400 for a malformed request, 404 for an
 * unknown session, 405 for a wrong method):
 * <ul>
 * <li>POST /relay/login {"openId"} answers {"session": token, "offline": [message...]}: the
 * messages queued while the account was offline, oldest first (handed over once). An account has
 * one session: a login kicks the previous session of the same openId (its poll answers
 * [{"type":"kicked"}]; messages it had not fetched yet move to the new session).</li>
 * <li>GET /relay/poll?session=token waits up to 20 s for events and answers a JSON array of them,
 * empty on time-out: {"type":"message", "message": message}, {"type":"call", "from": openId,
 * "callId", "event", ...the sender's other members} and {"type":"kicked"}. A session that has
 * not polled for 60 s is dropped (its unfetched messages are queued for the account again).</li>
 * <li>POST /relay/send {"session", "to": openId, "message": message} delivers the message to
 * "to" (queued while it is offline); the relay sets the message's "from" to the session's
 * account and a "msgId" when there is none. Answers {"msgId", "online": true when "to" has a
 * session}.</li>
 * <li>POST /relay/call {"session", "to", "callId", "event", ...} passes a call signal to "to"
 * as a "call" event (from = the session's account; all members but session and to are kept).
 * Signals are never queued: answers {"delivered": false} when "to" has no session. The clients'
 * events: invite (with "phone", "nick": the caller's VoIPCallUserInfo), alerting, answered,
 * rejected (with "reason"), released.</li>
 * <li>POST /relay/logout {"session"} ends the session; answers {}.</li>
 * </ul>
 * A message: {"msgId", "type": "TXT" | "IMAGE" | "VOICE", "from", "to", "sessionId", "msgTime":
 * epoch ms, "userData", and by type "text"; "fileName", "fileExt", "remoteUrl" (a URL in the file
 * store), "thumbnailFileUrl" (IMAGE), "duration" in s (VOICE)}.
 */
public class Relay implements HttpHandler {

	private static final long POLL_MILLIS = 20000;
	private static final long STALE_MILLIS = 60000;

	/** One login of an account. */
	private static class Session {
		final String token;
		final String account;
		final LinkedBlockingQueue<JsonObject> events = new LinkedBlockingQueue<JsonObject>();
		int polls;
		long lastSeen = System.currentTimeMillis();
		boolean closed;

		Session(String token, String account) {
			this.token = token;
			this.account = account;
		}
	}

	/** Sessions by token; a kicked one stays until its poll has told it. */
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** The live session of each account. */
	private final Map<String, Session> accounts = new HashMap<String, Session>();
	/** Messages waiting for an account's next login. */
	private final Map<String, List<JsonObject>> offline = new HashMap<String, List<JsonObject>>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring("/relay".length());
			boolean get = "GET".equals(exchange.getRequestMethod());
			if ("/poll".equals(path)) {
				if (!get) {
					send(exchange, 405, null);
				} else {
					poll(exchange, query(exchange, "session"));
				}
				return;
			}
			if (!"/login".equals(path) && !"/send".equals(path) && !"/call".equals(path) && !"/logout".equals(path)) {
				send(exchange, 404, error("no such call"));
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, null);
				return;
			}
			JsonObject body;
			try {
				body = new JsonParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (JsonParseException | IllegalStateException e) {
				send(exchange, 400, error("a JSON object is expected"));
				return;
			}
			if ("/login".equals(path)) {
				String openId = text(body, "openId");
				send(exchange, openId == null || openId.isEmpty() ? 400 : 200,
						openId == null || openId.isEmpty() ? error("openId is missing") : login(openId));
				return;
			}
			Session session = session(text(body, "session"));
			if (session == null) {
				send(exchange, 404, error("unknown session"));
			} else if ("/logout".equals(path)) {
				logout(session);
				send(exchange, 200, new JsonObject());
			} else if (text(body, "to") == null) {
				send(exchange, 400, error("to is missing"));
			} else if ("/send".equals(path)) {
				send(exchange, body.get("message") instanceof JsonObject ? 200 : 400,
						body.get("message") instanceof JsonObject ? sendMessage(session, body) : error("message is missing"));
			} else {
				send(exchange, 200, signal(session, body));
			}
		} catch (RuntimeException e) {
			send(exchange, 500, error(String.valueOf(e)));
		}
	}

	/**
	 * Delivers an IM text message from the account fromAccount to toOpenId, queued while it is
	 * offline (the server's own pushes).
	 */
	public void pushText(String fromAccount, String toOpenId, String text, String userData) {
		JsonObject msg = new JsonObject();
		msg.addProperty("msgId", UUID.randomUUID().toString());
		msg.addProperty("type", "TXT");
		msg.addProperty("from", fromAccount);
		msg.addProperty("to", toOpenId);
		msg.addProperty("sessionId", fromAccount);
		msg.addProperty("msgTime", System.currentTimeMillis());
		msg.addProperty("userData", userData);
		msg.addProperty("text", text);
		synchronized (this) {
			deliver(toOpenId, msg);
		}
	}

	private synchronized JsonObject login(String openId) {
		Session old = live(openId);
		if (old != null) {
			close(old);
			old.events.add(event("kicked"));
			sessions.put(old.token, old);
		}
		Session session = new Session(UUID.randomUUID().toString(), openId);
		sessions.put(session.token, session);
		accounts.put(openId, session);
		JsonArray queued = new JsonArray();
		List<JsonObject> msgs = offline.remove(openId);
		if (msgs != null) {
			for (JsonObject msg : msgs) {
				queued.add(msg);
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("session", session.token);
		answer.add("offline", queued);
		return answer;
	}

	private synchronized void logout(Session session) {
		close(session);
	}

	private synchronized JsonObject sendMessage(Session from, JsonObject body) {
		JsonObject msg = body.getAsJsonObject("message").deepCopy();
		String to = text(body, "to");
		msg.addProperty("from", from.account);
		msg.addProperty("to", to);
		if (text(msg, "msgId") == null) {
			msg.addProperty("msgId", UUID.randomUUID().toString());
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("msgId", text(msg, "msgId"));
		answer.addProperty("online", deliver(to, msg));
		return answer;
	}

	private synchronized JsonObject signal(Session from, JsonObject body) {
		Session target = live(text(body, "to"));
		if (target != null) {
			JsonObject event = body.deepCopy();
			event.remove("session");
			event.remove("to");
			event.addProperty("type", "call");
			event.addProperty("from", from.account);
			target.events.add(event);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("delivered", target != null);
		return answer;
	}

	/** Answers the session's events, waiting up to POLL_MILLIS for the first. */
	private void poll(HttpExchange exchange, String token) throws IOException {
		Session session;
		synchronized (this) {
			session = sessions.get(token);
			if (session == null) {
				send(exchange, 404, error("unknown session"));
				return;
			}
			session.polls++;
		}
		List<JsonObject> events = new ArrayList<JsonObject>();
		try {
			JsonObject first = session.events.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
			if (first != null) {
				events.add(first);
				session.events.drainTo(events);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				session.polls--;
				session.lastSeen = System.currentTimeMillis();
				if (session.closed) {
					sessions.remove(token);
				}
			}
		}
		JsonArray answer = new JsonArray();
		for (JsonObject event : events) {
			answer.add(event);
		}
		send(exchange, 200, answer);
	}

	/** The open session with this token, null when there is none. */
	private synchronized Session session(String token) {
		Session session = token == null ? null : sessions.get(token);
		return session == null || session.closed ? null : session;
	}

	/** The account's session, dropping it when it has stopped polling. Lock held. */
	private Session live(String account) {
		Session session = account == null ? null : accounts.get(account);
		if (session != null && session.polls == 0 && System.currentTimeMillis() - session.lastSeen > STALE_MILLIS) {
			close(session);
			session = null;
		}
		return session;
	}

	/** Gives the message to the account's session or queues it; true when it had a session. Lock held. */
	private boolean deliver(String account, JsonObject msg) {
		Session target = live(account);
		if (target != null) {
			JsonObject event = event("message");
			event.add("message", msg);
			target.events.add(event);
			return true;
		}
		offline.computeIfAbsent(account, a -> new ArrayList<JsonObject>()).add(msg);
		return false;
	}

	/** Ends a session; the messages it had not fetched are queued for the account again. Lock held. */
	private void close(Session session) {
		session.closed = true;
		sessions.remove(session.token);
		if (accounts.get(session.account) == session) {
			accounts.remove(session.account);
		}
		List<JsonObject> left = new ArrayList<JsonObject>();
		session.events.drainTo(left);
		for (JsonObject event : left) {
			if ("message".equals(text(event, "type"))) {
				offline.computeIfAbsent(session.account, a -> new ArrayList<JsonObject>()).add(event.getAsJsonObject("message"));
			}
		}
		dropStale();
	}

	/** Forgets kicked sessions that never polled again. Lock held. */
	private void dropStale() {
		long now = System.currentTimeMillis();
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
			Session s = it.next();
			if (s.closed && s.polls == 0 && now - s.lastSeen > STALE_MILLIS) {
				it.remove();
			}
		}
	}

	private static JsonObject event(String type) {
		JsonObject event = new JsonObject();
		event.addProperty("type", type);
		return event;
	}

	private static JsonObject error(String text) {
		JsonObject error = new JsonObject();
		error.addProperty("error", text);
		return error;
	}

	private static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	private static String query(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
	}
}
