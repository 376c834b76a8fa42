// Stand-in for Qiniu Android SDK's com.qiniu.android.storage.UploadManager: file uploads.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads to the stub server's file store instead of Qiniu: an HTTP PUT of the bytes to
 * {@code <base>/files/<key>}, base from the system property syhelper.server, with the upload
 * token as "Authorization: UpToken <token>". Runs on a worker thread; the handler hears the
 * outcome on the main thread.
 */
public final class UploadManager {

	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "qiniu-upload");
		t.setDaemon(true);
		return t;
	});

	/** Uploads the bytes under the key; options may be null. */
	public void put(final byte[] data, final String key, final String token, final UpCompletionHandler handler,
			UploadOptions options) {
		WORKERS.execute(() -> {
			if (data == null) {
				finish(handler, key, new ResponseInfo(ResponseInfo.INVALID_ARGUMENT, "no data"), null);
			} else {
				upload(data, key, token, handler);
			}
		});
	}

	/** Uploads the file's bytes under the key; options may be null. */
	public void put(final File file, final String key, final String token, final UpCompletionHandler handler,
			UploadOptions options) {
		WORKERS.execute(() -> {
			byte[] data;
			try {
				data = Files.readAllBytes(file.toPath());
			} catch (IOException | RuntimeException e) {
				finish(handler, key, new ResponseInfo(ResponseInfo.INVALID_FILE, String.valueOf(e.getMessage())), null);
				return;
			}
			upload(data, key, token, handler);
		});
	}

	/** On a worker thread: PUTs the bytes and reports the answer. */
	private static void upload(byte[] data, String key, String token, UpCompletionHandler handler) {
		if (key == null || key.isEmpty()) {
			finish(handler, key, new ResponseInfo(ResponseInfo.INVALID_ARGUMENT, "no key"), null);
			return;
		}
		HttpURLConnection conn = null;
		try {
			String base = System.getProperty("syhelper.server", "http://203.0.113.10");
			URL url = new URL(base + "/files/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(data.length);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			if (token != null) {
				conn.setRequestProperty("Authorization", "UpToken " + token);
			}
			try (OutputStream out = conn.getOutputStream()) {
				out.write(data);
			}
			int status = conn.getResponseCode();
			String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
			if (status != 200) {
				finish(handler, key, new ResponseInfo(status, body.isEmpty() ? conn.getResponseMessage() : body), null);
				return;
			}
			JSONObject response = null;
			try {
				response = new JSONObject(body);
			} catch (JSONException e) {
				// Stored all the same; the answer just carries no JSON.
			}
			finish(handler, key, new ResponseInfo(status, null), response);
		} catch (IOException e) {
			finish(handler, key, new ResponseInfo(ResponseInfo.NETWORK_ERROR, String.valueOf(e.getMessage())), null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = stream.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toString("UTF-8");
		}
	}

	/** Hands the outcome to the handler on the main thread. */
	private static void finish(final UpCompletionHandler handler, final String key, final ResponseInfo info,
			final JSONObject response) {
		if (handler != null) {
			new Handler(Looper.getMainLooper()).post(() -> handler.complete(key, info, response));
		}
	}
}
