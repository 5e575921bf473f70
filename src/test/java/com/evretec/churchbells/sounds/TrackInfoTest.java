/*
 * Opens Sound details (context group 6) for four seeded sounds and checks the dialog's sections: a
 * tagged asset, a plain web file, a live stream and an asset the app lacks. setUp starts a local
 * HTTP server for the stream's status page and writes a playlist pointing at it before the launch.
 * Tests change the server's reply through code and page, and gate can hold the reply back to test
 * cancellation. details relies on dialog 3 being the progress dialog and dialog 2 the details
 * dialog.
 */
package com.evretec.churchbells.sounds;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** Sound details from the list's context menu (group 6), as the user opens them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private HttpServer server;
	/**
	 * Volatile because the handler reads these on the server's thread while tests change them.
	 */
	private volatile int code = 200;
	private volatile String page = "<html><body>5,1,12,100,4,128,Evening, Peal</body></html>";
	/**
	 * A latch of zero lets replies through at once; a test swaps in a latch of one to hold a reply
	 * back.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private ActivityController<Audio364135> controller;

	@Before
	public void setUp() throws Exception {
		// The stream server's status page, on the loopback address
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The live stream's status comes from /7.html under its address, and every request waits
		// on gate first.
		server.createContext("/7.html", exchange -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		JSONArray items = new JSONArray()
				.put(item("great_bell.wav", "Great Bell", "asset").put("description", "Rung at noon"))
				.put(item(base + "web.wav", "Web bell", "url"))
				.put(item(base, "Radio", "live_stream")
						.put("description", "Bells\n".repeat(200)))
				.put(item("missing.wav", "Lost", "asset"));
		String json = new JSONObject().put("timestamp", System.currentTimeMillis())
				.put("id", "Audio364135/playlist_0").put("items", items).toString();
		try (OutputStream out = RuntimeEnvironment.getApplication()
				.openFileOutput("Audio364135_playlist.json", 0)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		controller = Host.launch(null);
	}

	@After
	public void tearDown() {
		// Releases any handler still held, so stopping the server does not wait on it.
		gate.countDown();
		server.stop(0);
	}

	private static JSONObject item(String uri, String title, String type) throws Exception {
		return new JSONObject().put("uri", uri).put("title", title).put("type", type);
	}

	/**
	 * Picks Sound details for the row and waits for the progress dialog to go; returns the details
	 * dialog, or null when none is shown. Robolectric's removeDialog only forgets a dialog where a
	 * device also closes it, so a removed dialog counts as closed.
	 */
	private Dialog details(int position) {
		Audio364135 activity = controller.get();
		activity.onContextItemSelected(new RoboMenu().add(6, position, 0, "x"));
		// Waits until the progress dialog is gone, whether or not the lookup produced details.
		Host.await(() -> shadowOf(activity).getDialogById(3) == null);
		return shadowOf(activity).getDialogById(2);
	}

	/** The text of a shown section, or null when it is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetSoundShowsSongTitleAndBitrateFromTags() throws Exception {
		long offset;
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("great_bell.wav")) {
			offset = afd.getStartOffset();
		}
		// Asset descriptors map to "asset@" plus their start offset, so metadata added under
		// great_bell.wav's offset is found when the app reads that asset.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		DataSource source = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Noon Toll");
		// 1411200 is shown as 1411 kbps, the value divided by 1000 with the fraction dropped.
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_BITRATE, "1411200");
		Dialog dialog = details(0);
		// The list title comes first, then a blank line and the tag title.
		assertEquals("Great Bell\n\nNoon Toll", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 1411 kbps"));
		assertEquals("Rung at noon", text(dialog, R.id.description_text));
	}

	@Test
	public void urlSoundWithoutTagsShowsTitleOnly() {
		Dialog dialog = details(1);
		assertEquals("Web bell", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertNull(text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.artist_text));
	}

	@Test
	public void liveStreamShowsServerStatusAndSurvivesRotation() {
		Dialog dialog = details(2);
		// The page's comma list gives 5 listeners, 12 peak, 100 maximum and 128 kbps. What follows
		// the sixth comma, "Evening, Peal", becomes the song title with its own comma kept.
		String status = "Online\nListeners: 5 of 100\nPeak listeners: 12\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbps";
		assertEquals("Radio\n\nEvening, Peal", text(dialog, R.id.title_text));
		assertEquals(status, text(dialog, R.id.shoutcast_text));
		ScrollView scroll = dialog.findViewById(R.id.scrollview);
		scroll.scrollTo(0, 40);
		assertEquals(40, scroll.getScrollY());

		// After recreate, the dialog must come back with the same text and the same scroll
		// position.
		controller.recreate();
		Host.settle();
		// A device shows the saved dialog again; Robolectric's showDialog saves none
		Audio364135 activity = controller.get();
		activity.showDialog(2);
		Host.settle();
		Dialog again = shadowOf(activity).getDialogById(2);
		assertTrue(again != dialog && again.isShowing());
		assertEquals("Radio\n\nEvening, Peal", text(again, R.id.title_text));
		assertEquals(status, text(again, R.id.shoutcast_text));
		assertEquals(40, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
	}

	@Test
	public void failedOrCancelledLookupOnlyClosesProgress() {
		// A 404 page and an asset the app lacks both end with no details dialog.
		code = 404;
		page = "<html><body>Not found</body></html>";
		for (int position : new int[] {2, 3})
			assertNull(details(position));
		// A page that comes after the user cancelled shows nothing
		code = 200;
		page = "0,0,0,10,0,64,Late";
		// The reply is held until the progress dialog has been cancelled; once released, it must
		// not open the details dialog.
		gate = new CountDownLatch(1);
		Audio364135 activity = controller.get();
		activity.onContextItemSelected(new RoboMenu().add(6, 2, 0, "x"));
		shadowOf(activity).getDialogById(3).cancel();
		Host.settle();
		assertNull(shadowOf(activity).getDialogById(3));
		gate.countDown();
		Host.settle();
		assertNull(shadowOf(activity).getDialogById(2));
	}
}
