/*
 * Stand-in for libVLC's MediaPlayer, which decodes nothing. On a media whose content a test told
 * (Media.hold), play() sends Playing to the listener on the main looper and the time runs with the
 * main looper's clock until EndReached at the length; pause() stops the clock and setTime() moves
 * it. On any other url, play() sends EncounteredError. The track setters keep the current ids.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {

	public static class Event {
		public static final int Playing = 0x104;
		public static final int EndReached = 0x109;
		public static final int EncounteredError = 0x10a;

		public final int type;

		Event(int type) {
			this.type = type;
		}
	}

	public interface EventListener {
		void onEvent(Event event);
	}

	public static class TrackDescription {
		public final int id;
		public final String name;

		public TrackDescription(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private Media.Content content;
	private EventListener listener;
	/** The time when the clock last stopped or moved, and the uptime since which it runs (-1: stopped). */
	private long time = 0, since = -1;
	private int audioTrack = -1, spuTrack = -1;

	private final Runnable end = () -> {
		time = content.length;
		since = -1;
		send(Event.EndReached);
	};

	public MediaPlayer(LibVLC vlc) {}

	public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {}

	public void detachViews() {}

	public void setMedia(Media media) {
		content = media.content;
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	public void play() {
		if (content == null) {
			send(Event.EncounteredError);
		} else if (since < 0) {
			run();
			send(Event.Playing);
		}
	}

	private void run() {
		since = SystemClock.uptimeMillis();
		main.postDelayed(end, Math.max(0, content.length - time));
	}

	public void pause() {
		time = getTime();
		since = -1;
		main.removeCallbacks(end);
	}

	public void stop() {
		pause();
	}

	public boolean isPlaying() {
		return since >= 0;
	}

	public long getTime() {
		return since < 0 ? time : Math.min(content.length, time + SystemClock.uptimeMillis() - since);
	}

	public void setTime(long time) {
		boolean playing = isPlaying();
		pause();
		this.time = time;
		if (playing) run();
	}

	public long getLength() {
		return content == null ? 0 : content.length;
	}

	public TrackDescription[] getAudioTracks() {
		return content == null ? null : content.audio;
	}

	public int getAudioTrack() {
		return audioTrack;
	}

	public void setAudioTrack(int id) {
		audioTrack = id;
	}

	public TrackDescription[] getSpuTracks() {
		return content == null ? null : content.subtitles;
	}

	public int getSpuTrack() {
		return spuTrack;
	}

	public void setSpuTrack(int id) {
		spuTrack = id;
	}

	public void release() {
		main.removeCallbacksAndMessages(null);
		listener = null;
	}

	private void send(int type) {
		main.post(() -> {
			if (listener != null) listener.onEvent(new Event(type));
		});
	}
}
