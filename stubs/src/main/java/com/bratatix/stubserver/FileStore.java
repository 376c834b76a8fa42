package com.bratatix.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Qiniu cloud storage the app uploads images and voice to (and the file server
 * of the IM service): PUT or POST /files/&lt;key&gt; with the raw bytes as body stores them and
 * answers {"key": key}; GET /files/&lt;key&gt; answers the bytes (a query string such as
 * ?imageView2/2/w/400 is ignored), 404 when absent. Keys may hold '/'. Kept in memory.
 */
public class FileStore implements HttpHandler {

	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String key = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		key = key.startsWith("/") ? key.substring(1) : key;
		String method = exchange.getRequestMethod();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (key.isEmpty()) {
			send(exchange, 404, null, null);
		} else if ("PUT".equals(method) || "POST".equals(method)) {
			files.put(key, body);
			JsonObject answer = new JsonObject();
			answer.addProperty("key", key);
			send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} else if ("GET".equals(method) || "HEAD".equals(method)) {
			byte[] bytes = files.get(key);
			send(exchange, bytes == null ? 404 : 200, bytes == null ? null : type(key, bytes), "HEAD".equals(method) ? null : bytes);
		} else {
			send(exchange, 405, null, null);
		}
	}

	/** By the key's extension, else by the first bytes (JPEG, PNG, GIF), else binary. */
	private static String type(String key, byte[] bytes) throws IOException {
		String type = key.endsWith(".amr") ? "audio/amr" : URLConnection.guessContentTypeFromName(key);
		if (type == null) {
			type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
		}
		return type == null ? "application/octet-stream" : type;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(status, bytes == null || bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (bytes != null) {
				out.write(bytes);
			}
		}
	}
}
