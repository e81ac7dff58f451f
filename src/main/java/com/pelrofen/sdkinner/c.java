/*
 * Wraps one private SharedPreferences file for the SDK. It offers typed int and long reads that
 * fall back to a default, writes that apply() saves in the background, and a device id that is
 * generated once and then reused.
 */
package com.pelrofen.sdkinner;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's stored values (SharedPreferences) and the device id.
 */
public class c {
	private final SharedPreferences prefs;

	public c(Context context) {
		// Every instance opens the same "bcrsdk" file, so values written through one instance are
		// seen by all the others.
		prefs = context.getSharedPreferences("bcrsdk", Context.MODE_PRIVATE);
	}

	/**
	 * A random id made on first use and kept.
	 */
	public String a(Context context) {
		String id = prefs.getString("device_id", null);
		// The first call stores a random UUID string. Later calls, from this or any other
		// instance, read that same value back until the app's data is cleared.
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", id).apply();
		}
		return id;
	}

	public int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	public long getLong(String key, long def) {
		return prefs.getLong(key, def);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}
}
