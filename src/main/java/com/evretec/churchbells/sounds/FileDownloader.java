/*
 * A started service that queues each download request onto one background thread, so requests run
 * strictly in arrival order. Start commands and cancels arrive on the main thread, and three sets
 * guarded by the service's monitor coordinate them with the download thread. activeUrls marks
 * which URLs may be cancelled, cancelledUrls records cancel requests, and connections holds a
 * connection only while it waits for the response code. Each task posts stopSelf with its start id
 * back to the main thread when done, so the service ends once the newest start has finished.
 * Progress and results go out as local broadcasts built from the request's extras.
 */
package com.evretec.churchbells.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time in the order started. The file is
 * written beside TO_PATH and moved there only when complete. It broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and AUDIO_CACHE_FILENAME. Action CANCEL
 * stops a running or queued download of FROM_URI, and its partial file is deleted.
 */
public class FileDownloader extends Service {

	/**
	 * The least time between two PROGRESS broadcasts of a download.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * Used to post stopSelf back to the main thread after each task.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so downloads never overlap and a task queued behind a download waits for
	 * it.
	 */
	private ExecutorService executor;
	private LocalBroadcastManager broadcastManager;
	// URLs queued or downloading, those of them asked to cancel, and the connections waiting for
	// their answer; guarded by this
	private final Set<String> activeUrls = new HashSet<>();
	private final Set<String> cancelledUrls = new HashSet<>();
	private final Map<String, HttpURLConnection> connections = new HashMap<>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		// Drops the tasks still queued, so those requests send no result broadcast.
		executor.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Each request, a cancel too, takes its turn on the download thread, so the service stops
	 * itself only after the last download started has ended.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// A null intent queues no task, so no stopSelf is posted for its start id.
		if (intent!=null) {
			final String fromUri = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FROM_URI");
			final boolean cancel = "com.evretec.churchbells.sounds.FileDownloader.action.CANCEL".equals(intent.getAction());
			if (cancel) {
				// The cancel runs at once on the main thread instead of waiting behind the
				// download it targets; its queued task only posts stopSelf.
				cancel(fromUri);
			}
			else {
				synchronized (this) {
					// Marked active before queueing, so a cancel that arrives while the request
					// still waits in the queue is recorded, and download then skips it.
					activeUrls.add(fromUri);
				}
			}
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (!cancel) {
						download(intent, fromUri);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// stopSelf(startId) stops the service only if startId is the latest
							// one received, so an older task finishing never cuts off a newer
							// queued request.
							stopSelf(startId);
						}
					});
				}
			});
		}
		// If the process dies, the service is not recreated with a pending intent, so unfinished
		// downloads are not resumed.
		return Service.START_NOT_STICKY;
	}

	private void cancel(String fromUri) {
		final HttpURLConnection connection;
		synchronized (this) {
			// A URL that is not queued or running is ignored, so a stale cancel cannot mark a
			// later request for the same URL as cancelled.
			if (!activeUrls.contains(fromUri)) return;
			cancelledUrls.add(fromUri);
			// Removing the connection here claims it, so the download thread's keepConnection then
			// returns false and never touches that connection again.
			connection = connections.remove(fromUri);
		}
		// A connection still waiting for its answer is disconnected, on a thread of its own since a
		// disconnect may wait; else the copy stops at its next read
		if (connection!=null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					connection.disconnect();
				}
			}).start();
		}
	}

	private synchronized boolean isCancelled(String fromUri) {
		return cancelledUrls.contains(fromUri);
	}

	/**
	 * Takes the connection of fromUri back from the reach of a cancel; false when a cancel took it.
	 */
	private synchronized boolean keepConnection(String fromUri) {
		return connections.remove(fromUri)!=null;
	}

	private void download(Intent intent, String fromUri) {
		String toPath = intent.getStringExtra("com.evretec.churchbells.sounds.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.evretec.churchbells.sounds.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.evretec.churchbells.sounds.extra.UNACCEPTABLE_MIME_TYPES");
		// The body goes to toPath plus ".part", e.g. a.mp3.part, and is renamed to toPath only on
		// success, so a partial file never sits under the final name.
		File file = new File(toPath);
		File partFile = new File(toPath+".part");
		String error = null;
		// A request cancelled while queued skips the network entirely and falls through to the
		// CANCELLED broadcast.
		if (!isCancelled(fromUri)) {
			broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING")
				.putExtra("com.evretec.churchbells.sounds.extra.TO_PATH", toPath));
			HttpURLConnection connection = null;
			boolean kept = false;
			try {
				connection = (HttpURLConnection)new URL(fromUri).openConnection();
				// A missing or empty Accept extra leaves the connection's default header.
				if (acceptHeader!=null && acceptHeader.length()>0) {
					connection.setRequestProperty("Accept", acceptHeader);
				}
				synchronized (this) {
					// Published so that a cancel can disconnect the connection while
					// getResponseCode blocks waiting for the server.
					connections.put(fromUri, connection);
				}
				// Blocks until the status line arrives; the connection is opened here implicitly.
				int code = connection.getResponseCode();
				// Only this thread uses the connection from here: on the JDK a disconnect from
				// another thread would wait for a read, or hold the stream while it skips the rest
				kept = keepConnection(fromUri);
				String mimeType = kept ? connection.getContentType() : null;
				if (mimeType!=null) {
					// Strips parameters and case, e.g. "Audio/MPEG; charset=x" becomes
					// "audio/mpeg", so the check compares only the bare type in lower case.
					mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				}
				if (!kept) {
					// a cancel has taken the connection and disconnects it
				}
				else if (code<200 || code>=300) {
					// Any status outside 200 to 299 is an error, e.g. 404 gives "HTTP 404" in the
					// message.
					error = getString(R.string.unable_to_download, fromUri, "HTTP "+code);
				}
				else if (unacceptableMimeTypes!=null && unacceptableMimeTypes.contains(mimeType)) {
					error = getString(R.string.unable_to_download, fromUri, mimeType);
				}
				else {
					copy(intent, connection, partFile, toPath);
				}
			} catch (IOException | RuntimeException e) {
				// a cancel's disconnect can make getResponseCode throw either
				error = getString(R.string.unable_to_download, fromUri, e.toString());
			} finally {
				// Disconnects only a connection this thread owns: one kept after the response, or
				// one reclaimed here when getResponseCode threw before a cancel took it. A
				// connection that a cancel took is left to the cancel's thread.
				if (kept || keepConnection(fromUri)) {
					connection.disconnect();
				}
			}
		}
		boolean cancelled;
		// Clearing both entries closes the request's cancel window, and cancel() ignores any later
		// cancel. A cancel that lands after the copy finished but before this block still counts,
		// and the file is discarded.
		synchronized (this) {
			activeUrls.remove(fromUri);
			cancelled = cancelledUrls.remove(fromUri);
		}
		// Renames only after a clean run that was not cancelled; a failed rename becomes an error
		// naming toPath.
		if (!cancelled && error==null && !partFile.renameTo(file)) {
			error = getString(R.string.unable_to_download, fromUri, toPath);
		}
		// Always runs: after a successful rename no part file is left, and otherwise this removes
		// a partial or leftover download.
		partFile.delete();
		Intent result;
		// A cancel wins over any error, including the IOException that a disconnect causes.
		if (cancelled) {
			result = broadcast(intent, "CANCELLED");
		}
		else if (error!=null) {
			result = broadcast(intent, "ERROR");
			result.putExtra("com.evretec.churchbells.sounds.extra.ERROR_MESSAGE", error);
		}
		else {
			result = broadcast(intent, "DOWNLOADED");
			result.putExtra("com.evretec.churchbells.sounds.extra.TO_PATH", toPath);
			result.putExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY",
				intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY", false));
			// The pending intent is passed through unchanged for the receiver to use, and it may
			// be null.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY_INTENT");
			result.putExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Reads the answer into partFile until it ends or the download is cancelled.
	 */
	private void copy(Intent intent, HttpURLConnection connection, File partFile, String toPath) throws IOException {
		String fromUri = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FROM_URI");
		// This is -1 when the server sends no length; bytesRead then never equals it, and progress
		// is throttled only by time.
		long totalBytes = connection.getContentLength();
		long bytesRead = 0;
		long lastProgressTime = 0;
		//noinspection ResultOfMethodCallIgnored
		partFile.getParentFile().mkdirs();
		InputStream in = connection.getInputStream();
		try {
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked before each read, so the copy stops within one more
				// chunk of up to 8 KB, and download then deletes the part file.
				while (!isCancelled(fromUri) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytesRead += count;
					long now = System.currentTimeMillis();
					// Sends at most one PROGRESS per 250 ms, plus one when the last byte of a
					// known length arrives. Because lastProgressTime starts at 0, the first chunk
					// always reports; chunks at 0, 100 and 300 ms report at 0 and 300.
					if (now-lastProgressTime>=PROGRESS_INTERVAL_MILLIS || bytesRead==totalBytes) {
						lastProgressTime = now;
						broadcastManager.sendBroadcast(broadcast(intent, "PROGRESS")
							.putExtra("com.evretec.churchbells.sounds.extra.PROGRESS_BYTES", bytesRead)
							.putExtra("com.evretec.churchbells.sounds.extra.TOTAL_BYTES", totalBytes)
							.putExtra("com.evretec.churchbells.sounds.extra.TO_PATH", toPath));
					}
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The broadcast of this name for the download, with FROM_URI and AUDIO_CACHE_FILENAME.
	 */
	private static Intent broadcast(Intent request, String name) {
		// Receivers filter on this action name, e.g. the one ending in broadcast.PROGRESS.
		Intent intent = new Intent("com.evretec.churchbells.sounds.FileDownloader.broadcast."+name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FROM_URI",
			request.getStringExtra("com.evretec.churchbells.sounds.extra.FROM_URI"));
		intent.putExtra("com.evretec.churchbells.sounds.extra.AUDIO_CACHE_FILENAME",
			request.getStringExtra("com.evretec.churchbells.sounds.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}
}
