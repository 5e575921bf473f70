/*
 * Stand-in, written from its callers only: the support library's menu item helper under its
 * shrunk name, which no served package holds. It hands on to the platform MenuItem, whose action
 * view (the refresh item's progress, from the menu resource) shows while the item is expanded.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

	private g() {
	}

	/** Collapses the item's action view. */
	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}

	/** Expands the item's action view. */
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}
}
