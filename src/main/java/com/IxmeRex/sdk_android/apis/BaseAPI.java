/*
 * Template for every JSON request. A subclass names the path and fills body in its constructor;
 * the caller sets a listener and calls Request. Request snapshots the URL, token and body on the
 * calling thread, does the blocking HTTP work on a new thread, and posts deliver to the main
 * looper. deliver turns the status and text into either a parsed object for onAnswer or a message
 * for onFailure. The listener is read only at delivery, so it can still be set after Request, as
 * long as this happens before the answer arrives.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.ErrorLogger;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Shared part of the account and payment calls. Request() POSTs {@link #body} as JSON to the
 * SDK's server (the APP_server_url setting) on a worker thread, with the stored access token as a
 * bearer token, and hands the answer back on the main thread: a 200 answer to onAnswer, anything
 * else to onFailure with the server's message and the HTTP status (-1 when the server was not
 * reached). Nothing is delivered while no listener is set.
 */
public abstract class BaseAPI<L> {
	protected static final String TAG = "BaseAPI";

	protected final Context _context;
	/**
	 * Serialised at Request time, so properties added afterwards only go out with a later Request.
	 */
	protected final JsonObject body = new JsonObject();
	/**
	 * Read only in deliver, which returns early while it is null, so subclasses' onAnswer and
	 * onFailure call it without a null check.
	 */
	protected L listener;
	private final String path;

	protected BaseAPI(Context context, String path) {
		_context = context;
		this.path = path;
	}

	/** The server's address without a trailing slash. */
	public static String serverUrl(Context context) {
		String url = context.getString(R.string.APP_server_url).trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public void setListener(L listener) {
		this.listener = listener;
	}

	public void Request() {
		final String url = serverUrl(_context) + path;
		final String token = DatabaseHelper.getInstance().getAccessToken();
		final byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
		new Thread(() -> {
			// Stays -1 unless the server answered; deliver then reports the server as not reached.
			int status = -1;
			String answer = null;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(payload);
				}
				// If reading the body throws after the status has arrived, status keeps its value
				// and answer stays null, so even a 200 is then reported as a failure.
				status = connection.getResponseCode();
				// Statuses of 400 and above carry their body on the error stream; a null stream
				// becomes null text in read.
				answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			} catch (Exception ex) {
				ErrorLogger.logError(ex, new StringBuilder("Request " + path + " failed: "), TAG);
			} finally {
				if (connection != null) connection.disconnect();
			}
			// Copied into final locals because the posted lambda can capture only effectively
			// final values.
			final int code = status;
			final String text = answer;
			// A Handler on the main looper puts deliver, and with it every listener call, on the
			// UI thread.
			new Handler(Looper.getMainLooper()).post(() -> deliver(code, text));
		}).start();
	}

	/**
	 * Reads to the end of the stream and closes it, decoding as UTF-8 whatever charset the
	 * response declares.
	 */
	private static String read(InputStream in) throws java.io.IOException {
		if (in == null) return null;
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}

	/**
	 * Succeeds only when the status is exactly 200 and the text parses as a JSON object; a 201, or
	 * a 200 carrying a JSON array, goes to onFailure.
	 */
	private void deliver(int status, String text) {
		if (listener == null) return;
		JsonObject json = null;
		try {
			// parseString throws on malformed text and getAsJsonObject on an array or primitive;
			// either way json stays null.
			if (text != null) json = JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException ignored) {
			// Not a JSON object: handled as a failure below.
		}
		if (status == HttpURLConnection.HTTP_OK && json != null) {
			onAnswer(json, text);
			return;
		}
		String message = json != null ? string(json, "message") : "";
		// The server's message field wins. Without one, status -1 gives Cannot reach the server
		// and any other status gives e.g. Server error 500, including Server error 200 for
		// unparseable text.
		if (message.isEmpty()) message = status < 0 ? "Cannot reach the server" : "Server error " + status;
		onFailure(message, status);
	}

	/**
	 * Missing or JSON null fields become the empty string, so callers can test the result with
	 * isEmpty.
	 */
	protected static String string(JsonObject json, String name) {
		JsonElement e = json.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/**
	 * Missing or null fields become 0; a non-numeric string value makes getAsInt throw
	 * NumberFormatException.
	 */
	protected static int integer(JsonObject json, String name) {
		JsonElement e = json.get(name);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	/** Called on the main thread with a 200 answer. */
	protected abstract void onAnswer(JsonObject json, String text);

	/** Called on the main thread with the server's message and status (-1: not reached). */
	protected abstract void onFailure(String message, int status);
}
