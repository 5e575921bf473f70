/*
 * Each test writes a playlist of seven url items to the screen's playlist file, launches the
 * screen through Host, and records every cache and download broadcast as one pipe-separated line
 * in events. Menu choices go through onContextItemSelected with a group and a list position.
 * Host.await then runs the services, background threads and main looper until an expected event or
 * state appears. A local HTTP server supplies the sounds: fixed 40000-byte bodies, a slow trickle
 * held back by the release latch, an HTML page, a 404, and a port with no listener.
 */
package com.evretec.churchbells.sounds;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evretec.churchbells.sounds.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache as the screen drives it, downloading from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * The prefix that every action and extra name starts with, as in X + "extra.FROM_URI".
	 */
	private static final String X = "com.evretec.churchbells.sounds.";
	/**
	 * Playlist positions 0 to 5; url(6) is the refused URL. The /slow context serves slow1 and
	 * slow2, page.html comes as text/html, and gone.wav comes with status 404.
	 */
	private static final String[] NAMES = {"a.wav", "b.wav", "slow1.wav", "slow2.wav", "page.html", "gone.wav"};
	/**
	 * The receiver adds to this list on the main looper and the test thread reads it, so has and
	 * statuses hold its lock while they loop.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Holds the /slow responses back until it is counted down; tearDown counts it down so that no
	 * handler thread is left trickling.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * The socket is closed at the end of the try block in setUp, so this port is left with no
	 * listener and connections to it are refused.
	 */
	private String refused;
	private ActivityController<Audio364135> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The pooled executor lets a held /slow response run beside the quick ones instead of
		// blocking them.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
			// gone paths still send a full 40000-byte body, so the cache has to reject them on the
			// status code alone.
			ex.sendResponseHeaders(path.contains("gone") ? 404 : 200, 40000);
			ex.getResponseBody().write(new byte[40000]);
			ex.close();
		});
		// trickles until released, then sends the rest
		server.createContext("/slow", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/wav");
			ex.sendResponseHeaders(200, 40000);
			try (OutputStream out = ex.getResponseBody()) {
				int sent = 0;
				// Sends 8 bytes every 20 ms until release is counted down or 20000 bytes have
				// gone, which takes 2500 writes, about 50 seconds. That is longer than
				// Host.await's 15 seconds, so an unreleased download stays in DOWNLOADING for the
				// whole test.
				while (!release.await(20, TimeUnit.MILLISECONDS) && sent < 20000) {
					out.write(new byte[8]);
					out.flush();
					sent += 8;
				}
				out.write(new byte[40000 - sent]);
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			refused = "http://127.0.0.1:" + socket.getLocalPort() + "/r.wav";
		}
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private String url(int i) {
		// Indexes 0 to 5 give a served file and 6 gives the refused URL; for example, url(4) is
		// the page.html URL.
		return i < NAMES.length ? "http://127.0.0.1:" + server.getAddress().getPort() + "/" + NAMES[i] : refused;
	}

	private void launch() throws Exception {
		JSONArray items = new JSONArray();
		// The loop runs to NAMES.length inclusive, so the playlist holds seven items and position
		// 6 is the refused URL.
		for (int i = 0; i <= NAMES.length; i++)
			items.put(new JSONObject().put("uri", url(i)).put("title", "Bell " + i).put("type", "url"));
		JSONObject list = new JSONObject().put("timestamp", System.currentTimeMillis())
				.put("id", "Audio364135/playlist_0").put("name", "Bells").put("items", items);
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file of this name.
		try (OutputStream out = app.openFileOutput("Audio364135_playlist.json", 0)) {
			out.write(list.toString().getBytes("UTF-8"));
		}
		controller = Host.launch(null);
		// Host keeps one instance per service class, so this is the same service object the screen
		// bound during launch.
		cache = Host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
		// The receiver is registered only after launch, so broadcasts sent while the screen was
		// opening are not in events.
		for (String name : asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"))
			filter.addAction(X + "AudioCache.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the last dot-separated part of the action, so
				// ...AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED.
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				if (action.equals("PROGRESS")) {
					// Reads the download notification as it stands when the PROGRESS broadcast
					// arrives, so the event holds the progress shown, for example
					// PROGRESS|40000/40000|...
					Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(R.id.audio_download_notification);
					action += "|" + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
				}
				// FILE, FROM_URI and FILENAME are run together into one field, and absent extras
				// are empty strings. A status change reads STATUS_CHANGE|QUEUED|<url>|, which
				// statuses splits back apart.
				events.add(action + "|" + extra(intent, "STATUS") + "|" + extra(intent, "FILE") + extra(intent, "FROM_URI")
						+ extra(intent, "FILENAME") + "|" + extra(intent, "ERROR_MESSAGE"));
			}
		}, filter);
	}

	private static String extra(Intent intent, String name) {
		String value = intent.getStringExtra(X + "extra." + name);
		return value == null ? "" : value;
	}

	/**
	 * Matches part anywhere in the event text, so has("ERROR", "HTTP 404") matches on the error
	 * message field.
	 */
	private boolean has(String action, String part) {
		synchronized (events) {
			for (String event : events)
				if (event.startsWith(action + "|") && event.contains(part))
					return true;
		}
		return false;
	}

	/**
	 * The statuses one URL went through, oldest first, taken from the STATUS_CHANGE events whose
	 * third field is exactly that URL.
	 */
	private List<String> statuses(String url) {
		List<String> statuses = new ArrayList<>();
		synchronized (events) {
			for (String event : events)
				if (event.startsWith("STATUS_CHANGE|") && event.split("\\|")[2].equals(url))
					statuses.add(event.split("\\|")[1]);
		}
		return statuses;
	}

	/**
	 * The list position goes in as the item id, and Host.item builds a bare item that has only the
	 * group and the id.
	 */
	private void menu(int group, int position) {
		controller.get().onContextItemSelected(Host.item(group, position));
	}

	/**
	 * Starts the cache service directly, with the key in FROM_URI; Host delivers the intent to
	 * onStartCommand on its next pass.
	 */
	private void start(String action, String uri) {
		app.startService(new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(X + "extra.FROM_URI", uri));
	}

	@Test
	public void group11AndDownloadIntentPlayFromTheCachedFile() throws Exception {
		launch();
		menu(11, 0);
		AudioService audio = Host.service(AudioService.class);
		Host.await(() -> audio.isPlaying());
		// Only the first three statuses are checked; later changes are allowed.
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url(0)).subList(0, 3));
		// The notification reached 40000 of 40000, the body length the server sends.
		assertTrue(has("PROGRESS", "|40000/40000|"));
		assertEquals(40000, new File(cache.getItemPath(url(0))).length());
		assertEquals(url(0), audio.getCurrentItem().uri);
		// Not streaming shows that the player opened the cached file rather than the URL.
		assertFalse(audio.isStreaming());
		// the DOWNLOAD intent the screen sends while the cache service is unbound
		PendingIntent play = PendingIntent.getService(app, 1, new Intent(audio.getPlayAction(), null, app,
				AudioService.class).putExtra(X + "extra.TRACK_INDEX", 1), PendingIntent.FLAG_IMMUTABLE);
		// With AUTOPLAY set, the service has to send AUTOPLAY_INTENT (the play intent for track 1)
		// once url(1) is cached, and the await below waits for that.
		app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(X + "extra.FROM_URI", url(1)).putExtra(X + "extra.AUTOPLAY", true)
				.putExtra(X + "extra.AUTOPLAY_INTENT", play));
		Host.await(() -> url(1).equals(audio.getCurrentItem().uri) && audio.isPlaying());
		assertTrue(cache.isDownloaded(url(1)));
		assertFalse(audio.isStreaming());
	}

	@Test
	public void group12CachesWithoutPlayingThenAnswersAlreadyInCache() throws Exception {
		launch();
		menu(12, 0);
		Host.await(() -> has("DOWNLOADED", url(0)));
		assertTrue(new File(cache.getItemPath(url(0))).exists());
		// A second group 12 request on the same position finds the file and answers
		// ALREADY_IN_CACHE instead of downloading again.
		menu(12, 0);
		Host.await(() -> has("ALREADY_IN_CACHE", url(0)));
		assertEquals(Status.READY, cache.getItem(url(0)).status);
		// nothing is downloading, so the download notification is gone
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void group13CancelsQueuedAndRunningDownloads() throws Exception {
		launch();
		// Position 2 is slow1, which stays in DOWNLOADING until release is counted down, so the
		// downloads queued after it have to wait.
		menu(12, 2);
		Host.await(() -> statuses(url(2)).contains("DOWNLOADING"));
		menu(12, 0);
		menu(12, 3);
		// Group 13 cancels url(0) while it is still queued and url(2) while it is running.
		menu(13, 0);
		menu(13, 2);
		Host.await(() -> statuses(url(3)).contains("DOWNLOADING"));
		// url(0) went straight from QUEUED to CANCELLED, so it never started while slow1 held the
		// queue; url(3) started only after url(2) was cancelled.
		assertEquals(asList("QUEUED", "CANCELLED"), statuses(url(0)));
		assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url(2)));
		// one download is still counted
		assertFalse(shadowOf(cache).isForegroundStopped());
		// Cancelling slow2, the last running download, leaves nothing counted, so the foreground
		// notification is dropped.
		menu(13, 3);
		Host.await(() -> shadowOf(cache).isForegroundStopped());
		for (int i : new int[] {0, 2, 3}) {
			String path = cache.getItemPath(url(i));
			// Neither the cache file nor its .part file may remain for any of the three URLs.
			assertFalse(new File(path).exists() || new File(path + ".part").exists());
		}
	}

	@Test
	public void group19DeletesTheCachedFile() throws Exception {
		launch();
		menu(12, 0);
		Host.await(() -> has("DOWNLOADED", url(0)));
		String path = cache.getItemPath(url(0));
		// Group 19 deletes the cached copy, and DELETED is awaited before the disk and the flag
		// are checked.
		menu(19, 0);
		Host.await(() -> has("DELETED", url(0)));
		assertFalse(new File(path).exists());
		assertFalse(cache.isDownloaded(url(0)));
	}

	@Test
	public void group18ResetsTheSavedPosition() throws Exception {
		launch();
		// The position is saved directly on the service, and group 18 resets it before
		// onContextItemSelected returns, so no await is needed.
		cache.savePosition(url(0), 500);
		menu(18, 0);
		assertEquals(0, cache.getItem(url(0)).position);
	}

	@Test
	public void bindingMergesOwnCacheOnceAndSaveAndLoadIntentsWork() throws Exception {
		// 9 is the entry limit, as the map test shows with a limit of 2, and null means there is
		// no deletion listener.
		AudioCacheMap own = new AudioCacheMap(9, null);
		own.setDownloaded("k1", true);
		// Written under the screen's own file name before launch, so binding finds it and merges
		// it in.
		AudioCacheSaver.writeCache(app, "Audio364135_cache.dat", own);
		launch();
		// After binding, the service uses the shared audio_cache.dat, and its map is the one
		// registered statically under that name.
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
		assertTrue(cache.isDownloaded("k1"));
		// The screen's own file is deleted once it has been merged.
		assertFalse(app.getFileStreamPath("Audio364135_cache.dat").exists());
		start("SAVE_CACHE", null);
		Host.await(() -> has("SAVED", "audio_cache.dat"));
		assertTrue(AudioCacheLoader.readCache(app, "audio_cache.dat").isDownloaded("k1"));
		AudioCacheMap saved = new AudioCacheMap(9, null);
		saved.setStatus("k2", Status.READY);
		AudioCacheSaver.writeCache(app, "audio_cache.dat", saved);
		// The file now holds only k2, yet k1 stays, because loading merges into the open map
		// instead of replacing it.
		start("LOAD_CACHE", null);
		Host.await(() -> has("LOADED", "audio_cache.dat"));
		assertTrue(cache.containsItem("k2") && cache.isDownloaded("k1"));
		// with no cache open, a load intent opens the file it names
		cache.unloadCache("audio_cache.dat");
		// Here FILENAME, not FROM_URI, names the file to open.
		app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(X + "extra.FILENAME", "audio_cache.dat"));
		Host.await(() -> "audio_cache.dat".equals(cache.currentFilename));
		assertTrue(cache.containsItem("k2"));
		// the screen's own file is merged only once
		own.setStatus("k3", Status.READY);
		AudioCacheSaver.writeCache(app, "Audio364135_cache.dat", own);
		// Stopping and starting the screen binds it again; k3, added to the screen's own file
		// after the first merge, must not show up.
		controller.stop().start();
		Host.settle();
		assertFalse(cache.containsItem("k3"));
	}

	@Test
	public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
		launch();
		// other.dat is open when slow1 starts, so this download belongs to that file.
		cache.switchCache("other.dat", false);
		menu(12, 2);
		Host.await(() -> statuses(url(2)).contains("DOWNLOADING"));
		// the screen comes back and reopens the shared file
		controller.stop().start();
		Host.settle();
		// The screen's return switched the service back to audio_cache.dat while slow1 was still
		// downloading.
		assertEquals("audio_cache.dat", cache.currentFilename);
		release.countDown();
		Host.await(() -> has("DOWNLOADED", url(2)));
		// The finished download is recorded in other.dat on disk, not in the map that is now open.
		assertFalse(cache.containsItem(url(2)));
		assertTrue(AudioCacheLoader.readCache(app, "other.dat").isDownloaded(url(2)));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void failedDownloadsAndDeletesReportErrors() throws Exception {
		launch();
		// Positions 4, 5 and 6: the HTML page, the 404, and the refused port.
		for (int i = 4; i <= 6; i++)
			menu(12, i);
		// The foreground stops only once all three have failed, so every error has been broadcast
		// by then.
		Host.await(() -> shadowOf(cache).isForegroundStopped());
		for (int i = 4; i <= 6; i++) {
			assertEquals(Status.ERROR, cache.getItem(url(i)).status);
			assertFalse(new File(cache.getItemPath(url(i))).exists());
		}
		// Each failure carries its own message: the content type, the status code, or the socket
		// error.
		assertTrue(has("ERROR", "text/html"));
		assertTrue(has("ERROR", "HTTP 404"));
		assertTrue(has("ERROR", "Connection refused"));
		// a folder that is not empty cannot be deleted as a file
		File folder = new File(cache.getCacheDirectory(), "busy");
		assertTrue(new File(folder, "x").mkdirs());
		// The entry points to a folder that has a child, which File.delete cannot remove; the flag
		// then marks the entry as downloaded.
		cache.cacheMap.setPath("k", folder.getPath());
		cache.setItemFlag("k", true);
		start("DELETE", "k");
		Host.await(() -> has("ERROR", "Unable to delete"));
		// A failed delete keeps the item marked as downloaded.
		assertTrue(cache.isDownloaded("k"));
	}

	@Test
	public void mapMergesDropsTheOldestAndTellsChanges() throws Exception {
		List<String> told = new ArrayList<>();
		// Limit 2, with a listener that records each deletion as "deleted key success".
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> told.add("deleted " + key + " " + success));
		map.statusListener = (key, status) -> told.add(key + " " + status);
		File file = new File(map.generatePath("http://h/x.wav?q=1"));
		assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
		map.setPath("k1", file.getPath());
		map.setDownloaded("k1", true);
		// With x.wav taken, the same name gets _1 before its extension.
		assertEquals(new File(file.getParent(), "x_1.wav").getPath(), map.generatePath("http://h/x.wav"));
		map.setStatus("k2", Status.QUEUED);
		// Setting the same status again tells the listener nothing; told holds only one "k2
		// QUEUED".
		map.setStatus("k2", Status.QUEUED);
		AudioCacheMap other = new AudioCacheMap(9, null);
		other.setStatus("k2", Status.DOWNLOADED);
		other.setStatus("k3", Status.READY);
		// Merging brings in k2 as DOWNLOADED and k3. With room for only 2 entries, the oldest, k1,
		// is dropped and its file deleted, which is heard as "deleted k1 true". Statuses taken
		// over by the merge are not told.
		map.merge(other);
		assertEquals(Status.DOWNLOADED, map.getStatus("k2"));
		assertFalse(map.contains("k1") || file.exists());
		map.setStatus("k4", Status.READY);
		// Adding k4 drops k2, now the oldest entry. k2 had no path, and no deletion is told for
		// it.
		assertFalse(map.contains("k2"));
		assertEquals(asList("k2 QUEUED", "deleted k1 true", "k4 READY"), told);
		// The shared EMPTY map ignores writes.
		AudioCacheMap.EMPTY.setStatus("k", Status.READY);
		assertFalse(AudioCacheMap.EMPTY.contains("k"));
	}
}
