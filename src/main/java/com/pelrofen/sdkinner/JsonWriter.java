package com.pelrofen.sdkinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * android.util.JsonWriter under the SDK's short names.
 */
public class JsonWriter {
	private final android.util.JsonWriter writer;

	public JsonWriter(Writer out) {
		writer = new android.util.JsonWriter(out);
	}

	public JsonWriter d() throws IOException {
		writer.beginObject();
		return this;
	}

	public JsonWriter g() throws IOException {
		writer.endObject();
		return this;
	}

	public JsonWriter c() throws IOException {
		writer.beginArray();
		return this;
	}

	public JsonWriter f() throws IOException {
		writer.endArray();
		return this;
	}

	public JsonWriter h(String name) throws IOException {
		writer.name(name);
		return this;
	}

	public JsonWriter o(String value) throws IOException {
		writer.value(value);
		return this;
	}

	/**
	 * Writes a JSONObject, JSONArray or plain value as it is.
	 */
	public JsonWriter p(Object value) throws IOException, JSONException {
		if (value instanceof JSONObject) {
			writer.beginObject();
			for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
				String key = keys.next();
				writer.name(key);
				p(((JSONObject) value).get(key));
			}
			writer.endObject();
		} else if (value instanceof JSONArray) {
			writer.beginArray();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				p(((JSONArray) value).get(i));
			}
			writer.endArray();
		} else if (value instanceof Number) {
			writer.value((Number) value);
		} else if (value instanceof Boolean) {
			writer.value((Boolean) value);
		} else if (value == null || value == JSONObject.NULL) {
			writer.nullValue();
		} else {
			writer.value(value.toString());
		}
		return this;
	}

	public void flush() throws IOException {
		writer.flush();
	}

	public void close() throws IOException {
		writer.close();
	}
}
