package com.lorenzostanco.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the com.lorenzostanco.utils HTTP helper (not served by any registry): plain
 * HttpURLConnection requests and the listener type its asynchronous callers implement.
 */
public class Request {

	/** Callbacks of a request; the first argument names the request (e.g. the web-service method). */
	public abstract static class EventListener<T> {
		public void onSuccess(String request, T response) { }
		public void onError(String request, String code, String message) { }
	}

	/**
	 * Runs the request on the calling thread and returns the body. A JSON body is sent as
	 * application/json, any other body as its string (form-encoded unless a header says otherwise).
	 * A status of 400 or more throws IOException.
	 */
	public static String requestStringSync(String url, Map<String, String> headers, String method, Object body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null) {
				if (connection.getRequestProperty("Content-Type") == null) {
					boolean json = body instanceof JSONObject || body instanceof JSONArray;
					connection.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
				}
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			if (status >= 400) throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			try (InputStream in = connection.getInputStream()) {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}

	public static class JSON {
		public static JSONObject requestJSONObjectSync(String url, Map<String, String> headers, String method, Object body) throws IOException, JSONException {
			return new JSONObject(requestStringSync(url, headers, method, body));
		}
	}
}
