/*
 * Serializes org.json trees to an android.util.JsonWriter by walking them recursively.
 */
package com.pelrofen.sdkinner;

import android.util.JsonWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * Writes a JSONObject or JSONArray to a JsonWriter, which takes only plain values.
 */
public class JsonValueWriter {
	/**
	 * Writes a JSONObject, JSONArray or plain value as it is.
	 */
	public static void write(JsonWriter writer, Object value) throws IOException, JSONException {
		// Objects and arrays recurse for each member, with keys in the JSONObject iterator's
		// order. Numbers and booleans keep their JSON types. Both Java null and JSONObject.NULL
		// write a JSON null. Any other value, such as a String, is written as its toString() text.
		if (value instanceof JSONObject) {
			writer.beginObject();
			for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
				String key = keys.next();
				writer.name(key);
				write(writer, ((JSONObject) value).get(key));
			}
			writer.endObject();
		} else if (value instanceof JSONArray) {
			writer.beginArray();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				write(writer, ((JSONArray) value).get(i));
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
	}
}
