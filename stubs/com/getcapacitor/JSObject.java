/*
 * Stand-in for Capacitor's JSObject, which is not served by any registry here: a JSON object
 * handed to and from JavaScript, whose put returns it and throws no checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

	public JSObject() {}

	public JSObject(String json) throws JSONException {
		super(json);
	}

	@Override public JSObject put(String key, boolean value) { return set(key, value); }
	@Override public JSObject put(String key, int value) { return set(key, value); }
	@Override public JSObject put(String key, long value) { return set(key, value); }
	@Override public JSObject put(String key, double value) { return set(key, value); }
	@Override public JSObject put(String key, Object value) { return set(key, value); }

	private JSObject set(String key, Object value) {
		try {
			super.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}
}
