/*
 * Calls NativePlayer.play through MainActivity's bridge, builds the player screen from the intent
 * it started, and drives it by clicks, seek-bar changes and keys. The player's time moves only as
 * idle advances the main looper's clock, so with the 3,725 s media registered in setUp, every
 * position is plain arithmetic. result hands the finished screen's result back to MainActivity,
 * whose plugin resolves the call with position, duration, ended and error.
 */
package fr.obmevan.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import fr.obmevan.hypertv.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer.TrackDescription;

/** NativePlayer.play through MainActivity's bridge, the player screen, and the result it resolves. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {

	private static final String URL = "http://127.0.0.1/film.mkv";
	private static final TrackDescription[] NONE = {};

	private MainActivity main;
	private Intent started;
	private NativePlayerActivity player;
	private JSObject resolved;
	private String rejected;

	@Before
	public void setUp() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 1:02:05 long, with two audio tracks and no subtitles.
		Media.hold(URL, 3_725_000, new TrackDescription[] { new TrackDescription(3, "Français"),
				new TrackDescription(7, "English") }, NONE);
	}

	private void play(String json) throws Exception {
		main.call("NativePlayer", "play", new JSONObject(json), (data, error) -> {
			resolved = data;
			rejected = error;
		});
	}

	private void open(String json) throws Exception {
		play(json);
		// idle(0) runs the events the player posted, such as Playing or EncounteredError.
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		player = Robolectric.buildActivity(NativePlayerActivity.class, started).setup().get();
		idle(0);
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private TextView view(String text) {
		ArrayList<View> found = new ArrayList<>();
		// Matches views whose text contains the string, ignoring case, so " / " finds the time
		// label.
		player.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return (TextView) found.get(0);
	}

	private void click(String text) {
		assertTrue(view(text).performClick());
	}

	private ViewGroup bar() {
		ViewGroup content = player.findViewById(android.R.id.content);
		// Takes the content root's second child as the control bar, whose second child is the
		// SeekBar.
		return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
	}

	private JSObject result() {
		assertTrue(player.isFinishing());
		// Returns the screen's result to MainActivity for the started intent, so the plugin
		// resolves the play call.
		shadowOf(main).receiveResult(started, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		return resolved;
	}

	@Test
	public void playStartsThePlayerWithItsExtras() throws Exception {
		play("{url: '" + URL + "', title: 'Film', userAgent: 'UA', referer: 'http://site/', startAt: 125.5}");
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(NativePlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(URL, i.getStringExtra("url"));
		assertEquals("Film", i.getStringExtra("title"));
		assertEquals("UA", i.getStringExtra("userAgent"));
		assertEquals("http://site/", i.getStringExtra("referer"));
		// startAt is in seconds: 125.5 becomes 125,500 ms.
		assertEquals(125_500L, i.getLongExtra("startAt", 0));

		play("{url: ''}");
		assertEquals("url manquante", rejected);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void screenPlaysWithTheHeadersSeeksOnceAndTicks() throws Exception {
		open("{url: '" + URL + "', title: 'Film', userAgent: 'UA', referer: 'http://site/', startAt: 60}");
		assertEquals(List.of(":http-user-agent=UA", ":http-referrer=http://site/"), Media.optionsOf(URL));
		assertEquals("Film", view("Film").getText());

		click("10s ⟳");
		click("❚❚");
		idle(500);
		// 60 s plus 10 gives 70; paused, the 500 ms idle adds nothing. The bar, out of 1000, shows
		// 70 / 3725 × 1000 = 18.79, cut to 18.
		assertEquals("01:10 / 1:02:05", view(" / ").getText().toString());
		assertEquals(18, ((SeekBar) bar().getChildAt(1)).getProgress());
		assertEquals("▶", ((Button) view("▶")).getText());

		// Playing again does not go back to startAt.
		click("▶");
		idle(500);
		click("❚❚");
		click("⟲ 10s");
		click("⟲ 10s");
		idle(500);
		// 70.5 s, as 500 ms played, minus two 10 s steps is 50.5 s, shown as 00:50.
		assertEquals("00:50 / 1:02:05", view(" / ").getText().toString());
	}

	@Test
	public void seekBarBarTimerAndKeys() throws Exception {
		open("{url: '" + URL + "'}");
		click("❚❚");
		SeekBar seek = (SeekBar) bar().getChildAt(1);
		// 500 of 1000 seeks to half of 3725 s, 1862.5 s, shown as 31:02.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
		idle(4000);
		// The bar hides within 4 s without input; a click on its parent brings it back.
		assertEquals(View.GONE, bar().getVisibility());
		((View) bar().getParent()).performClick();
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertEquals("31:02 / 1:02:05", view(" / ").getText().toString());

		idle(4000);
		// With the bar hidden, up is consumed and shows it.
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null));
		assertEquals(View.VISIBLE, bar().getVisibility());
		// With the bar up, left is left to focus handling.
		assertFalse(player.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
		idle(4000);
		// With the bar hidden, left and fast-forward are consumed and, while paused, move 31:02.5
		// to 31:22.5 together.
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null));
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, null));
		idle(500);
		assertEquals("31:22 / 1:02:05", view(" / ").getText().toString());
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null));
		idle(500);
		assertEquals("❚❚", view("❚❚").getText().toString());
	}

	@Test
	public void trackDialogsSetTheChosenId() throws Exception {
		open("{url: '" + URL + "'}");
		click("Audio");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Items follow track order: position 1 is English, id 7; reopening checks that same
		// position.
		assertEquals("English", dialog.getListView().getItemAtPosition(1));
		shadowOf(dialog).clickOnItem(1);
		assertFalse(dialog.isShowing());

		click("Audio");
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());

		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// No subtitle tracks, so Sous-titres opens no dialog.
		click("Sous-titres");
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void resultOnCloseEndAndError() throws Exception {
		open("{url: '" + URL + "', startAt: 60}");
		idle(1500);
		click("Fermer");
		JSObject r = result();
		// 60 s plus 1.5 s played; the result is in seconds.
		assertEquals(61.5, r.getDouble("position"), 0.1);
		assertEquals(3725.0, r.getDouble("duration"), 0.001);
		assertFalse(r.getBoolean("ended"));
		assertFalse(r.has("error"));

		open("{url: '" + URL + "', startAt: 3720}");
		// From 3720 s the end comes 5 s later and the screen finishes by itself, ended true.
		idle(5000);
		r = result();
		assertEquals(3725.0, r.getDouble("position"), 0.001);
		assertTrue(r.getBoolean("ended"));

		open("{url: 'http://127.0.0.1/missing.mkv'}");
		r = result();
		// An unregistered url fails at once, with duration 0.
		assertEquals("lecture impossible", r.getString("error"));
		assertEquals(0, r.getDouble("duration"), 0);
	}
}
