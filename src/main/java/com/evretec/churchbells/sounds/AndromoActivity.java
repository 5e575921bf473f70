/*
 * Gives every screen the same start-up. onCreate lets the subclass set its content view, then
 * either hides the action bar, or shows its up arrow and passes the theme's primary and
 * primary-text colors to onToolbarSwatchReady. Subclasses answer the abstract questions about
 * their parent screens, type and title. ParentHelper walks the parent class names to decide
 * whether up navigation has a target.
 */
package com.evretec.churchbells.sounds;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the subclass's content view, runs the action bar as the
 * toolbar and tells whether a parent screen can be reached from it.
 */
public abstract class AndromoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass looks its views up right after this returns
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The up arrow shows only when the subclass says a parent can be reached.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				TypedArray colors = obtainStyledAttributes(new int[] {
						android.R.attr.colorPrimary, android.R.attr.textColorPrimary });
				// Each color falls back to -1 when the theme does not define the attribute; the
				// array is recycled afterwards because TypedArray instances are pooled.
				onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
				colors.recycle();
			} else {
				actionBar.hide();
			}
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Ends the subclass's onCreateOptionsMenu once it has inflated its items; a search item is not
	 * offered by this app's screens.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when a banner may be loaded later than the screen; no ad network is linked.
	 */
	public void onDelayedAdLoad() {
	}

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract void setContentView();

	protected abstract void onToolbarSwatchReady(int color, int titleColor);

	/**
	 * Finds whether a screen listed before this one in its parent class names is part of the app,
	 * so that up navigation has somewhere to go.
	 */
	public static class ParentHelper {

		public boolean isReachable(Activity activity, String theme) {
			if (!(activity instanceof AndromoActivity))
				return false;
			String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
			String prefix = activity.getPackageName() + ".";
			for (String name : classNames) {
				// Meeting this screen's own class ends the search with false, so only names listed
				// before it count; e.g. with names {"Home", "Bells"}, screen Bells tries Home
				// first, while screen Home stops at once.
				if ((prefix + name).equals(activity.getClass().getName()))
					return false;
				try {
					// The first listed name whose class loads is taken as the parent; names that
					// fail to load are skipped.
					Class.forName(prefix + name);
					return true;
				} catch (ClassNotFoundException e) {
					// not part of this app
				}
			}
			// Reached when no name loaded or the list is empty.
			return false;
		}
	}
}
