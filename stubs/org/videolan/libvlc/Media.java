/*
 * Stand-in for libVLC's Media, which decodes nothing. What a url holds (its length and its audio
 * and subtitle tracks) is told by a test through hold(), standing for the media file; the options
 * that the last Media of a url got can be read back through optionsOf().
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Media {

	/** What a media file holds. */
	static final class Content {
		final long length;
		final MediaPlayer.TrackDescription[] audio, subtitles;

		Content(long length, MediaPlayer.TrackDescription[] audio, MediaPlayer.TrackDescription[] subtitles) {
			this.length = length;
			this.audio = audio;
			this.subtitles = subtitles;
		}
	}

	private static final Map<String, Content> files = new HashMap<>();
	private static final Map<String, List<String>> options = new HashMap<>();

	public static void hold(String url, long length, MediaPlayer.TrackDescription[] audio,
			MediaPlayer.TrackDescription[] subtitles) {
		files.put(url, new Content(length, audio, subtitles));
	}

	public static List<String> optionsOf(String url) {
		return options.get(url);
	}

	/** Null when nothing was told of the url, as for a file that can't be opened. */
	final Content content;
	private final List<String> given = new ArrayList<>();

	public Media(LibVLC vlc, Uri uri) {
		content = files.get(uri.toString());
		options.put(uri.toString(), given);
	}

	public void addOption(String option) {
		given.add(option);
	}

	public void setHWDecoderEnabled(boolean enabled, boolean force) {}

	public void release() {}
}
