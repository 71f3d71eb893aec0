/*
 * Stand-in for Capacitor's PluginCall, which is not served by any registry here: one call from
 * JavaScript, with its data, answered once by resolve or reject.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

	/** How the caller gets the answer: the resolved data (null for none), or the rejection message. */
	public interface Callback {
		void answer(JSObject data, String error);
	}

	private final JSONObject data;
	private final Callback callback;

	public PluginCall(JSONObject data, Callback callback) {
		this.data = data;
		this.callback = callback;
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		Object v = data.opt(key);
		return v instanceof String ? (String) v : defaultValue;
	}

	public Double getDouble(String key, Double defaultValue) {
		Object v = data.opt(key);
		return v instanceof Number ? ((Number) v).doubleValue() : defaultValue;
	}

	public JSObject getObject(String key, JSObject defaultValue) {
		JSONObject o = data.optJSONObject(key);
		try {
			return o == null ? defaultValue : new JSObject(o.toString());
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	public void resolve() {
		callback.answer(null, null);
	}

	public void resolve(JSObject result) {
		callback.answer(result, null);
	}

	public void reject(String message) {
		callback.answer(null, message);
	}
}
