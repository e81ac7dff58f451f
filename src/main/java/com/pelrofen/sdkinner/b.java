/*
 * Initializes the native engine and runs HTTPS requests against the SDK cloud. initIDCardScan
 * stores the context that getAPI later reads the cloud address from, so it must run before any
 * operation whose type is not -1. operation opens the connection, applies the timeout and lets a
 * RequestHandler write the request. It passes the connection to onResponseOk only on HTTP 200 and
 * reports every failure as a BaseException. getBody reads response text, and toMD516 shortens a
 * hash.
 */
package com.pelrofen.sdkinner;

import android.content.Context;
import android.os.Build;

import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.salesforcecard.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base of BCRSDK: engine init with the licence key, and the HTTPS calls to the SDK cloud.
 */
public class b {
	private Context context;

	/**
	 * Hands the key and the template paths on to the engine, which checks the key.
	 * @return 0 or an SDK_INIT_* error code
	 */
	public int initIDCardScan(Context context, String appKey, String templatePath, String addrTemplatePath, String vendorId) {
		this.context = context;
		// The string from c is hashed with toMD516 before it is passed to the engine as phoneMd5.
		String phoneMd5 = toMD516(new c(context).a(context));
		return BCREngine.InitEngine(context, templatePath, addrTemplatePath, phoneMd5, Build.MODEL, appKey);
	}

	/**
	 * Base address of the SDK cloud (setting sdk_cloud_url) for every api type: 0 card update,
	 * 1 recognition, 2 sdk update.
	 */
	public String getAPI(int type) {
		String url = context.getString(R.string.sdk_cloud_url);
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public void operation(String path, RequestHandler handler, int type) throws BaseException {
		// 30000 ms serves as both the connect and the read timeout.
		operation(path, handler, type, 30000);
	}

	/**
	 * HTTPS request to getAPI(type) + path (type -1: path is the whole url); handler.post writes
	 * the request, handler.onResponseOk reads an HTTP 200 answer.
	 */
	public void operation(String path, RequestHandler handler, int type, int timeout) throws BaseException {
		HttpsURLConnection conn = null;
		try {
			conn = (HttpsURLConnection) new URL(type == -1 ? path : getAPI(type) + path).openConnection();
			// Timeouts are set before handler.post, which may already connect while writing.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			handler.post(conn);
			// getResponseCode sends the request if post has not already done so.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// A non-200 status, such as 404, becomes a BaseException carrying the HTTP code.
				// It is not an IOException, so the catch below leaves it, and any PostException,
				// unchanged.
				throw new BaseException(code, conn.getResponseMessage());
			}
			handler.onResponseOk(conn, conn.getContentLength());
		} catch (IOException e) {
			// Network and stream errors all map to code -200.
			throw new BaseException(-200, e);
		} finally {
			if (conn != null) {
				// Runs whether the call succeeded or threw.
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads to end of stream in 4096-byte blocks, closes the stream and decodes the bytes as
	 * UTF-8.
	 */
	public static String getBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * The middle 16 hex digits of the MD5 of text.
	 */
	public static String toMD516(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			// Bytes 4 to 11 of the 16-byte digest, two hex digits each, give 16 characters: the
			// same as characters 8 to 23 of the full 32-character hex hash.
			for (int i = 4; i < 12; i++) {
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Request and response hooks of one operation.
	 */
	public abstract static class RequestHandler {
		/**
		 * By default nothing is written, so the request goes out as a GET with no body.
		 */
		public void post(HttpsURLConnection conn) throws PostException {
		}

		/**
		 * sum is the response's Content-Length, or -1 when it is unknown.
		 */
		public abstract void onResponseOk(HttpsURLConnection conn, int sum) throws BaseException;
	}
}
