/*
 * Checks how Audio364135_PlaylistManager loads, expands, saves and cancels the screen's sound
 * list. It watches the manager's broadcasts, the recycler's row count and the JSON file in the
 * app's files directory. writeList seeds that file before a launch, either with a one-item list of
 * a given age or with raw text. One row after launch means the file was taken; four rows mean the
 * list was rebuilt. Stopping the activity writes the file, so tests that reuse the file order
 * their writes and stops with care.
 */
package com.evretec.churchbells.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Shared prefix of the manager's broadcast and action names; STATUS is the extra that carries
	 * the reason.
	 */
	private static final String PREFIX = "com.evretec.churchbells.sounds.Audio364135.PlaylistManager.";
	private static final String STATUS = "com.evretec.churchbells.sounds.PlaylistManager.extra.STATUS";
	private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(),
			"Audio364135_playlist.json");

	/**
	 * With null text, the timestamp is now minus age, so age sets how old the file seems; any
	 * other text is written exactly as given.
	 */
	private void writeList(long age, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			out.write(text != null ? text : "{\"timestamp\":" + (System.currentTimeMillis() - age)
					+ ",\"id\":\"Audio364135/playlist_0\",\"items\":[{\"uri\":\"x.wav\",\"title\":\"Saved bell\"}]}");
		}
	}

	private static int rows(Audio364135 activity) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	private static MenuItem refresh(Audio364135 activity) {
		return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
	}

	@Test
	public void firstStartExpandsAndSavesTheList() throws Exception {
		List<Intent> heard = Host.listen(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");
		Audio364135 activity = Host.launch(null).get();
		// With no file, the first broadcast reports NOT_FOUND. The list is then expanded to four
		// rows, written back and marked SAVED.
		assertEquals("NOT_FOUND", heard.get(0).getStringExtra(STATUS));
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", heard.get(1).getAction());
		assertEquals(4, rows(activity));
		assertFalse(refresh(activity).isActionViewExpanded());
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(4, saved.getJSONArray("items").length());
		assertEquals(PlaylistStatus.SAVED, Audio364135_PlaylistManager.readStatus(activity));
	}

	@Test
	public void loadTakesAFreshFileAndExpandsOtherwise() throws Exception {
		// Each case holds age in ms, file text, expected rows and expected status. A fresh file
		// gives one row and no broadcast. A file 172800000 ms (48 hours) old is STALE and rebuilt.
		// Unparsable text is ERROR_LOADING and rebuilt.
		String[][] cases = {{"0", null, "1", null}, {"172800000", null, "4", "STALE"},
				{"0", "not a list", "4", "ERROR_LOADING"}};
		for (String[] c : cases) {
			writeList(Long.parseLong(c[0]), c[1]);
			List<Intent> heard = Host.listen(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			ActivityController<Audio364135> controller = Host.launch(null);
			assertEquals(Integer.parseInt(c[2]), rows(controller.get()));
			assertEquals(c[3], heard.isEmpty() ? null : heard.get(0).getStringExtra(STATUS));
			// Each screen is stopped, which saves its list, before the next case writes its own
			// file, so the next launch reads that case's text.
			controller.pause().stop().destroy();
			Host.settle();
		}
	}

	@Test
	public void refreshRebuildsTheList() throws Exception {
		writeList(0, null);
		Audio364135 activity = Host.launch(null).get();
		assertEquals(1, rows(activity));
		activity.onOptionsItemSelected(refresh(activity));
		// The refresh item's action view stays expanded while the rebuild runs and collapses once
		// the four rows are there.
		assertTrue(refresh(activity).isActionViewExpanded());
		Host.settle();
		assertEquals(4, rows(activity));
		assertFalse(refresh(activity).isActionViewExpanded());
	}

	@Test
	public void stopSavesAndRestartReloads() throws Exception {
		ActivityController<Audio364135> controller = Host.launch(null);
		// Deleting the file after launch shows that the stop itself writes it. The file written
		// afterwards is what restart reloads, giving one row.
		assertTrue(file.delete());
		controller.pause().stop();
		Host.settle();
		assertTrue(file.exists());
		writeList(0, null);
		controller.restart();
		Host.settle();
		assertEquals(1, rows(controller.get()));
	}

	@Test
	public void savingIntoAnUnwritableFileReportsTheError() throws Exception {
		ActivityController<Audio364135> controller = Host.launch(null);
		// A directory in the file's place makes the save fail with ERROR_SAVING.
		assertTrue(file.delete() && file.mkdir());
		List<Intent> heard = Host.listen(PREFIX + "broadcast.ERROR");
		controller.pause().stop();
		Host.settle();
		assertEquals("ERROR_SAVING", heard.get(0).getStringExtra(STATUS));
	}

	@Test
	public void cancelStopsLoadingAndExpanding() {
		List<Intent> heard = Host.listen(PREFIX + "broadcast.ERROR");
		Audio364135_PlaylistManager manager =
				Robolectric.buildService(Audio364135_PlaylistManager.class).create().get();
		// CANCEL goes through onStartCommand before the later intents are handled, so both the
		// load and the expand report cancellation. The expand needs a current playlist set first.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(Audio364135_PlaylistManager.createLoadIntent(manager, file.getName()));
		Audio364135_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(manager).build());
		manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
		// Runs the pending main-looper tasks so the broadcasts have reached the listener before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(STATUS));
		assertEquals("CANCELLED_EXPANDING", heard.get(1).getStringExtra(STATUS));
	}

	@Test
	public void aFailedExpandHidesTheRefreshProgress() {
		Audio364135 activity = Host.launch(null).get();
		activity.onOptionsItemSelected(refresh(activity));
		// Clearing the current playlist while the refresh is pending makes the expand fail; the
		// progress view must still be hidden.
		Audio364135_PlaylistManager.setCurrentPlaylist(null);
		Host.settle();
		assertFalse(refresh(activity).isActionViewExpanded());
	}
}
