/*
 * Drives the Downloader plugin through MainActivity's bridge while a local HttpServer answers as
 * the remote server. Tests start downloads, poll status until the state leaves downloading, then
 * check the files under filesDir/downloads and what the server saw. serve counts requests and
 * keeps the latest Range and X-Token headers, showing how many connections a download opened and
 * whether it resumed; the resume latch holds each /slow answer after its first 1000 bytes.
 */
package fr.obmevan.nativeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.obmevan.hypertv.MainActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Downloader through MainActivity's bridge, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderPluginTest {

	private static final byte[] BODY = new byte[300_000];

	static {
		for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31);
	}

	private HttpServer server;
	private String base;
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Written on the server's thread and read on the test thread; only the latest request's
	 * headers are kept.
	 */
	private volatile String lastRange, lastToken;
	private final CountDownLatch resume = new CountDownLatch(1);
	private MainActivity main;
	private File dir;
	/**
	 * Set by each answer through call: the rejection message, or null when the plugin resolved.
	 */
	private String rejected;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		dir = new File(main.getFilesDir(), "downloads");
	}

	@After
	public void tearDown() {
		// Releases any /slow handler still waiting before the server stops.
		resume.countDown();
		server.stop(0);
	}

	/** /file answers Range with 206, /whole ignores it, /complete answers it with 416, /slow waits. */
	private void serve(HttpExchange ex) throws java.io.IOException {
		requests.incrementAndGet();
		String path = ex.getRequestURI().getPath();
		String range = lastRange = ex.getRequestHeaders().getFirst("Range");
		lastToken = ex.getRequestHeaders().getFirst("X-Token");
		// The offset is the Range header's digits: bytes=1000- gives 1000. /whole ignores it and
		// answers 200 with the full body.
		int from = range == null || path.equals("/whole") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		if (path.startsWith("/moved")) {
			// /moved points to the relative file, resolving to /file; a longer /moved path points
			// to itself, redirecting without end.
			ex.getResponseHeaders().add("Location", path.equals("/moved") ? "file" : path);
			ex.sendResponseHeaders(302, -1);
		} else if (path.equals("/complete") && range != null || path.equals("/error")) {
			ex.sendResponseHeaders(path.equals("/error") ? 500 : 416, -1);
		} else {
			// 206 for a resume, else 200; the first 1000 bytes are flushed on their own so
			// progress can show before the rest.
			ex.sendResponseHeaders(from > 0 ? 206 : 200, BODY.length - from);
			OutputStream out = ex.getResponseBody();
			out.write(BODY, from, 1000);
			out.flush();
			if (path.equals("/slow")) {
				try {
					resume.await();
				} catch (InterruptedException e) {
					return;
				}
			}
			out.write(BODY, from + 1000, BODY.length - from - 1000);
		}
		ex.close();
	}

	/**
	 * Returns what was resolved before main.call returned, else null.
	 */
	private JSObject call(String method, String json) throws Exception {
		JSObject[] resolved = new JSObject[1];
		main.call("Downloader", method, new JSONObject(json), (data, error) -> {
			resolved[0] = data;
			rejected = error;
		});
		return resolved[0];
	}

	/**
	 * Polls up to 500 times, 20 ms apart, about 10 s; the filename lets status answer from disk.
	 */
	private JSObject await(String id, String filename) throws Exception {
		for (int i = 0; i < 500; i++) {
			JSObject s = call("status", "{id: '" + id + "', filename: '" + filename + "'}");
			if (!s.getString("state").equals("downloading")) return s;
			Thread.sleep(20);
		}
		throw new AssertionError("still downloading");
	}

	private void start(String id, String path, String filename) throws Exception {
		call("start", "{id: '" + id + "', url: '" + base + path + "', filename: '" + filename + "'}");
	}

	@Test
	public void startFollowsRedirectsWithTheHeadersIntoTheFile() throws Exception {
		call("start", "{id: 'a', filename: 'x.mkv'}");
		assertEquals("paramètres manquants", rejected);

		call("start", "{id: 'a', url: '" + base + "/moved', filename: 'My Film (2).mkv', title: 'Mon film',"
				+ " headers: {'X-Token': 'abc'}}");
		// One redirect to /file, so two requests, the second still carrying X-Token; spaces and
		// parentheses each become an underscore, and no .part remains.
		JSObject s = await("a", "My Film (2).mkv");
		assertEquals("done", s.getString("state"));
		assertEquals(BODY.length, s.getLong("total"));
		File file = new File(dir, "My_Film__2_.mkv");
		assertEquals(file.getAbsolutePath(), s.getString("path"));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertFalse(new File(dir, "My_Film__2_.mkv.part").exists());
		assertEquals("abc", lastToken);
		assertEquals(2, requests.get());
	}

	@Test
	public void pauseKeepsThePartAndStartResumesIt() throws Exception {
		start("p", "/slow", "p.mkv");
		for (int i = 0; i < 500 && call("status", "{id: 'p'}").getLong("received") < 1000; i++) Thread.sleep(20);
		// A second start of the running id opens no new request: requests stays at 1.
		start("p", "/slow", "p.mkv");
		call("pause", "{id: 'p'}");
		resume.countDown();
		JSObject s = await("p", "p.mkv");
		assertEquals("paused", s.getString("state"));
		assertEquals(1000, s.getLong("received"));
		assertEquals(1, requests.get());

		// The resume asks bytes=1000-, gets 206 from offset 1000, and part plus rest equal BODY.
		start("p", "/file", "p.mkv");
		assertEquals("done", await("p", "p.mkv").getString("state"));
		assertEquals("bytes=1000-", lastRange);
		assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "p.mkv").toPath()));
	}

	@Test
	public void resumeStartsOverOn200AndTakesThePartOn416() throws Exception {
		dir.mkdirs();
		// /whole answers the resume with 200, so the stale 9, 9, 9 must be dropped rather than
		// kept in front.
		Files.write(new File(dir, "w.mkv.part").toPath(), new byte[] { 9, 9, 9 });
		start("w", "/whole", "w.mkv");
		assertEquals("done", await("w", "w.mkv").getString("state"));
		assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "w.mkv").toPath()));

		Files.write(new File(dir, "c.mkv.part").toPath(), new byte[] { 1, 2, 3 });
		// 416 to the Range means the part is whole: done, total 3.
		start("c", "/complete", "c.mkv");
		JSObject s = await("c", "c.mkv");
		assertEquals("done", s.getString("state"));
		assertEquals(3, s.getLong("total"));
	}

	@Test
	public void otherAnswersAndEndlessRedirectsEndInError() throws Exception {
		start("e", "/error", "e.mkv");
		JSObject s = await("e", "e.mkv");
		assertEquals("error", s.getString("state"));
		assertEquals("Le serveur IPTV a répondu 500", s.getString("error"));

		requests.set(0);
		start("l", "/moved/again", "l.mkv");
		assertEquals("Le serveur IPTV a répondu 302", await("l", "l.mkv").getString("error"));
		// The first request and five followed redirects; the sixth 302 ends in that error.
		assertEquals(6, requests.get());
	}

	@Test
	public void statusFallsBackToTheFilesOnDisk() throws Exception {
		dir.mkdirs();
		Files.write(new File(dir, "d.mkv").toPath(), new byte[5]);
		Files.write(new File(dir, "h.mkv.part").toPath(), new byte[7]);
		// Id x never started, so status reads the disk: d.mkv done with 5 bytes, h.mkv.part paused
		// with 7 received, nothing at all none.
		JSObject done = call("status", "{id: 'x', filename: 'd.mkv'}");
		assertEquals("done", done.getString("state"));
		assertEquals(5, done.getLong("total"));
		JSObject half = call("status", "{id: 'x', filename: 'h.mkv'}");
		assertEquals("paused", half.getString("state"));
		assertEquals(7, half.getLong("received"));
		assertEquals("none", call("status", "{id: 'x', filename: 'n.mkv'}").getString("state"));
	}

	@Test
	public void listGivesCompletedFilesAndRemoveDeletesAll() throws Exception {
		call("start", "{id: 't', url: '" + base + "/file', filename: 't.mkv', title: 'Titre'}");
		await("t", "t.mkv");
		dir.mkdirs();
		Files.write(new File(dir, "plain.mkv").toPath(), new byte[4]);
		Files.write(new File(dir, "half.mkv.part").toPath(), new byte[4]);

		// Only completed files are listed; plain.mkv, not downloaded by the plugin, takes its
		// filename as title. The loop accepts either order.
		JSONArray files = call("list", "{}").getJSONArray("files");
		assertEquals(2, files.length());
		for (int i = 0; i < 2; i++) {
			JSONObject f = files.getJSONObject(i);
			boolean t = f.getString("filename").equals("t.mkv");
			assertEquals(t ? "Titre" : "plain.mkv", f.getString("title"));
			assertEquals(t ? BODY.length : 4, f.getLong("size"));
			assertEquals(new File(dir, f.getString("filename")).getAbsolutePath(), f.getString("path"));
		}

		Files.write(new File(dir, "t.mkv.part").toPath(), new byte[4]);
		// remove deletes t.mkv and its .part, leaving the other two.
		call("remove", "{id: 't', filename: 't.mkv'}");
		assertEquals(Arrays.asList("half.mkv.part", "plain.mkv"), Arrays.asList(dir.list()).stream().sorted().toList());
	}

	@Test
	public void spaceGivesTheFreeBytesOfTheDownloadsPartition() throws Exception {
		ShadowStatFs.registerStats(dir, 1000, 300, 250);
		// The answer is the 250 available blocks times 4096 bytes, not the 300 free ones.
		assertEquals(250L * 4096, call("space", "{}").getLong("free"));
	}
}
