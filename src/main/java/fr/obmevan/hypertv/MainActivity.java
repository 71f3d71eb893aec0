/*
 * Hosts the Capacitor web app and registers the native player and downloader plugins before
 * super.onCreate builds the bridge, so that JavaScript can reach both.
 */
package fr.obmevan.hypertv;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import fr.obmevan.nativeplayer.DownloaderPlugin;
import fr.obmevan.nativeplayer.NativePlayerPlugin;

public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(NativePlayerPlugin.class);
		registerPlugin(DownloaderPlugin.class);
		super.onCreate(savedInstanceState);
	}
}
