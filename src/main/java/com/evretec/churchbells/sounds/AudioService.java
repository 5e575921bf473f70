/*
 * Holds one MediaPlayer at a time for the current playlist item. play releases the old player,
 * picks a data source and prepares it asynchronously; onPrepared starts it, and onCompletion
 * advances the playlist or stops. Each state change goes out as a STATE_CHANGED local broadcast,
 * alongside TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR. A PLAY for a list the service does
 * not hold sends that list's load intent and waits; notifyPlaylistLoaded later hands the list to
 * every running service on the main thread. Subclasses may rename the actions through
 * getActionPrefix.
 */
package com.evretec.churchbells.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the sounds of a playlist with MediaPlayer: a bundled sound from the assets, a URL sound
 * from the audio cache when it has been downloaded, else by streaming it. Clients send the
 * actions named by get...Action() and hear back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum State {
		STOPPED, PREPARING, PLAYING, PAUSED
	}

	private static final String EXTRA = "com.evretec.churchbells.sounds.extra.";
	private static final String BROADCAST = "com.evretec.churchbells.sounds.broadcast.";
	/** The cache file that the screens share, whose map tells which URL sounds are downloaded. */
	private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
	/** Services that are running, touched on the main thread only. */
	private static final List<AudioService> running = new ArrayList<>();

	/**
	 * Sent with every STATE_CHANGED broadcast; each start intent may replace it through
	 * PLAYER_TYPE, else it keeps its value.
	 */
	public int playerType;
	private Playlist playlist;
	private boolean continuous = true;
	/**
	 * Used only while no playlist is set; once one is, the playlist's own mode applies (see
	 * getRepeatMode).
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private State state = State.STOPPED;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * Stays set after playback ends, which is why isStreaming also checks isActive.
	 */
	private boolean streaming;
	/**
	 * Non-null only while a PLAY waits for its list to load; pendingTrackIndex holds the index
	 * that PLAY asked for.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcastManager;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Registered so that notifyPlaylist can reach this instance; onDestroy removes it again.
		running.add(this);
	}

	@Override
	public void onDestroy() {
		running.remove(this);
		releasePlayer();
		super.onDestroy();
	}

	protected String getActionPrefix() {
		return "com.evretec.churchbells.sounds.audio.action.";
	}

	public String getPlayAction() {
		return getActionPrefix() + "PLAY";
	}

	public String getPauseAction() {
		return getActionPrefix() + "PAUSE";
	}

	public String getStopAction() {
		return getActionPrefix() + "STOP";
	}

	public String getPreviousAction() {
		return getActionPrefix() + "PREVIOUS";
	}

	public String getNextAction() {
		return getActionPrefix() + "NEXT";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return START_NOT_STICKY;
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (getPlayAction().equals(action)) {
			// -1 when absent, which play turns into the current or the first sound.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// A list this service does not hold is loaded first; notifyPlaylistLoaded plays it
			if (playlistId != null && loadIntent != null
					&& (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The load could not be requested, so nothing waits and nothing plays.
					pendingPlaylistId = null;
				}
			} else
				play(index);
		} else if (getPauseAction().equals(action)) {
			// A pause during PREPARING, or while not playing, is ignored.
			if (state == State.PLAYING) {
				player.pause();
				setState(State.PAUSED);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// Plays only when the playlist reports that it moved.
			if (playlist != null && playlist.moveToPrevious())
				play(playlist.getCurrentIndex());
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the sound at the index, or resumes it when it is the paused one. An index outside the
	 * list plays the current sound, or the first.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index))
			index = Math.max(playlist.getCurrentIndex(), 0);
		AudioItem item = playlist.getItem(index);
		// Resuming needs both the same index and the same URI, so a different sound at that index
		// starts afresh.
		if (state == State.PAUSED && playlist.isCurrentIndex(index)
				&& AudioItem.isSameTrack(item, currentItem)) {
			player.start();
			setState(State.PLAYING);
			return;
		}
		// The old player is released before a new one is made, and its late callbacks are then
		// ignored by the mp != player checks.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = item.uri;
				// E.g. folder "bells" and URI "toll.mp3" open the asset "bells/toll.mp3".
				if (playlist.folder != null && playlist.folder.length() > 0)
					path = playlist.folder + "/" + path;
				// MediaPlayer lets the caller close the descriptor once setDataSource returns;
				// try-with-resources also closes it when setDataSource throws.
				try (AssetFileDescriptor afd = getAssets().openFd(path)) {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
							afd.getLength());
				}
				streaming = false;
			} else {
				String cachedPath = getCachedPath(item.uri);
				// A URL sound streams only when no downloaded file is found.
				streaming = cachedPath == null;
				player.setDataSource(streaming ? item.uri : cachedPath);
			}
			setState(State.PREPARING);
			// Preparation ends in onPrepared or onError, and the state stays PREPARING until then.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			// Setup failures take the same path as player errors: release, STOPPED, and an error
			// broadcast naming the sound.
			fail();
		}
	}

	/** The downloaded file of a URL sound, or null when the cache holds none. */
	private static String getCachedPath(String uri) {
		// Without the shared map in the registry, every URL sound streams.
		AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILENAME);
		String key = AudioItem.keyOf(uri);
		if (cache == null || !cache.isDownloaded(key))
			return null;
		String path = cache.getPath(key);
		// A file removed outside the map falls back to streaming instead of failing.
		return new File(path).exists() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores a player that was already released and replaced.
		if (mp != player)
			return;
		mp.start();
		setState(State.PLAYING);
	}

	/**
	 * Moves on as the repeat mode says. With repeat off, a service that is not continuous stops
	 * after each sound.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		// E.g. continuous false with repeat OFF stops after the sound; otherwise the playlist is
		// asked for the next index, and a false answer stops too.
		if (playlist != null && (continuous || getRepeatMode() != Playlist.RepeatMode.OFF)
				&& playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
			releasePlayer();
			play(playlist.getCurrentIndex());
		} else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	private void fail() {
		releasePlayer();
		setState(State.STOPPED);
		// play sets currentItem before any player exists, so it is present whenever this runs.
		broadcastError(getString(R.string.error_playing_track, currentItem.title));
	}

	public void stop() {
		releasePlayer();
		setState(State.STOPPED);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		// Repeated states are not broadcast, e.g. stop while already STOPPED sends nothing.
		if (state == newState)
			return;
		state = newState;
		broadcast(new Intent(BROADCAST + "STATE_CHANGED")
				.putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		// Local broadcasts reach only receivers in this app's process.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	/** Counts the time while a sound is being prepared, as the user has asked it to play. */
	public boolean isPlaying() {
		return state == State.PLAYING || state == State.PREPARING;
	}

	public boolean isPaused() {
		return state == State.PAUSED;
	}

	public boolean isStopped() {
		return state == State.STOPPED;
	}

	public boolean isActive() {
		return state != State.STOPPED;
	}

	/** Playing a URL sound over the network rather than from a file. */
	public boolean isStreaming() {
		return isActive() && streaming;
	}

	/** The sound last chosen to play, or null before any. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		if (isActive() && currentItem != null)
			return currentItem.title;
		return getString(R.string.no_track);
	}

	/** The position in ms within the playing or paused sound, or -1 when there is none. */
	public int getSeekPosition() {
		// PREPARING is excluded because the player has no position until it is prepared.
		if (player != null && (state == State.PLAYING || state == State.PAUSED))
			return player.getCurrentPosition();
		return -1;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// A set playlist's mode wins over the field.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Where the current sound would resume: its position now, or the list's saved one. */
	public int getResumeInfo() {
		int position = getSeekPosition();
		if (position >= 0)
			return position;
		// Falls back to the playlist's saved resumeInfo, or 0 without a list.
		return playlist != null ? playlist.resumeInfo : 0;
	}

	/** Called by the playlist manager's worker thread when it has loaded a list. */
	static void notifyPlaylistLoaded(Playlist playlist) {
		notifyPlaylist(playlist);
	}

	/** Called by the playlist manager's worker thread when it has expanded a list. */
	static void notifyPlaylistExpanded(Playlist playlist) {
		notifyPlaylist(playlist);
	}

	private static void notifyPlaylist(final Playlist newPlaylist) {
		// running is touched on the main thread only, so the new list is handed over there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AudioService service : new ArrayList<>(running))
					service.takePlaylist(newPlaylist);
			}
		});
	}

	/**
	 * A list that a PLAY waits for is played; a new copy of the list being played replaces it,
	 * keeping the current sound.
	 */
	private void takePlaylist(Playlist newPlaylist) {
		// A waiting PLAY comes first: the loaded list replaces the current one and the requested
		// index plays.
		if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = newPlaylist;
			play(pendingTrackIndex);
		} else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)) {
			for (int i = 0; i < newPlaylist.size(); i++) {
				// The current sound is found by URI in the new list so its index stays right; if
				// it is absent, the new list keeps its own current index.
				if (AudioItem.isSameTrack(newPlaylist.getItem(i), currentItem)) {
					newPlaylist.setCurrentIndex(i);
					break;
				}
			}
			// The old list's repeat mode carries over, and playback is not restarted.
			newPlaylist.repeatMode = playlist.repeatMode;
			playlist = newPlaylist;
		}
	}
}
