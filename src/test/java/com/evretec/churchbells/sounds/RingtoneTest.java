/*
 * Sets sounds as the default ringtone, notification or alarm sound through the list's context
 * menu. It checks the outcome in RingtoneManager, in the Media provider and in the copied files on
 * external storage. setUp installs Media under the "media" authority, grants storage and
 * write-settings permission, and listens for SetRingtoneService's RINGTONE_SET and ERROR
 * broadcasts. Tests then withdraw permissions to walk the write-settings screen, the storage
 * request and its rationale, and the checks that end in toasts. In pick, context menu groups 1, 2
 * and 3 give ringtone, notification and alarm.
 */
package com.evretec.churchbells.sounds;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.*;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/** The device's media store: keeps each inserted row. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so setUp clears it before each test.
		 */
		static final List<ContentValues> rows = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues v) {
			rows.add(v);
			// The id is the row count after adding, so the first insert returns .../1, and getType
			// finds that row at index id - 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public String getType(Uri uri) {
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type");
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> heard;
	private Audio364135 screen;

	private List<String> broadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent intent : heard)
			names.add(intent.getAction().replaceAll(".*\\.", ""));
		return names;
	}

	@Before
	public void setUp() {
		Media.rows.clear();
		Robolectric.setupContentProvider(Media.class, "media");
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		canWrite(true);
		// On a device the shared folders lie in the external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		String name = SetRingtoneService.class.getName();
		heard = Host.listen(name + ".RINGTONE_SET", name + ".ERROR");
	}

	/** Long-presses the row and picks the menu entry of the group, as the user does. */
	private void pick(int position, int group) {
		// The screen is launched once and reused until a test sets it back to null.
		if (screen == null)
			screen = Host.launch(null).get();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, position);
		MenuItem item = null;
		// The last item with the group id wins; if none matches, item stays null.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				item = menu.getItem(i);
		screen.onContextItemSelected(item);
		Host.settle();
	}

	/** The user's answer on the system's write-settings screen. */
	private void canWrite(boolean allowed) {
		// MODE_ERRORED stands for a refused answer on the write-settings screen, MODE_ALLOWED for
		// a granted one.
		shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? MODE_ALLOWED : MODE_ERRORED);
	}

	private Uri set(int type) {
		return getActualDefaultRingtoneUri(app, type);
	}

	private void toast(int id, Object... args) {
		assertEquals(app.getString(id, args), ShadowToast.getTextOfLatestToast());
	}

	private AlertDialog dialog(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Host.settle();
	}

	@Test
	public void eachTypeBecomesTheDefaultForItsKind() throws Exception {
		int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
		String[] dirs = {"Ringtones", "Notifications", "Alarms"};
		String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
		for (int n = 0; n < 3; n++) {
			pick(n, n + 1);
			// Row n becomes the default through the nth media row, at .../media/(n + 1). Its file
			// is a byte-for-byte copy of the asset of the same name, in the folder for its kind,
			// and only its own kind's flag is true.
			assertEquals(Uri.parse("content://media/external/audio/media/" + (n + 1)), set(types[n]));
			ContentValues row = Media.rows.get(n);
			File file = new File(row.getAsString("_data"));
			assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[n]), file.getParentFile());
			assertArrayEquals(app.getAssets().open(file.getName()).readAllBytes(), Files.readAllBytes(file.toPath()));
			for (int f = 0; f < 3; f++)
				assertEquals(f == n, row.getAsBoolean(flags[f]));
		}
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts());
	}

	@Test
	public void writeSettingsScreenThenContinues() {
		canWrite(false);
		pick(0, 2);
		// The positive button opens the system's write-settings screen with request code 50. Once
		// writing is allowed, the returned result, even with code 0, completes the notification.
		press(dialog(R.string.write_settings_permission_request), AlertDialog.BUTTON_POSITIVE);
		var request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals(50, request.requestCode);
		canWrite(true);
		shadowOf(screen).receiveResult(request.intent, 0, null);
		Host.settle();
		assertNotNull(set(TYPE_NOTIFICATION));
	}

	@Test
	public void cancelBackOrRefusalClearsThePendingRequest() {
		for (int way = 0; way < 3; way++) {
			canWrite(false);
			pick(0, 2);
			var dialog = dialog(R.string.write_settings_permission_request);
			// The three ways are the negative button, cancelling the dialog, and a refused trip to
			// the settings screen. After each one, a late result 50 with writing now allowed must
			// set nothing, which shows the request was dropped.
			if (way == 0)
				press(dialog, AlertDialog.BUTTON_NEGATIVE);
			else if (way == 1)
				dialog.cancel();
			else {
				press(dialog, AlertDialog.BUTTON_POSITIVE);
				screen.onActivityResult(50, 0, null);
			}
			Host.settle();
			canWrite(true);
			screen.onActivityResult(50, 0, null);
			Host.settle();
		}
		assertNull(set(TYPE_NOTIFICATION));
	}

	@Test
	public void storagePermissionIsAskedForAndItsAnswerObeyed() {
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		for (int granted = 0; granted < 2; granted++) {
			screen = null; // a fresh screen: the system takes one request at a time
			pick(0, 3);
			var request = shadowOf(screen).getLastRequestedPermission();
			// Storage is requested with code 3. A granted answer sets the alarm sound; a denied
			// one leaves it unset.
			assertEquals(3, request.requestCode);
			assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{
					granted == 1 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
			Host.settle();
			assertEquals(granted == 1, set(TYPE_ALARM) != null);
		}
	}

	@Test
	public void rationaleDialogComesBeforeTheStorageRequest() {
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager())
				.setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		pick(0, 3);
		// When a rationale is due, nothing is requested until the user accepts the explanation
		// dialog.
		assertNull(shadowOf(screen).getLastRequestedPermission());
		press(dialog(R.string.file_save_permission_request), AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
	}

	@Test
	public void checksShowToastsAndAFailedCopyBroadcastsError() throws Exception {
		// A two-item list: a live stream at row 0 and, at row 1, an asset the app does not have.
		try (FileOutputStream out = app.openFileOutput("Audio364135_playlist.json", 0)) {
			out.write(("{'timestamp':" + System.currentTimeMillis() + ",'id':'Audio364135/playlist_0','items':["
					+ "{'uri':'http://127.0.0.1/radio','title':'Radio','type':'live_stream'},"
					+ "{'uri':'missing.wav','title':'Gone'}]}").replace('\'', '"').getBytes());
		}
		pick(0, 3);
		// A live stream cannot be set, and the toast names the kind of sound asked for.
		toast(R.string.unable_to_set_live_stream, "alarm sound");
		// An item for which no sound can be found gives the error toast.
		screen.onContextItemSelected(Host.item(3, 7));
		toast(R.string.error_could_not_get_selected_item);
		// On a device with no phone type the menu has only two entries, and a ringtone chosen
		// anyway is refused with a toast.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, 1);
		assertEquals(2, menu.size());
		screen.onContextItemSelected(Host.item(1, 1));
		toast(R.string.unable_to_set_ringtone_on_wifi);
		// Without mounted storage the copy is not tried. Once storage is mounted, the missing
		// asset fails the copy, which sends only an ERROR broadcast and sets no default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pick(1, 2);
		toast(R.string.unable_to_set_no_external_storage, "notification sound");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pick(1, 2);
		assertEquals(List.of("ERROR"), broadcasts());
		assertNull(set(TYPE_NOTIFICATION));
		// A screen opened again, before its list has loaded
		Robolectric.buildActivity(Audio364135.class).setup().get().onContextItemSelected(Host.item(2, 0));
		toast(R.string.error_no_playlist);
	}
}
