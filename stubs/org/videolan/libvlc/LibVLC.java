/*
 * Stand-in for libVLC's LibVLC: its native libraries are Android builds that can't load here, and
 * it is a renderer. It holds nothing and decodes nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

	public LibVLC(Context context, List<String> options) {}

	public void release() {}
}
