/*
 * Opens the screen as the launcher does and checks its title and that row i shows the ith entry of
 * the track titles array. It also checks which options menu items exist: no share item, refresh,
 * go-to-current-track and stop, and a repeat submenu of three modes.
 */
package com.evretec.churchbells.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void launcherOpensTheSoundListWithItsMenu() {
		Audio364135 activity = Host.launch(null).get();
		assertEquals(activity.getString(R.string.Audio364135_activity_title), activity.getTitle());
		String[] titles = activity.getResources().getStringArray(R.array.Audio364135_track_titles);
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], Host.row(activity, i).getText().toString());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNull(menu.findItem(R.id.share));
		assertNotNull(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.goto_current_track));
		assertNotNull(menu.findItem(R.id.stop));
		assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
	}
}
