/*
 * Plays one URL full screen with libVLC under a bottom control bar built in code, then hands the
 * outcome back through the activity result. onCreate reads url, title, userAgent, referer and
 * startAt from the intent, builds the views, creates the player and starts a half-second tick.
 * That tick refreshes the seek bar, the time and the play button. Player events set started, ended
 * and error, and finish packs these with position and duration into the result intent. The bar
 * hides after four seconds without interaction, and show, toggle, skip and key presses restart
 * that timer.
 */
package fr.obmevan.nativeplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Lecteur VLC plein écran avec barre de contrôles minimale :
 * piste audio, sous-titres, avance rapide/retour rapide, barre de position.
 * L'état de lecture (position/durée/fin/erreur) voyage par extras et résultat
 * d'intent, réponse du plugin à play().
 */
public class NativePlayerActivity extends Activity {

	private LibVLC vlc;
	private MediaPlayer mp;
	private final Handler h = new Handler(Looper.getMainLooper());
	private boolean ended = false;
	/**
	 * Set only when playback fails before it has ever started; later failures just close the
	 * player.
	 */
	private String error = null;
	/**
	 * Resume point in milliseconds, applied once on the first Playing event.
	 */
	private long startAt = 0;
	private boolean started = false; // le premier Playing a eu lieu

	private LinearLayout bar;
	private SeekBar seek;
	private TextView time;
	private Button playBtn;

	/**
	 * Posted with a 4 s delay by show and onKeyDown. Each repost first removes the pending one, so
	 * the timer starts over.
	 */
	private final Runnable hide = () -> bar.setVisibility(View.GONE);

	/**
	 * Reschedules itself every 500 ms on the main looper until onDestroy removes all callbacks.
	 */
	private final Runnable tick = new Runnable() {
		@Override public void run() {
			update();
			h.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();
		startAt = intent.getLongExtra("startAt", 0);

		// Vue vidéo
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		VLCVideoLayout videoView = new VLCVideoLayout(this);
		root.addView(videoView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Barre de contrôles (bas)
		bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.VERTICAL);
		bar.setBackgroundColor(0xB0000000);
		bar.setPadding(24, 16, 24, 16);

		TextView tv = new TextView(this);
		tv.setText(intent.getStringExtra("title"));
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(16);
		bar.addView(tv);

		seek = new SeekBar(this);
		// A range of 0 to 1000 gives a resolution of one thousandth of the media, whatever its
		// length.
		seek.setMax(1000);
		bar.addView(seek);

		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		Button back = btn("⟲ 10s", v -> skip(-10000));
		playBtn = btn("❚❚", v -> toggle());
		Button fwd = btn("10s ⟳", v -> skip(10000));
		Button aud = btn("Audio", v -> pickAudio());
		Button sub = btn("Sous-titres", v -> pickSubs());
		Button close = btn("Fermer", v -> finish());
		time = new TextView(this);
		time.setTextColor(Color.WHITE);
		time.setPadding(16, 0, 16, 0);
		row.addView(back);
		row.addView(playBtn);
		row.addView(fwd);
		row.addView(time);
		row.addView(aud);
		row.addView(sub);
		row.addView(close);
		bar.addView(row);

		root.addView(bar, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// Tapping anywhere on the video brings the bar back.
		root.setOnClickListener(v -> show());

		setContentView(root);

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
				// Only user moves seek: progress set by update arrives with fromUser false and is
				// ignored, or else every tick would seek. For example, a length of 3,600,000 ms
				// and p = 250 seeks to 900,000 ms.
				if (fromUser && mp != null && mp.getLength() > 0) {
					mp.setTime(mp.getLength() * p / 1000L);
					show();
				}
			}
			public void onStartTrackingTouch(SeekBar s) {}
			public void onStopTrackingTouch(SeekBar s) {}
		});

		// Lecture
		ArrayList<String> vlcArgs = new ArrayList<>();
		vlcArgs.add("--network-caching=3000");
		vlcArgs.add("--http-reconnect"); // VOD HTTP : reprise sur coupure réseau
		// Network caching of 3000 ms buffers ahead for streamed media.
		vlc = new LibVLC(this, vlcArgs);
		mp = new MediaPlayer(vlc);
		mp.attachViews(videoView, null, true, false);
		Media m = new Media(vlc, Uri.parse(intent.getStringExtra("url")));
		String ua = intent.getStringExtra("userAgent");
		// Empty strings count as absent, because the plugin always passes these extras with an
		// empty default.
		if (ua != null && !ua.isEmpty()) m.addOption(":http-user-agent=" + ua);
		String ref = intent.getStringExtra("referer");
		if (ref != null && !ref.isEmpty()) m.addOption(":http-referrer=" + ref);
		// Hardware decoding is enabled but not forced.
		m.setHWDecoderEnabled(true, false);
		mp.setMedia(m);
		// The player keeps its own reference after setMedia, so the local one can be released.
		m.release();
		mp.setEventListener(ev -> {
			// The seek waits for the first Playing event and runs only once, so later pause and
			// resume cycles do not jump back to startAt.
			if (ev.type == MediaPlayer.Event.Playing && !started) {
				started = true;
				if (startAt > 0) mp.setTime(startAt);
			} else if (ev.type == MediaPlayer.Event.EndReached) {
				ended = true;
				finish();
			} else if (ev.type == MediaPlayer.Event.EncounteredError) {
				// Errors after playback has started close the player without an error, so the
				// caller sees only the position reached.
				if (!started) error = "lecture impossible";
				finish();
			}
		});
		mp.play();
		// tick starts before any event arrives; update skips the seek bar until the length is
		// positive.
		h.post(tick);
		show();
	}

	private Button btn(String label, View.OnClickListener l) {
		Button b = new Button(this);
		b.setText(label);
		b.setAllCaps(false);
		b.setOnClickListener(l);
		return b;
	}

	/**
	 * Restarts the 4 s hide timer and moves focus to play/pause, so D-pad navigation starts from
	 * there.
	 */
	private void show() {
		bar.setVisibility(View.VISIBLE);
		h.removeCallbacks(hide);
		h.postDelayed(hide, 4000);
		if (!playBtn.hasFocus()) playBtn.requestFocus();
	}

	private void toggle() {
		if (mp.isPlaying()) mp.pause(); else mp.play();
		show();
	}

	private void skip(long delta) {
		// Clamps at 0 only; going past the end is left to libVLC.
		mp.setTime(Math.max(0, mp.getTime() + delta));
		show();
	}

	private String fmt(long ms) {
		long s = ms / 1000;
		long hh = s / 3600, mm = (s / 60) % 60, ss = s % 60;
		// Hours appear only when non-zero: 3,725,000 ms gives 1:02:05, and 125,000 ms gives 02:05.
		return (hh > 0 ? hh + ":" : "") + String.format("%02d:%02d", mm, ss);
	}

	private void update() {
		if (mp == null) return;
		long len = mp.getLength(), t = mp.getTime();
		// Skipped while the user holds the bar, so the thumb does not jump. For example, 900,000
		// of 3,600,000 ms gives 250.
		if (len > 0 && !seek.isPressed()) seek.setProgress((int) (1000 * t / len));
		// Negative times, which appear while the length is unknown, are shown as 00:00.
		time.setText(fmt(Math.max(0, t)) + " / " + fmt(Math.max(0, len)));
		playBtn.setText(mp.isPlaying() ? "❚❚" : "▶");
	}

	/**
	 * Shows a single-choice dialog of track names with the current track checked. sel stays -1
	 * when no id matches, so nothing is checked. The setter receives the track id, not the list
	 * index, and a null or empty list shows no dialog.
	 */
	private void pick(String title, MediaPlayer.TrackDescription[] tracks, int current, IntConsumer setter) {
		if (tracks == null || tracks.length == 0) return;
		String[] names = new String[tracks.length];
		int sel = -1;
		for (int i = 0; i < tracks.length; i++) {
			names[i] = tracks[i].name;
			if (tracks[i].id == current) sel = i;
		}
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setSingleChoiceItems(names, sel, (d, i) -> {
				setter.accept(tracks[i].id);
				d.dismiss();
			})
			.show();
	}

	private void pickAudio() {
		pick("Piste audio", mp.getAudioTracks(), mp.getAudioTrack(), mp::setAudioTrack);
	}

	private void pickSubs() {
		pick("Sous-titres", mp.getSpuTracks(), mp.getSpuTrack(), mp::setSpuTrack);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the bar is hidden, centre, enter, up and down only reveal it, and left and right
		// skip 10 s, which shows it. While the bar is visible, those keys fall through to
		// normal focus handling. Media keys always act, with rewind and fast forward moving 30 s.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (bar.getVisibility() != View.VISIBLE) { show(); return true; }
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (bar.getVisibility() != View.VISIBLE) { skip(-10000); return true; }
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (bar.getVisibility() != View.VISIBLE) { skip(10000); return true; }
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				toggle();
				return true;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				skip(-30000);
				return true;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				skip(30000);
				return true;
		}
		// Any key that reaches this point while the bar is up keeps it up for another 4 s.
		if (bar.getVisibility() == View.VISIBLE) {
			h.removeCallbacks(hide);
			h.postDelayed(hide, 4000);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		Intent r = new Intent();
		if (mp != null) {
			r.putExtra("position", mp.getTime());
			r.putExtra("duration", mp.getLength());
		}
		r.putExtra("ended", ended);
		if (error != null) r.putExtra("error", error);
		// RESULT_OK is set even on error; the error extra tells the two cases apart.
		setResult(RESULT_OK, r);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Callbacks are removed first so that tick cannot touch the player after it is released.
		// The player is released before the LibVLC instance it was created from.
		h.removeCallbacksAndMessages(null);
		if (mp != null) {
			mp.stop();
			mp.detachViews();
			mp.release();
			mp = null;
		}
		if (vlc != null) {
			vlc.release();
			vlc = null;
		}
		super.onDestroy();
	}
}
