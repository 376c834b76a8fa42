// Part of the stand-in for Yuntongxun's IM/VoIP SDK: HTTP to the stub server's relay and file store.
package com.yuntongxun.ecsdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the stub server (base URL: system property syhelper.server); the wire protocol is
 * described in com.bratatix.stubserver.Relay. Called on background threads only.
 */
final class RelayConnection {

	/** Longer than the relay's 20 s long poll. */
	static final int POLL_TIMEOUT = 30000;
	static final int TIMEOUT = 15000;

	private RelayConnection() {
	}

	static String base() {
		return System.getProperty("syhelper.server", "http://203.0.113.10");
	}

	/**
	 * Sends a request under /relay (body: JSON or null) and answers the parsed JSON, or null when
	 * the relay does not know the session (404).
	 */
	static JsonElement request(String method, String path, JsonObject body, int timeout) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base() + "/relay" + path).openConnection();
		try {
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(timeout);
			c.setRequestMethod(method);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = c.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = c.getResponseCode();
			if (code == 404) {
				return null;
			}
			if (code != 200) {
				throw new IOException("relay answered " + code + " to " + path);
			}
			return new JsonParser().parse(new String(readAll(c.getInputStream()), "UTF-8"));
		} finally {
			c.disconnect();
		}
	}

	/** Stores the file in the server's file store under key and answers its URL. */
	static String upload(String key, File file) throws IOException {
		String url = base() + "/files/" + key;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(file.length());
			OutputStream out = c.getOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			out.close();
			int code = c.getResponseCode();
			if (code != 200) {
				throw new IOException("file store answered " + code + " for " + key);
			}
			readAll(c.getInputStream());
			return url;
		} finally {
			c.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				bytes.write(buf, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
