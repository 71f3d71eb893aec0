/*
 * Stand-in for Capacitor's Plugin, which is not served by any registry here: the base of a native
 * plugin, bound to the BridgeActivity that created it.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

public class Plugin {

	BridgeActivity bridge;

	public Context getContext() {
		return bridge;
	}

	/**
	 * Starts an activity; its result goes to this plugin's @ActivityCallback method of the given
	 * name, with the same call.
	 */
	protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
		bridge.startForResult(this, call, intent, callbackName);
	}
}
