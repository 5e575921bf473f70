/*
 * Drives the Audio364135 screen and its SoundboardService through Robolectric the way a user
 * would: row taps, control buttons, menu and context items, lifecycle changes and a launch extra.
 * The helpers keep the controller, the activity and the service together. Every user action is
 * followed by Host.settle(), so the asserts see its outcome. The expected titles rely on the
 * screen's list running Great Bell, Chime, Handbell, Peal at rows 0 to 3. One test checks
 * Playlist's index moves directly, with no screen.
 */
package com.evretec.churchbells.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private ActivityController<Audio364135> controller;
	private Audio364135 activity;
	private SoundboardService service;

	/**
	 * launch must come first in each test, since click, tap and assertPlaying read the fields it
	 * sets.
	 */
	private void launch(Intent extras) {
		controller = Host.launch(extras);
		activity = controller.get();
		service = Host.service(SoundboardService.class);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.settle();
	}

	private void tap(int position) {
		Host.row(activity, position).performClick();
		Host.settle();
	}

	/**
	 * Checks both that the service plays and which item it holds, so a playing state on the wrong
	 * track still fails.
	 */
	private void assertPlaying(String title) {
		assertTrue(service.isPlaying());
		assertEquals(title, service.getCurrentItem().title);
	}

	@Test
	public void tappingARowPlaysItAndMarksIt() {
		launch(null);
		// Tapping a second row moves the mark, so only the playing row is selected.
		tap(1);
		assertPlaying("Chime");
		assertTrue(Host.row(activity, 1).isSelected());
		tap(2);
		assertPlaying("Handbell");
		assertFalse(Host.row(activity, 1).isSelected());
	}

	@Test
	public void controlsPlayPauseStopAndMove() {
		launch(null);
		// With nothing chosen yet, play starts at row 0.
		click(R.id.play);
		assertPlaying("Great Bell");
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.play);
		assertPlaying("Great Bell");
		click(R.id.next);
		assertPlaying("Chime");
		// Two steps back from Chime wrap round: Chime (1) to Great Bell (0), then to Peal (3).
		click(R.id.prev);
		click(R.id.prev);
		assertPlaying("Peal");
		click(R.id.stop);
		assertTrue(service.isStopped());
		// With another list in the service, next only moves the screen's list
		Playlist other = new Playlist.Builder(activity).build();
		service.setPlaylist(other);
		click(R.id.next);
		assertTrue(service.isStopped());
		assertTrue(Host.row(activity, 0).isSelected());
	}

	@Test
	public void withoutAListTheControlsSaySo() {
		// The screen comes from Host.start rather than launch, with no settle, so next is pressed
		// before there is a list and a toast names the error.
		activity = Host.start(null).get();
		activity.findViewById(R.id.next).performClick();
		assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatModesAreSetAndHonoured() {
		launch(null);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Menu items are passed straight to onOptionsItemSelected, and the chosen mode shows up in
		// the service.
		activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tap(3);
		// Host.play runs for the sound's length plus 100 ms, so the track completes; with
		// ONE_TRACK, Peal plays again.
		Host.play(Host.SOUND_MILLIS + 100);
		assertPlaying("Peal");
		// The repeat indicator cycles the mode. It goes from ONE_TRACK to all tracks, which wraps
		// Peal round to Great Bell, and then to OFF, after which completion leaves the service
		// stopped.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		Host.play(Host.SOUND_MILLIS + 100);
		assertPlaying("Great Bell");
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		Host.play(Host.SOUND_MILLIS + 100);
		assertTrue(service.isStopped());
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		// The mode chosen here must outlast recreate, so it is kept beyond the activity instance.
		activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		// A new screen reads the saved mode
		controller.recreate();
		activity = controller.get();
		Host.settle();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void playlistAdvancesByItsRepeatMode() {
		// Two tracks with the current index on the last one, so each call hits a boundary.
		Playlist list = new Playlist.Builder(RuntimeEnvironment.getApplication())
				.setTracks(new String[] {"a", "b"}, null, null, null).build();
		list.setCurrentIndex(1);
		// At the end of the list, a completed track does not advance under the builder's default
		// mode. A manual move wraps to 0, and moving back from 0 wraps to 1.
		assertFalse(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
		assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveToPrevious());
		assertEquals(1, list.getCurrentIndex());
		// ONE_TRACK keeps index 1 on completion and still returns true; ALL_TRACKS then wraps it
		// to 0.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void menuStopsAndHasNoCurrentTrack() {
		launch(null);
		tap(0);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Stopping from the menu clears the current item, so go-to-current-track shows a toast
		// instead of moving.
		activity.onOptionsItemSelected(menu.findItem(R.id.stop));
		Host.settle();
		assertTrue(service.isStopped());
		activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingStopsButRotatingKeepsPlaying() {
		launch(null);
		tap(0);
		// Leaving or pausing the screen stops playback. A rotation, which recreates the screen,
		// keeps it playing, and destroying the screen stops it.
		controller.userLeaving();
		Host.settle();
		assertTrue(service.isStopped());
		tap(0);
		controller.pause();
		Host.settle();
		assertTrue(service.isStopped());
		controller.resume();
		tap(0);
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		controller.recreate();
		Host.settle();
		assertTrue(service.isPlaying());
		activity = controller.get();
		controller.destroy();
		Host.settle();
		assertTrue(service.isStopped());
	}

	@Test
	public void playbackErrorShowsAndSurvivesRecreation() {
		launch(null);
		// With a media info provider that returns null for every source, playing Chime fails. The
		// title view then shows the error text with the track name, and a recreated screen keeps
		// that text.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
		tap(1);
		String message = activity.getString(R.string.error_playing_track, "Chime");
		TextView title = (TextView) activity.findViewById(R.id.track_title);
		assertEquals(message, title.getText().toString());
		controller.recreate();
		Host.settle();
		title = (TextView) controller.get().findViewById(R.id.track_title);
		assertEquals(message, title.getText().toString());
	}

	@Test
	public void contextItemsPlayPauseAndStop() {
		launch(null);
		// Each context item here acts on Handbell: items 15 and 14 lead to playing, 16 to paused
		// and 17 to stopped, as the assert after each settle shows.
		activity.onContextItemSelected(Host.item(15, 2));
		Host.settle();
		assertPlaying("Handbell");
		activity.onContextItemSelected(Host.item(16, 2));
		Host.settle();
		assertTrue(service.isPaused());
		activity.onContextItemSelected(Host.item(14, 2));
		Host.settle();
		assertPlaying("Handbell");
		activity.onContextItemSelected(Host.item(17, 2));
		Host.settle();
		assertTrue(service.isStopped());
	}

	@Test
	public void autoPlayTrackPlaysOnce() {
		// The AutoPlayTrack extra starts row 2 at launch. After a manual stop, a refresh must not
		// start it again, so the extra acts only once.
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		assertPlaying("Handbell");
		service.stop();
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
		Host.settle();
		assertTrue(service.isStopped());
	}
}
