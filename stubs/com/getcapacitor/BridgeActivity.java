/*
 * Stand-in for Capacitor's BridgeActivity, which is not served by any registry here. It shows no
 * web view: it creates one instance of each registered plugin in onCreate, runs the calls that the
 * web app's JavaScript makes by plugin and method name, and hands activity results back to the
 * plugin that asked for them.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BridgeActivity extends Activity {

	private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
	private final Map<String, Plugin> plugins = new HashMap<>();
	/** Calls waiting for an activity result, by request code. */
	private final Map<Integer, Pending> pending = new HashMap<>();
	private int nextRequestCode = 1;

	private record Pending(Plugin plugin, PluginCall call, String callbackName) {}

	public void registerPlugin(Class<? extends Plugin> pluginClass) {
		pluginClasses.add(pluginClass);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			for (Class<? extends Plugin> c : pluginClasses) {
				Plugin p = c.getDeclaredConstructor().newInstance();
				p.bridge = this;
				plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A call from JavaScript, such as NativePlayer.play({url}): runs that @PluginMethod method. */
	public void call(String pluginName, String methodName, JSONObject data, PluginCall.Callback callback) {
		Plugin p = plugins.get(pluginName);
		try {
			Method m = p.getClass().getMethod(methodName, PluginCall.class);
			if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
			m.invoke(p, new PluginCall(data, callback));
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	void startForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
		int requestCode = nextRequestCode++;
		pending.put(requestCode, new Pending(plugin, call, callbackName));
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Pending p = pending.remove(requestCode);
		if (p == null) return;
		try {
			Method m = p.plugin().getClass().getDeclaredMethod(p.callbackName(), PluginCall.class, ActivityResult.class);
			if (!m.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException(p.callbackName());
			m.setAccessible(true);
			m.invoke(p.plugin(), p.call(), new ActivityResult(resultCode, data));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
