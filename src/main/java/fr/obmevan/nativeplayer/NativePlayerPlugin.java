/*
 * Bridges a JavaScript play call to the full-screen VLC activity and resolves that same call when
 * the activity returns. play checks the url, copies the options into intent extras and starts the
 * activity for a result. onPlayResult converts the millisecond extras back to seconds.
 */
package fr.obmevan.nativeplayer;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lecteur natif VLC (libVLC) : lit les streams dans une activité plein écran
 * avec sélection de la piste audio et des sous-titres.
 *
 * Utilisation côté JS :
 *   const r = await NativePlayer.play({ url, title, userAgent, referer, startAt });
 *   // r = { position: <s>, duration: <s>, ended: bool, error?: string }
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

	@PluginMethod
	public void play(PluginCall call) {
		String url = call.getString("url");
		if (url == null || url.isEmpty()) {
			call.reject("url manquante");
			return;
		}
		Intent i = new Intent(getContext(), NativePlayerActivity.class);
		i.putExtra("url", url);
		i.putExtra("title", call.getString("title", ""));
		i.putExtra("userAgent", call.getString("userAgent", ""));
		i.putExtra("referer", call.getString("referer", ""));
		// secondes → millisecondes
		i.putExtra("startAt", (long) (call.getDouble("startAt", 0d) * 1000));
		// The name must match the @ActivityCallback method below, which receives the saved call so
		// that it can resolve it.
		startActivityForResult(call, i, "onPlayResult");
	}

	@ActivityCallback
	private void onPlayResult(PluginCall call, ActivityResult result) {
		// Without a saved call there is nothing to resolve.
		if (call == null) return;
		Intent d = result.getData();
		JSObject r = new JSObject();
		// Without data, the result is position 0, duration 0 and ended false. Otherwise, 125000 ms
		// becomes 125.0 s.
		r.put("position", d == null ? 0 : d.getLongExtra("position", 0) / 1000.0);
		r.put("duration", d == null ? 0 : d.getLongExtra("duration", 0) / 1000.0);
		r.put("ended", d != null && d.getBooleanExtra("ended", false));
		String error = d == null ? null : d.getStringExtra("error");
		if (error != null) r.put("error", error);
		call.resolve(r);
	}
}
