/*
 * Starts MainActivity and calls each plugin once through its bridge, so both are registered and
 * answer: Downloader resolves, NativePlayer rejects.
 */
package fr.obmevan.hypertv;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity comes up with both plugins, and JavaScript reaches each of them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void bothPluginsAnswerThroughTheBridge() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<Object> answers = new ArrayList<>();

		activity.call("Downloader", "list", new JSONObject(), (data, error) -> answers.add(data));
		activity.call("NativePlayer", "play", new JSONObject(), (data, error) -> answers.add(error));

		// Both answers are read right after the calls, so each must come before call returns; a
		// new activity has no downloads, hence an empty files array.
		JSObject list = (JSObject) answers.get(0);
		assertEquals(0, list.optJSONArray("files").length());
		assertEquals("url manquante", answers.get(1));
	}
}
