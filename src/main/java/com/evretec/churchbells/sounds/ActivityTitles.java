/*
 * Looks up a screen's title. The index picks a class name from the string array, the package name
 * is put in front of it to form the activity component, and that activity's manifest label is
 * loaded; the application's label is the fallback.
 */
package com.evretec.churchbells.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes.
 */
final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * The screen's label from the manifest, or the app's label when the index names no screen.
	 */
	static String get(Context context, int activityIndex) {
		PackageManager pm = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// A negative index, or one past the array's end, skips the lookup; e.g. index 3 of a
		// two-name array returns the app's label.
		if (activityIndex >= 0 && activityIndex < classNames.length) {
			try {
				return String.valueOf(pm.getActivityInfo(new ComponentName(context.getPackageName(),
						context.getPackageName() + "." + classNames[activityIndex]), 0).loadLabel(pm));
			} catch (PackageManager.NameNotFoundException e) {
				// fall back to the app's label
			}
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(pm));
	}
}
