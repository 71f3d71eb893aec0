/*
 * Downloads files into app storage on background threads and tracks each one as a Job in a
 * concurrent map keyed by the caller's id. start writes a title sidecar and spawns run. run
 * follows redirects, resumes from the .part file with a Range request, streams into it and renames
 * it to the final name when it is complete. pause and remove only set the job's stop flag, which
 * the download loop checks between chunks. status, list and remove fall back to the files on disk,
 * because the job map is lost when the process ends.
 */
package fr.obmevan.nativeplayer;

import android.os.StatFs;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Téléchargements VOD avec reprise.
 *
 * Principe — reprise par plages (Range) : on télécharge dans un « .part »,
 * et on le complète à chaque nouveau départ tant qu'il n'est pas entier.
 *
 * Les fichiers vivent dans filesDir/downloads/, et persistent entre les
 * lancements.
 *
 * Côté JS :
 *   start  → { id, url, filename, title, headers }
 *   status → { id, filename }
 *   pause  → { id }                           (arrête, garde le .part)
 *   remove → { id, filename }
 *   list   → { }   → { files: [{filename,title,path,size}] }
 *   space  → { }   → { free }
 */
@CapacitorPlugin(name = "Downloader")
public class DownloaderPlugin extends Plugin {

	private static final int CONNECT_TIMEOUT = 20000;  // ms
	private static final int READ_TIMEOUT = 60000;     // ms
	private static final int MAX_HOPS = 5;             // redirections suivies à la main

	/**
	 * Keyed by the JS id. Plugin calls add, read and remove entries, while each Job's fields are
	 * updated by its own download thread.
	 */
	private final Map<String, Job> jobs = new ConcurrentHashMap<>();

	/**
	 * Creates the folder on every call, so callers never need to check that it exists. A failed
	 * mkdirs is not reported here.
	 */
	private File dir() {
		File d = new File(getContext().getFilesDir(), "downloads");
		d.mkdirs();
		return d;
	}

	/**
	 * Keeps letters, digits, underscore, dot and hyphen and replaces every other character with an
	 * underscore, so "My Film (2).mkv" becomes "My_Film__2_.mkv". A null name throws.
	 */
	private static String safe(String name) {
		return name.replaceAll("[^a-zA-Z0-9_.-]", "_");
	}

	/**
	 * The fields are volatile because the download thread writes them while status and pause read
	 * or set them from other threads. total stays 0 when the size is unknown.
	 */
	static class Job {
		volatile String state = "downloading"; // downloading | paused | done | error
		volatile long received = 0;
		volatile long total = 0;
		volatile String error;
		volatile boolean stop = false;
		File file;
	}

	@PluginMethod
	public void start(PluginCall call) {
		String id = call.getString("id");
		String url = call.getString("url");
		String filename = call.getString("filename");
		if (id == null || url == null || filename == null) {
			call.reject("paramètres manquants");
			return;
		}
		// déjà en cours → on le laisse finir, en annulant un pause que son thread n'a pas encore vu
		Job existing = jobs.get(id);
		// Any other state (paused, done or error) gets a fresh Job that replaces the old entry,
		// and the new run resumes from whatever .part file exists.
		if (existing != null && "downloading".equals(existing.state)) {
			existing.stop = false;
			call.resolve();
			return;
		}
		Job job = new Job();
		job.file = new File(dir(), safe(filename));
		jobs.put(id, job);

		// Sidecar : le titre affiché (le nom du fichier, lui, est technique).
		try (FileOutputStream meta = new FileOutputStream(new File(job.file.getPath() + ".json"))) {
			// The sidecar is rewritten on every start. A failure to write it is ignored, and list
			// then uses the filename as the title.
			JSONObject m = new JSONObject();
			m.put("id", id);
			m.put("title", call.getString("title", filename));
			meta.write(m.toString().getBytes("UTF-8"));
		} catch (Exception ignore) {}

		// Headers default to an empty object, so run can iterate over the keys without a null
		// check.
		JSONObject headers = call.getObject("headers", new JSObject());
		// The call resolves at once; progress is read later through status.
		new Thread(() -> run(job, url, headers)).start();
		call.resolve();
	}

	private void run(Job job, String url, JSONObject headers) {
		// Runs on its own thread and reports every outcome only through the job's state, received,
		// total and error fields.
		File part = new File(job.file.getPath() + ".part");
		try {
			// Redirections suivies à la main : HttpURLConnection ne franchit
			// pas seul un saut HTTP→HTTPS.
			String cur = url;
			HttpURLConnection conn = null;
			// Each hop opens a new connection and sends the caller's headers and the Range header
			// again, because the target may be a different server.
			for (int hops = 0; ; hops++) {
				conn = (HttpURLConnection) new URL(cur).openConnection();
				conn.setInstanceFollowRedirects(false);
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				// En-têtes du stream
				Iterator<String> keys = headers.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					conn.setRequestProperty(k, headers.optString(k));
				}
				// Reprise : on redemande la suite du .part.
				if (part.length() > 0) conn.setRequestProperty("Range", "bytes=" + part.length() + "-");
				final int code = conn.getResponseCode();
				// Stops on any answer outside 3xx, or once MAX_HOPS redirects have been followed.
				// A 3xx that is still present then reaches the final else and becomes an error.
				if (code < 300 || code >= 400 || hops >= MAX_HOPS) break;
				// Location is resolved against the current URL, so relative redirects also work.
				cur = new URL(new URL(cur), conn.getHeaderField("Location")).toString();
				conn.disconnect();
			}
			int code = conn.getResponseCode();
			if (code == 416) {
				// .part déjà complet → on importe tel quel
				conn.disconnect();
			} else if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				// A 206 means the server honoured Range, so the data is appended to the .part. A
				// 200 sends the whole file again, so the .part is deleted and received starts
				// again from 0.
				boolean resumed = code == HttpURLConnection.HTTP_PARTIAL;
				if (!resumed) part.delete(); // le serveur a ignoré le Range
				long contentLength = conn.getContentLengthLong();
				long received = part.length();
				job.received = received;
				// On a 206, Content-Length counts only the remaining bytes, so total adds what is
				// already on disk: 40 MB in the .part plus 60 MB announced gives 100 MB. Without a
				// length, total stays 0.
				job.total = contentLength > 0 ? received + contentLength : 0;
				try (InputStream in = conn.getInputStream();
				     FileOutputStream out = new FileOutputStream(part, resumed)) {
					byte[] buf = new byte[256 * 1024];
					int n;
					// Reads in 256 KiB chunks and checks stop after each read, so a pause takes
					// effect within one chunk. The return skips the rename and leaves the .part
					// for the next start.
					while ((n = in.read(buf)) > 0) {
						if (job.stop) { job.state = "paused"; return; }
						out.write(buf, 0, n);
						job.received += n;
					}
				}
			} else {
				conn.disconnect();
				throw new Exception("Le serveur IPTV a répondu " + code);
			}
			// complet → le .part devient la vidéo
			part.renameTo(job.file);
			// Sizes are taken from the renamed file, which also covers the 416 path, where nothing
			// was downloaded.
			job.received = job.file.length();
			job.total = job.received;
			job.state = "done";
		} catch (Exception e) {
			// This catch covers timeouts, I/O errors and the non-2xx codes thrown above.
			job.error = e.getMessage();
			// Une interruption venant d'un « pause » n'est pas une erreur :
			// le .part est gardé, la reprise viendra au prochain start()
			job.state = job.stop ? "paused" : "error";
		}
	}

	@PluginMethod
	public void status(PluginCall call) {
		String id = call.getString("id");
		String filename = call.getString("filename", "");
		Job job = id == null ? null : jobs.get(id);
		File f = new File(dir(), safe(filename));
		JSObject r = new JSObject();
		if (job != null) {
			r.put("state", job.state);
			r.put("received", job.received);
			r.put("total", job.total);
			if (job.error != null) r.put("error", job.error);
			r.put("path", job.file.getAbsolutePath());
		} else if (f.exists()) {
			r.put("state", "done");
			r.put("received", f.length());
			r.put("total", f.length());
			r.put("path", f.getAbsolutePath());
		} else {
			File part = new File(f.getPath() + ".part");
			r.put("state", part.exists() ? "paused" : "none");
			// File.length returns 0 for a missing file, so "none" reports 0 received.
			r.put("received", part.length());
			r.put("total", 0);
		}
		call.resolve(r);
	}

	@PluginMethod
	public void pause(PluginCall call) {
		// Only flags the job; the download thread notices the flag on its next chunk and sets the
		// state to paused. Unknown ids are ignored.
		Job job = jobs.get(call.getString("id", ""));
		if (job != null) job.stop = true;
		call.resolve();
	}

	@PluginMethod
	public void remove(PluginCall call) {
		String id = call.getString("id", "");
		String filename = call.getString("filename", "");
		Job job = jobs.remove(id);
		if (job != null) job.stop = true;
		File f = new File(dir(), safe(filename));
		f.delete();
		new File(f.getPath() + ".part").delete();
		new File(f.getPath() + ".json").delete();
		call.resolve();
	}

	@PluginMethod
	public void list(PluginCall call) {
		JSArray arr = new JSArray();
		File[] files = dir().listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				// Partial downloads and sidecars are skipped, so only completed files are listed.
				if (name.endsWith(".part") || name.endsWith(".json")) continue;
				JSObject e = new JSObject();
				e.put("filename", name);
				e.put("path", f.getAbsolutePath());
				e.put("size", f.length());
				String title = name;
				File meta = new File(f.getPath() + ".json");
				if (meta.exists()) {
					try {
						JSONObject m = new JSONObject(new String(Files.readAllBytes(meta.toPath()), "UTF-8"));
						// A missing or unreadable sidecar leaves the filename as the title.
						title = m.optString("title", name);
					} catch (Exception ignore) {}
				}
				e.put("title", title);
				arr.put(e);
			}
		}
		JSObject r = new JSObject();
		r.put("files", arr);
		call.resolve(r);
	}

	@PluginMethod
	public void space(PluginCall call) {
		// Mémoire libre sur la partition des téléchargements
		StatFs st = new StatFs(dir().getPath());
		JSObject r = new JSObject();
		// Reports the bytes available to the app on that partition, as StatFs.getAvailableBytes
		// returns them.
		r.put("free", st.getAvailableBytes());
		call.resolve(r);
	}
}
