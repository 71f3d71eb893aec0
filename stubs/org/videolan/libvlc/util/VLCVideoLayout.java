/*
 * Stand-in for libVLC's video layout: an empty FrameLayout, since nothing is rendered here.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {

	public VLCVideoLayout(Context context) {
		super(context);
	}
}
