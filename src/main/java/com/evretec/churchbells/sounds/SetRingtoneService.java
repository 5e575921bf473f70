/*
 * Runs on IntentService's single worker thread, one intent at a time. onHandleIntent reads the
 * item, folder and type extras and hands them to setSound, which copies the sound, registers it
 * with the media store and sets it as the default. An IOException or RuntimeException from any
 * step becomes the ERROR broadcast and does not end the worker. directoryOf picks the public
 * folder from the type, and the IS_ flags follow the same type, so the folder and the flags always
 * agree.
 */
package com.evretec.churchbells.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets one sound of a playlist as the device's default ringtone, notification sound or alarm
 * sound. The sound (an asset at folder/uri, or a file) is copied into the shared storage folder
 * for that type, registered with the media store, and made the default for the type. The result
 * is a local broadcast: RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		// IntentService gives this name to its worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without an intent there are no extras to read, so nothing is set and no broadcast is
		// sent.
		if (intent == null)
			return;
		// A missing item stays null, and setSound then fails with a NullPointerException, which
		// ends as the ERROR broadcast.
		AudioItem item = intent.getParcelableExtra("com.evretec.churchbells.sounds.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.evretec.churchbells.sounds.SetRingtoneService.AUDIO_FOLDER");
		int ringtoneType = intent.getIntExtra("com.evretec.churchbells.sounds.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			setSound(item, folder, ringtoneType);
			result = new Intent("com.evretec.churchbells.sounds.SetRingtoneService.RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent("com.evretec.churchbells.sounds.SetRingtoneService.ERROR");
		}
		// Intents that carry CATEGORY_DEFAULT match only filters that list it, so receivers must
		// add it to their filters, as the test receivers do.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(directoryOf(ringtoneType));
		// The result of mkdirs is not checked. If the folder cannot be made, opening the output
		// file below throws FileNotFoundException, which is reported as ERROR.
		directory.mkdirs();
		InputStream in;
		if (item.isAsset()) {
			// The asset path is folder/uri when the playlist has a folder.
			String fileName = item.uri;
			// With a null or empty folder the uri alone is the asset path; for example, uri
			// bell.mp3 with folder peals opens peals/bell.mp3.
			if (folder != null && !"".equals(folder))
				fileName = folder + "/" + fileName;
			in = getAssets().open(fileName);
		} else {
			Uri source = Uri.parse(item.uri);
			in = new FileInputStream("file".equals(source.getScheme()) ? source.getPath() : item.uri);
		}
		File file = new File(directory, new File(item.uri).getName());
		// The nested finally blocks close the output before the input, and they still close the
		// input when opening the output throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		// The row describes the copy, not the source: DATA is the copy's absolute path and SIZE is
		// its length once the copy is done.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the file extension alone, and an extension it does not
		// know gives null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// For the three known types exactly one IS_ flag is true, and it matches the folder that
		// directoryOf chose.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// The copy lies in the shared external storage, so it goes into the external volume.
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// A copy set before has a row already; it is replaced, so the store holds one per file.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
				new String[]{file.getAbsolutePath()});
		// insert returns null when the provider does not take the row. That is turned into an
		// IOException, so no default is set to a missing row and the caller broadcasts ERROR.
		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null)
			throw new IOException("The media store did not take " + file);
		// This call writes system settings. Without that permission it throws SecurityException, a
		// RuntimeException that onHandleIntent reports as ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
	}

	/**
	 * Any type other than notification or alarm, TYPE_ALL included, goes to the Ringtones folder.
	 */
	private static String directoryOf(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
