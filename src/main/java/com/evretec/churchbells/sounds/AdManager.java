/*
 * Stand-in: no ad network is linked to this app, so no banner is ever loaded or shown.
 */
package com.evretec.churchbells.sounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad hooks whose only effect is hiding the banner's layout.
 */
final class AdManager {

	private AdManager() {
	}

	/** Leaves the banner's place empty and takes no room. */
	static void loadBanner(Activity activity, LinearLayout layout) {
		// A null layout is ignored.
		if (layout != null)
			layout.setVisibility(View.GONE);
	}

	/**
	 * Has no effect, since no banner is ever held to reload.
	 */
	static void refresh() {
	}
}
