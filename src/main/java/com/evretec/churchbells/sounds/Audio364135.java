/*
 * Shows a soundboard list of tracks in a RecyclerView and drives playback through a bound audio
 * service, while a second bound cache service keeps a per-track download and play status. The
 * playlist is either built at once from string-array resources or, when it is expandable, loaded,
 * expanded and saved in the background by a playlist manager service that reports back through
 * local broadcasts. Context-menu actions can set a track as ringtone, notification or alarm sound,
 * share it, cache or delete it, or show its details in managed dialogs. Both services are bound in
 * onStart and unbound in onStop, along with the three local broadcast receivers. The
 * pendingPermission fields carry a sound-setting request across the write-settings screen, the
 * rationale dialog and the runtime permission result.
 */
package com.evretec.churchbells.sounds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the click, item-click and context-menu listener handed to the
 * PlaylistAdapter built in refreshList, so row taps and long presses come back here as list
 * positions.
 */
public class Audio364135 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	private static boolean debugLogging = true;

	/**
	 * Position of this class in activity_000_classes, worked out once in onCreate; it stays -1
	 * when no entry matches, and it is passed to ActivityTitles.get for the fallback share text.
	 */
	public int activityIndex = -1;

	/**
	 * Static, so every instance shares one helper; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentHelper helper
			= new AndromoActivity.ParentHelper();
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound turns true only in onServiceConnected, but serviceStarted turns true as soon as
	 * a bind is requested, so onStart does not bind a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * These four flags decide which entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on the matching group.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareInActionBar = false;
	/**
	 * Current blink phase, flipped by timeBlinkTimer on each tick.
	 */
	private boolean timeVisible = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu reads it
	 * and shows the spinner once refreshItem is known. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept; onCreate sets it for expandable playlists.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, so onDestroy and
	 * onUserLeaveHint leave playback running during a configuration change.
	 */
	private boolean retainingInstance;
    private View trackInfoView;
    /**
     * showingTrackInfo and trackInfoScrollY survive recreation through the bundle, so the details
     * dialog can reopen at the same scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
	/**
	 * Strings shown in details dialog 2; showTrackInfo fills them and onPrepareDialog copies them
	 * into the views, hiding every section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is non-null while progress dialog 3 is up and is
     * saved as "GettingTrackInfo" so the lookup restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or in onDestroy, and
     * cleared by every listener outcome.
     */
    TrackInfoTask currentTask;
    /**
     * Read by isNewStatus: a live stream whose URI equals this value gets empty metadata instead
     * of a new lookup.
     */
    volatile String lastErrorHtml;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private Playlist playlist;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private CacheOperations pendingStatus;
    /**
     * -1 means no request is pending; the handle*Permission methods set both values, and every
     * deny, cancel or result path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
	private int toolbarColor;
    private String statusText;
    private int lastPositionX = -0x20000001, lastPositionY = -0x20000001;
    /**
     * Created with the activity, so its posts run on the main thread; metadata callbacks use it to
     * remove and show dialogs.
     */
    private final Handler handler = new Handler();

	/**
	 * On connect, either gives the service this playlist or adopts the service's equal one, then
	 * carries out any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// The service is reached through the binder's reference; the result is null-checked
			// below before any use.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.reference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist;
                servicePlaylist = audioService.getPlaylist();
                // An empty service gets this list; a service already on an equal list keeps it and
                // the activity and adapter switch to that instance, so index and state are shared;
                // a service on a different non-empty list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setContinuous(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// The service already plays this list; use its copy
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setContinuous(false);
					PlaylistAdapter adapter
							= (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track index from the launch intent wins over refreshPending, which starts
				// track 0; both are reset so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, makes the shared cache file current, asks AudioCacheLoader to merge this
	 * activity's own cache file into it, and starts one CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.reference.get();
			cacheBound = true;
			// Open the shared cache file, saving the one that was open before
			AudioCacheService service = audioCacheService;
			String sharedCacheName = "audio_cache.dat";
			if (sharedCacheName.length() > 0) {
				// With no cache map loaded the shared file is switched in directly; if another
				// named file is open it is saved and unloaded first, so its entries are written
				// before the switch; an unnamed one is switched with the flag set to true.
				if (service.cacheMap != null) {
					if (!sharedCacheName.equals(service.currentFilename)) {
						if (service.currentFilename == null || service.currentFilename.length() <= 0) {
							service.switchCache(sharedCacheName, true);
						} else {
							service.saveCache(service.currentFilename);
							service.unloadCache(service.currentFilename);
							service.switchCache(sharedCacheName, false);
						}
					}
				} else {
					service.switchCache(sharedCacheName, false);
				}
			}
			// Merge this activity's own cache file into the shared one
			String ownCacheName = "Audio364135_cache.dat";
			// The per-activity cache file is merged into the shared one once. isNotFound stops
			// a repeat, and the name check stops merging the shared file into itself.
			if (ownCacheName.length() > 0 && !AudioCacheService.isNotFound(service, ownCacheName)
					&& !ownCacheName.equals(service.currentFilename)) {
				// The merge runs in AudioCacheLoader with the file name and the merge-and-delete
				// extra.
				Intent intent = new Intent(service, AudioCacheLoader.class);
				intent.putExtra("com.evretec.churchbells.sounds.extra.FILENAME", ownCacheName);
				intent.putExtra("com.evretec.churchbells.sounds.extra.MERGE_AND_DELETE", true);
				service.startService(intent);
			}
			// Only one sync task runs per binding; onStop cancels and nulls it, so the next bind
			// starts a fresh pass.
			if (cacheSyncTask == null) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio364135.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			pendingStatus = null;
		}
	};

	// Toggles the visibility of the current time label
	private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Without the label nothing toggles; the label is shown when timeVisible is true and
			// then the flag flips, so successive ticks alternate visible and invisible.
			if (timeCurrentView != null) {
				if (timeVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Records the request, then checks storage write access: if it is missing, shows the rationale
	 * dialog or requests it directly, using ringtoneType as the request code so
	 * onRequestPermissionsResult can map it back; if it is granted, sets the sound at once.
	 * Example: type 2 at position 5 with access granted calls setAsSound(5, TYPE_NOTIFICATION) and
	 * clears both pending fields.
	 */
	private void handleWritePermission(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = position;
		if (ContextCompat
				.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the stored type, 1, 2 or 3, which
										// onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(Audio364135.this,
												new String[]{android.Manifest.permission
														.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining in the rationale dialog drops the request, so
										// a later result cannot act on a stale item.
										pendingPermissionType = -1;
										pendingPermissionItem = -1;
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				// No rationale is needed, so the system prompt is shown straight away with the
				// same type as request code.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Maps each request constant to a RingtoneManager type; any other value sets nothing
			// but still clears the pending fields below.
			switch (ringtoneType) {
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and a ringtone is only set on a phone-capable device; then
	 * hands the item, folder and type to SetRingtoneService. Each failed check shows a long toast
	 * instead.
	 */
	private void setAsSound(final int menuItem, final int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range index leaves item null, which is reported by the error toast
				// below rather than thrown.
				if (playlist.isValidIndex(menuItem))
				    item = playlist.getItem(menuItem);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evretec.churchbells.sounds.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.evretec.churchbells.sounds.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.evretec.churchbells.sounds.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Turns a RingtoneManager type into its localized label for messages; any other value throws
	 * IllegalArgumentException, so callers pass only the three supported types.
	 */
	private String soundTypeName(final int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener onClickListener,
									  final DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder
				= new AlertDialog.Builder(this);
		// OK and Cancel share one listener that tells them apart by the which argument; back or
		// touching outside goes to the cancel listener instead.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * Before sound setting can continue, the user must grant write-settings access on the system
	 * screen. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package and the outcome returns
	 * through onActivityResult, which continues into handleWritePermission with the stored type
	 * and item.
	 */
	private void handleSettingsPermission(final int ringtoneType, final int position) {
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent  = new Intent(Settings
										.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.evretec.churchbells.sounds"));
								startActivityForResult(intent,
										REQUEST_PERMISSIONS_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored and canWriteSettings is checked again, because the user can
		// return from the settings screen without granting.
		if (requestCode == REQUEST_PERMISSIONS_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both fields must still be set; if a dialog path cleared either one, the flow
				// stops here.
				if (pendingPermissionType != -1 && pendingPermissionItem != -1)
					handleWritePermission(pendingPermissionType, pendingPermissionItem);
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio364135_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int titleColor) {
		// -1 means no swatch color, and the previous toolbarColor is kept.
		if (color != -1)
			toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving by Home or similar sends the stop action, except during a configuration change,
		// when retainingInstance is true.
		if (audioService != null && !retainingInstance && audioService.isPlaying())
			startService(new Intent(audioService.getStopAction(), null, this,
				audioService.getClass()));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up the list, finds activityIndex, restores saved state, then either asks the playlist
	 * manager to load or expand the list, which is shown later when its broadcast arrives, or
	 * builds the fixed list from resources and shows it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio364135_activity_title);
		recyclerView = findViewById(R.id.recycler);
		// Tells RecyclerView that its size does not depend on adapter content, so content changes
		// skip relayout of the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (activityIndex == -1) {
			// The index is the position of this class's simple name in activity_000_classes,
			// matched after prefixing the package. For example, entry Audio364135 matches
			// com.evretec.churchbells.sounds.Audio364135. If there is no match it stays -1.
			String[] classNames = getResources()
					.getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int i = 0;
			int length = classNames.length;
			while (i < length) {
				String fullClassName = prefix + classNames[i];
				if (className.equals(fullClassName))
					break;
				i++;
			}
			// A loop that ends without a match leaves i equal to length, which becomes -1.
			if (i == length)
				i = -1;
			activityIndex = i;
		}
		// Restore created or destroyed activity state
		boolean showingTrackInfo = false;
		// This local showingTrackInfo shadows the field and, with gettingTrackInfo, only chooses
		// the max age passed to loadPlaylist.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Each key read here is written by onSaveInstanceState under the same name.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a lookup was in progress; onPrepareDialog restarts it when
			// progress dialog 3 is recreated.
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring statusText puts the last status or error message back in the title view.
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play; audioConnection or refreshList consumes a real index and
			// resets it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// While the manager is already loading, no second request is sent; expandability is only
		// recomputed on first creation, and the spinner is shown when an expansion is running.
		if (Audio364135_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this);
			if (Audio364135_PlaylistManager.isExpanding(this))
				showRefreshAction();
		} else {
			// needRefresh keeps the refresh menu item; 86400_000L is 86,400,000 ms, that is 24
			// hours, passed as the maximum age of the saved list.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefresh = true;
				// Load the saved playlist; accept any age while the track info is shown
				loadPlaylist((showingTrackInfo || gettingTrackInfo
						) ? 0 : 86400_000L);
			} else {
				// Create a new playlist for the soundboard
				Playlist.Builder builder = new Playlist.Builder(this);
				// Same id as the playlist built in createPlaylistAndStart.
				builder.id = "Audio364135/" + "playlist_0";
				builder.expanderState = Playlist.Builder.ExpanderState.EXPANDED;
				Resources res = getResources();
				String[] trackFiles = res.getStringArray(
						R.array.Audio364135_track_files);
				String[] trackTitles = res.getStringArray(
						R.array.Audio364135_track_titles);
				String[] trackDescriptions = res.getStringArray(
						R.array.Audio364135_track_descriptions);
				String[] trackTypes = res.getStringArray(
						R.array.Audio364135_track_types);
				// The four resource arrays go to the builder in this order: files, titles,
				// descriptions, types.
				builder.setTracks(trackFiles,
						trackTitles,
						trackDescriptions,
						trackTypes);
				builder.sourceType = Playlist.SourceType.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// Installs the adapter and, if the audio service is already bound, may start
				// auto-play.
				refreshList();
			}
		}
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
				findViewById(R.id.contentAdLayout));
		// Remember the rotation to tell a rotation from leaving the activity
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			// Stays -1 when no display is available; onPause compares it with the current
			// rotation.
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Context context;
		View v;
		switch (id) {
			case 2:
				context = this;
				v = LayoutInflater.from(context).inflate(
						R.layout.audio_track_info, null);
                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll offset.
                this.trackInfoView = v;
				AlertDialog.Builder builder
						= new AlertDialog.Builder(context);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(v)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so recreation does not reopen
                                // a closed dialog.
                                showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog drops the cached dialog, so the next showDialog(3) builds
						// it again and onPrepareDialog starts a new lookup.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// The share item becomes an always-visible action with an icon only when shareInActionBar
		// is set; otherwise it is removed.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeps the refresh item for expandable lists and replays a spinner request made before
		// the menu existed; otherwise refreshItem is null, so show and hide calls do nothing.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// repeat_mode_off is the default check, used for OFF and for any mode not listed
				// below.
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Update text fields each time the dialog is shown
		TextView textView;
		View layout;
		View scroll;
		if (id == 2) {
            // Skips filling when the dialog is not flagged as showing or its view has not been
            // created.
            if (!showingTrackInfo || trackInfoView == null)
                return;
			layout = trackInfoView.findViewById(R.id.title_text);
			if (layout != null) {
				textView = (TextView) layout;
                String title = trackInfoTitle;
                String defaultTitle = null;
                // A null or empty title shows the track_has_no_title placeholder instead.
                if (title != null && title.length() > 0)
                    defaultTitle = title;
                else {
                    defaultTitle = getString(R.string.track_has_no_title);
                }
				textView.setText(defaultTitle);
			}
			View artistHeading = trackInfoView.findViewById(
					R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(
					R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(
					R.id.artist_text);
			// Each optional section follows one rule: with a non-empty string its heading, divider
			// line and text are shown, otherwise all three are gone.
			if (trackInfoArtist != null
					&& trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(
					R.id.album_heading);
			View albumLine = trackInfoView.findViewById(
					R.id.album_line);
			TextView albumText = trackInfoView.findViewById(
					R.id.album_text);
			if (trackInfoAlbum != null
					&& trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(
					R.id.year_heading);
			View yearLine = trackInfoView.findViewById(
					R.id.year_line);
			TextView yearText = trackInfoView.findViewById(
					R.id.year_text);
			if (trackInfoYear != null
					&& trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(
					R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(
					R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(
					R.id.shoutcast_text);
			if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(
					R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(
					R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(
					R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout; trackInfoScrollY comes from
					// the bundle, or 0 after showTrackInfo.
					scroll = trackInfoView.findViewById(
							R.id.scrollview);
					if (scroll != null) {
						final ScrollView scrollView = (ScrollView) scroll;
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0,
                                        trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			// For progress dialog 3 the lookup depends on the item: a live stream uses
			// StreamMetadataTask on its URI, a bundled asset uses AssetMetadataTask on an opened
			// file descriptor, and anything else uses UrlMetadataTask on the URI.
			AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
                final AudioItem item = pendingItem;
				if (pendingItem.type.isLiveStream()) {
					// Live stream
					if (!isNewStatus(pendingItem.uri)) {
						// Same status - no information
						showTrackInfo(pendingItem, TrackMetadata.empty());
						return;
					}
					this.pendingItem = pendingItem;
					// Success goes to showTrackInfo; an error clears the task and pending item and
					// posts removal of the progress dialog so it does not stay up.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
						@Override
						public void onError(String html) {
							currentTask = null;
							Audio364135.this.pendingItem = null;
							// Posting runs removeDialog on the main thread whatever thread the
							// task reports from.
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
						}
					};
					StreamMetadataTask task = new StreamMetadataTask(listener);
					currentTask = task;
					task.execute(pendingItem.uri);
				} else {
					this.pendingItem = pendingItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
						@Override
						public void onError(String html) {
							currentTask = null;
							Audio364135.this.pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
						}
					};
					// Same listener behaviour as the live-stream case above.
					if (pendingItem.isAsset()) {
						// File bundled in the assets
						AssetMetadataTask task = new AssetMetadataTask(listener);
						currentTask = task;
						try {
							// The folder is prefixed when present, for example folder "sounds" and
							// uri "peal.mp3" open "sounds/peal.mp3"; a null or empty folder opens
							// the uri as it is.
							String fileName = pendingItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						} catch (IOException e) {
							// When openFd fails, the trace is printed, state is cleared and the
							// dialog is removed, so the UI does not wait on a task that never
							// started.
							e.printStackTrace();
							currentTask = null;
							Audio364135.this.pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
						}
					} else {
						// URL
						UrlMetadataTask task = new UrlMetadataTask(listener);
						currentTask = task;
						task.execute(pendingItem.uri);
					}
				}
			} else {
				// Nothing to look up; close the progress dialog
				if (handler != null) {
					// With no pending item there is nothing to look up, so the empty dialog is
					// removed right after it appears.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Playback stops unless the instance is being retained for a configuration change; then
		// the running lookup is cancelled and references dropped.
		if (audioService != null
				&& !retainingInstance
				&& audioService.isPlaying())
			startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// accept records whether an item was handled here; anything not handled falls through to
		// super, and repeat items count only when a playlist exists.
		boolean accept = false;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Refresh stores the scroll position, then rebuilds and expands the list through
				// the playlist manager.
				saveListPosition();
				createPlaylistAndStart();
				getEventName();
				getActivityTitleForAnalytics();
				accept = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG)
						.show();
				accept = true;
				break;
			case R.id.share:
				String message = "";
				// With an active service the message is "listening to" plus the now-playing title,
				// skipping the no_track placeholder, with the URL added for URL items.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isUrl()) {
							if (message.length() > 0)
								message = message + " ";
							message = message + currentItem.uri;
						}
					}
				} else {
					// Without an active service the label of the playlist's current item is used;
					// buildTrackLabel always wraps it in listening_to, so it is never empty.
					if (playlist != null) {
						int i = playlist.getCurrentIndex();
						if (i != -1)
							message = buildTrackLabel(playlist.getCurrentItem());
					}
				}
				// Last fallback names this screen through ActivityTitles and activityIndex.
				if (message.length() == 0)
					message = getString(R.string.listening_to,
							ActivityTitles.get(this, activityIndex));
				Intent shareIntent
						= new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				accept = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				accept = true;
				break;
			case R.id.shuffle_mode_on:
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					accept = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					accept = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					accept = true;
				}
				break;
			default:
				break;
		}
		return accept || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Menu entries carry the adapter position as item id and the action as group id; an id of
		// -1 belongs to another menu and goes to super.
		int position = menuItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(menuItem);
		// Group ids: 6 details, 1 to 3 sound types, 4 share, 11 to 13 download, cache and cancel,
		// 14 and 15 play, 16 pause, 17 stop, 18 reset position, 19 delete from cache.
		switch (menuItem.getGroupId()) {
			case 6: {
				// Sound details
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// showDialog(3) runs onPrepareDialog, which starts the lookup for this
						// pendingItem.
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			}
			case 1:
				// Ringtone
				if (ringtoneEnabled) {
					// Write-settings access is checked first; without it the settings flow runs
					// and resumes handleWritePermission on return.
					if (canWriteSettings())
						handleWritePermission(PERMISSIONS_REQUEST_SET_RINGTONE,
								position);
					else
						handleSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE,
								position);
				}
				break;
			case 2:
				// Notification sound
				if (notificationEnabled) {
					if (canWriteSettings())
						handleWritePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION,
								position);
					else
						handleSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION,
								position);
				}
				break;
			case 3:
				// Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings())
						handleWritePermission(PERMISSIONS_REQUEST_SET_ALARM, position);
					else
						handleSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, position);
				}
				break;
			case 4: {
				// Share sound
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						// An empty label falls back to the screen title; a missing playlist or
						// item shows an error toast and no intent is started.
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String label = buildTrackLabel(item);
							if (label.length() == 0)
								label = getString(R.string.listening_to,
										ActivityTitles.get(this, activityIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, label);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case 11: {
				// Cache the sound and play it once downloaded
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next().
						int pendingIntentId = RequestCodes.next();
						String name = audioItem.title;
						// Intent that plays the file after it downloads
                        Intent localPlaybackIntent = new Intent("com.evretec.churchbells.sounds.audio.action.PLAY",
                                null, this, AudioService.class);
						localPlaybackIntent.putExtra("com.evretec.churchbells.sounds.extra.TRACK_INDEX",
							position);
						localPlaybackIntent.putExtra("com.evretec.churchbells.sounds.extra.PLAYER_TYPE",
								1);
						localPlaybackIntent.putExtra("com.evretec.churchbells.sounds.extra.PLAYLIST_ID",
								playlist.id);
						localPlaybackIntent.putExtra(
								"com.evretec.churchbells.sounds.extra.PLAYLIST_MANAGER_PREFIX",
								Audio364135_PlaylistManager.intentNamePrefix());
						if (name != null && !name.isEmpty())
							localPlaybackIntent.putExtra("com.evretec.churchbells.sounds.extra.TITLE", name);
						// Intent that loads the playlist before playback starts
						Intent playlistLoaderIntent = Audio364135_PlaylistManager
								.createLoadIntent(this, "Audio364135_playlist.json");
						localPlaybackIntent.putExtra("com.evretec.churchbells.sounds.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.next(),
										playlistLoaderIntent,
										0));
                        // The playback PendingIntent is handed to the cache service, which can
                        // start playback once the file is cached.
                        PendingIntent autoPlay = PendingIntent.getService(this, pendingIntentId,
                                localPlaybackIntent, 0);
						if (autoPlay != null) {
							// A bound cache service gets the download directly; otherwise the
							// service is started with the DOWNLOAD action carrying the same
							// PendingIntent.
							if (audioCacheService != null) {
								// Pass the auto-play intent to the bound cache service
								audioCacheService.download(
										audioItem.uri, false, true, autoPlay);
							} else {
								// Start the cache service with the auto-play intent
                                Intent intent = new Intent("com.evretec.churchbells.sounds.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
                                        AudioCacheService.class);
								intent.putExtra("com.evretec.churchbells.sounds.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY", true);
								intent.putExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY_INTENT",
										autoPlay);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			}
			case 12: {
				// Cache the sound without playing it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Without a bound cache service a DOWNLOAD intent with auto-play off is
						// started; with one, the URI is queued directly.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.evretec.churchbells.sounds.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.evretec.churchbells.sounds.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY", false);
							startService(intent);
						} else
							// Queue for caching
							audioCacheService.queueDownload(audioItem.uri);
					}
				}
				break;
			}
			case 13: {
				// Cancel a queued or running download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						AudioCacheService service = audioCacheService;
						String uri = audioItem.uri;
						// Only items whose status is QUEUED or DOWNLOADING get a cancel sent to
						// FileDownloader with the URI, a timestamp and the current cache file
						// name; this needs a bound cache service.
						if (service.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = service.cacheMap.getStatus(uri);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent intent = new Intent("com.evretec.churchbells.sounds.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(),
										FileDownloader.class);
								intent.putExtra("com.evretec.churchbells.sounds.extra.FROM_URI", uri);
								intent.putExtra("com.evretec.churchbells.sounds.extra.TIMESTAMP",
										System.currentTimeMillis());
								intent.putExtra("com.evretec.churchbells.sounds.extra.AUDIO_CACHE_FILENAME",
										service.currentFilename);
								service.startService(intent);
							}
						}
					}
				}
				break;
			}
			case 14:
			case 15:
				// Both play groups behave the same.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the service plays this list and the position is its
				// current track; otherwise nothing happens.
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setContinuous(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setContinuous(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// Resets the saved position to 0; for the track being played the service is
					// stopped first. The list is redrawn only if something was reset.
					boolean refresh = false;
					// For another track a reset needs the bound cache service; without it nothing
					// changes.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 1;
						audioService.setContinuous(false);
						audioService.stop();
						if (audioCacheService != null)
							audioCacheService.savePosition(playlist.getKey(position), 0);
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.savePosition(playlist.getKey(position), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Queue for deleting
						if (audioCacheService == null) {
							Intent intent = new Intent("com.evretec.churchbells.sounds.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.evretec.churchbells.sounds.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else
							audioCacheService.deleteItem(audioItem.uri);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop playback when the activity is left without a rotation change
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();
			if (display != null) {
				// The current rotation is compared with the one from onCreate: for example, 0 then
				// 1 means the screen is rotating and playback continues, while an unchanged
				// rotation means the activity is being left, so the stop action is sent.
				int rotation = display.getRotation();
				if (initialRotation == rotation)
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
			}
		}
		// Save list position
		saveListPosition();
		// Cleared here and set again only if a configuration change retains the instance.
		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
									  String[] permissions,
									  int[] grantResults) {
		// The request code is the type stored by handleWritePermission; a grant sets the sound for
		// pendingPermissionItem, and a denial does nothing.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending fields are cleared after every result, granted or not.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list the manager's status decides: EXPANDED rebuilds and expands,
		// SAVED reloads with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio364135_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				createPlaylistAndStart();
			} else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400_000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Mirrors the keys read in onCreate; GettingTrackInfo is only written when a lookup is
		// pending.
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastErrorHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save scroll position of track info dialog scroll view
		if (showingTrackInfo && trackInfoView != null) {
			// The offset is read from the live dialog view, so it is kept only while the dialog is
			// showing.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds the soundboard service and cache service if not bound, and registers the three
		// local receivers once each; onStop undoes all of this.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
            Intent intent = new Intent("com.evretec.churchbells.sounds.soundboard.action.START", null, this,
                    SoundboardService.class);
			intent.putExtra("com.evretec.churchbells.sounds.extra.PLAYER_TYPE", 1);
			// serviceStarted is set before binding so a repeat onStart while the connection is
			// pending does not bind again.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.evretec.churchbells.sounds.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// cacheBound is true as soon as bindService accepts the request, before the connection
			// arrives.
			cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.churchbells.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.churchbells.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.churchbells.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.churchbells.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.churchbells.sounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// Each receiver is created once and registered with the local broadcast manager;
			// onStop unregisters and nulls it so the next onStart registers a fresh one.
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.churchbells.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.churchbells.sounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The expandable list is saved unless the manager is already saving it.
		if (playlistExpandable
				&& !Audio364135_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceStarted alone also leads to unbinding, because a bind was requested even if no
		// connection arrived yet.
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clear references to activity resources
		trackTitleView = null;
		seekBar = null;
		// Views are dropped so the lookups are repeated after restart, and the spinner is
		// collapsed.
		hideRefreshAction();
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name in the shared
	 * preferences file that readSavedRepeatMode reads. A non-empty toToast text is shown through a
	 * single reused Toast, so quick repeated taps replace the text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toToast) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences pref = getSharedPreferences(
				"com.evretec.churchbells.sounds.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				// commit writes synchronously, so the mode is stored before the method returns.
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (toToast != null && toToast.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toToast);
				toast.show();
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int seekPosition = audioService.getSeekPosition();
			// A position of -1 shows "0:00"; any other value is formatted by
			// TimeFormat.formatMillis.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
			} else {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			// The updater posts itself again every 1,000 ms only while the service is playing, so
			// it stops once playback stops.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1_000L);
		}
	};

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
				// Play starts at the playlist's current index, or 0 with no playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.evretec.churchbells.sounds.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.evretec.churchbells.sounds.extra.PLAYER_TYPE",
						1);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
		} else if (viewId == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
		} else if (viewId == R.id.prev) {
			// If the service plays this list, prev and next go to the service; otherwise only the
			// local current index moves and the list is redrawn.
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				getString(R.string.audio_shuffle_is_on);
			else
				getString(R.string.audio_shuffle_is_off);
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}

	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a RecyclerView position of -1 for no item, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int currentPosition) {
        // Invalid positions add nothing; otherwise the header is the item title, or a generic
        // title when the item is null.
        if (playlist == null || !playlist.isValidIndex(currentPosition))
            return;
        AudioItem item = playlist.getItem(currentPosition);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Each entry uses the row position as item id and the group id that onContextItemSelected
        // switches on; the ringtone entry also needs a phone-capable device.
        if (ringtoneEnabled && isPhoneCapable())
            menu.add(1,
                    currentPosition,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2,
                    currentPosition,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3,
                    currentPosition,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4,
                    currentPosition,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.churchbells.sounds.SetRingtoneService.RINGTONE_SET"
					.equals(action))
				return;
			if ("com.evretec.churchbells.sounds.SetRingtoneService.ERROR"
					.equals(action))
				return;
		}
	}

	/**
	 * Background pass that aligns the cache service's entries for this playlist with files on
	 * storage and with what the audio service is playing. It returns whether any entry changed,
	 * and onPostExecute then redraws the list. It reads the activity's fields from the worker
	 * thread through the activity reference.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio364135 activity;

        @Override
        protected Boolean doInBackground(Void... nothing) {
			boolean changed = false;
	        // Does nothing without both a playlist and a bound cache service.
	        if (activity.playlist != null
	                && activity.audioCacheService != null) {
	            String state = Environment.getExternalStorageState();
	            // A read-only mount still counts as ready, since this pass only checks that files
	            // exist.
	            boolean externalReady = (Environment.MEDIA_MOUNTED.equals(state)
	                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	            // With a network connection, entries still QUEUED are queued for download again.
	            boolean autoDownload = NetworkChecker.isConnected();
	            if (activity.audioService != null) {
	                boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	                // When the service plays another list, playingThisList is false, so the
	                // marking step below never runs for it.
	                AudioItem playing;
	                if (playingThisList)
	                    playing = activity.audioService.getCurrentItem();
	                else
	                    playing = AudioItem.empty();
	                int size = activity.playlist.size();
	                // The loop checks isCancelled on each item so onStop can end it early.
	                for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean sameKey = false;
						// Keys are compared case-insensitively through AudioItem.keyOf.
						if (playing != null && item.uri != null && playing.uri != null)
							sameKey = AudioItem.keyOf(item.uri).equalsIgnoreCase(AudioItem.keyOf(playing.uri));
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A local entry loses its flag when its file is missing; a DOWNLOADED
							// entry regains its flag when the file is there, or goes back to NONE
							// when it is not; each case counts as a change.
							if (cacheItem.local) {
								// Local file that is no longer there
								if (!(externalReady && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								// Downloaded file: check that it is still cached
								if (externalReady && activity.cacheFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setStatus(uri,
											CacheItem.Status.NONE);
								changed = true;
							}
							CacheItem.Status status = cacheItem.status;
							// A PLAYING or STREAMING status on a track that the service is not
							// playing from this list is reset to STOPPED.
							if (autoDownload && status == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if ((status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING)
									&& (!playingThisList || !sameKey)) {
								activity.audioCacheService.setStatus(uri,
										CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						// Mark the track that the service is playing
						if (playingThisList && sameKey) {
							// The service's current track is marked STREAMING, PLAYING or PAUSED;
							// when it is neither playing nor paused the entry is left as it is.
							CacheItem.Status status;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									status = CacheItem.Status.STREAMING;
								else
									status = CacheItem.Status.PLAYING;
							} else if (activity.audioService.isPaused()) {
								status = CacheItem.Status.PAUSED;
							} else
								continue;
							activity.audioCacheService.setStatus(uri, status);
							changed = true;
						}
					}
				} else {
					// Without the audio service only the file checks run and no play status is
					// touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.local) {
								if (externalReady && activity.cacheFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								if (externalReady && activity.cacheFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setStatus(uri,
											CacheItem.Status.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when the pass finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
	}

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, reapply the stored repeat and
     * shuffle modes, sync the service and redraw; LOADED also saves. NOT_LOADED starts an
     * expansion, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasSame is decided before playlist is replaced: true when the service has no
                // list or plays the old one, so the service is then moved onto the new list.
                boolean wasSame = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist))
                        wasSame = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio364135_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // Notify the service that a new list of items to play is available
                    if (wasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No playlist saved - create it
                createPlaylistAndStart();
            } else if ("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasSame = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist))
                        wasSame = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio364135_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Notify the service that a new list of items to play is available
                    if (wasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String value = intent.getStringExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(value);
                    switch (errorCode) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean same;
                // Checks whether the activity's current playlist is the service's list, either the
                // same object or equal in every listed field.
                if (current == servicePlaylist) {
                    same = true;
                } else if (current != null) {
                    same = EqualsHelper.equal(servicePlaylist.type, current.type)
                            && EqualsHelper.equal(servicePlaylist.id, current.id)
                            && EqualsHelper.equal(servicePlaylist.source, current.source)
                            && EqualsHelper.equal(servicePlaylist.folder, current.folder)
                            && EqualsHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && EqualsHelper.equal(servicePlaylist.sortOrder, current.sortOrder)
                            && EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualsHelper.equal(servicePlaylist.flags, current.flags)
                            && EqualsHelper.equal(servicePlaylist.items, current.items)
                            && EqualsHelper.equal(servicePlaylist.name, current.name);
                } else {
                    same = false;
                }
                // For a different list the method stops unless the service's list isSameAs the new
                // one; then it finds the service's track in the new list, first by equals and then
                // by a case-insensitive URI match. Example: with no equal item and the service on
                // "B.mp3", an item "b.mp3" at index 3 gives index 3.
                if (!same) {
                    // Playing a different playlist than the loaded one
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the track the
                    // service is playing.
                    if (index == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Find the same item first, then one with the same URI
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String fileName = currentItem.uri;
                                if (newPlaylist.items != null && fileName != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (fileName.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is still -1 leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's resume info is copied so the new list continues from its position.
                newPlaylist.resumeInfo = audioService.getResumeInfo();
            }
            // Runs even when the service had no list, in which case no index is mapped.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.action.LOAD",
                null,
                this,
                Audio364135_PlaylistManager.class);
        intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME",
                "Audio364135_playlist.json");
        intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver.
        startService(intent);
    }

    private void createPlaylistAndStart() {
        Intent intent = new Intent("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio364135_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio364135" + "/" + "playlist_0";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager takes this empty playlist as its current one and fills it from the four
        // resource arrays, then saves it to the JSON file because of the extra below.
        Audio364135_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio364135_track_files);
        intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio364135_track_titles);
        intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio364135_track_descriptions);
        intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio364135_track_types);
        intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME",
                "Audio364135_playlist.json");
        intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

	private boolean isNewStatus(String status) {
		if (status == null)
			return false;
		// A null status is never new, and a status equal to lastErrorHtml is not new either.
		if (status.equals(lastErrorHtml))
			return false;
		return true;
	}

	void showTrackInfo(final AudioItem audioItem,
					   final TrackMetadata metadata) {
		// Called from a task listener: state is cleared at once, and the dialog work is posted to
		// the main thread.
		currentTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String details = "";
					// Metadata is used unless it is null or the very object TrackMetadata.empty()
					// returns.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						// Metadata is valid
						String lineSeparator = System.getProperty("line.separator");
						// A song title is added after a blank line: item "Peal" with song
						// "Morning" gives "Peal", two line separators, then "Morning".
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + lineSeparator
									+ lineSeparator + metadata.getSongTitle();
						else
							trackInfoTitle = audioItem.title;
						// A non-zero serverStatus shows as online; listener counts, peak, maximum
						// and bitrate follow, one per line.
						details = getString(metadata.serverStatus != 0 ?
									R.string.metadata_status_online
								: R.string.metadata_status_offline)
							+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.listenerSlots)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = details;
					// Artist, album and year are cleared so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
                    showDialog(2);
					// The call's result is not used here.
					isNewStatus(audioItem.uri);
				}
			});
	}

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		// The item comes from the adapter, so with no adapter nothing plays; with no service only
		// the index changes.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = null;
		if (adapter != null)
			playItem = (AudioItem) adapter.getItem(trackIndex);
		// The service gets this playlist and the play action with the index; if it is not bound
		// yet, the same intent is used to bind it.
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setContinuous(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
			intent.putExtra("com.evretec.churchbells.sounds.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.action.SAVE",
				null,
				this,
				Audio364135_PlaylistManager.class);
		intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME",
				"Audio364135_playlist.json");
		// The manager reads the playlist from its static current slot, so it must be set before
		// the service starts.
		Audio364135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshList() {
		if (recyclerView == null)
			return;
		// Builds the adapter on first use, otherwise swaps in the new playlist, then scrolls to
		// the saved position.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Auto-play starts when the service is stopped, or paused on a different list, since &&
		// binds tighter than ||; a service paused on this same list is left paused.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Start playing as requested
				boolean wasSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !wasSame)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Without a pending refresh nothing more happens, and refreshPending is left as it
				// is.
				if (!refreshPending)
					return;
				boolean wasSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !wasSame)
					playTrack(0);
			}
			refreshPending = false;
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		// Fallbacks are reached only when readSavedRepeatMode returns null, which happens only
		// when the preferences object is null.
		if (repeatMode == null)
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences pref = getSharedPreferences(
				"com.evretec.churchbells.sounds.SoundBoardActivity",
				Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		// With nothing stored it defaults to OFF; valueOf throws if the stored string is not a
		// RepeatMode name.
		if (pref != null)
			repeatMode = Playlist.RepeatMode.valueOf(pref.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}

	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			// Read from this activity's own preferences, defaulting to the top of the list.
			int pos = pref.getInt("listIndex", 0);
			// Scroll to saved position
			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}
	}

	private void saveListPosition() {
		// Save the index of the first fully visible item
		if (layoutManager != null) {
			// -1, when no item is fully visible, for example in an empty list, is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt("listIndex", pos);
					edit.commit();
				}
			}
		}
	}

	private void setTrackTitle(String text) {
        statusText = text;
        // The view lookup is cached; onStop and playTrack clear the cache, so it is looked up
        // again later.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private boolean cacheFileExists(String fileName) {
		// False with no bound cache service or no file name; otherwise checks the path that the
		// service builds for the name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
    	            String album = item.album;
    	            String artist = item.artist;
    	            String year = item.year;
    	            hasAlbum = album != null && album.length() > 0;
    	            hasArtist = artist != null && artist.length() > 0;
    	            hasYear = year != null && year.length() > 0;
    	            // Format is "Title (Album, Artist, Year)" with missing parts left out; for
    	            // example, artist "X" and year "1990" with no album give "Peal (X, 1990)".
    	            if (hasAlbum || hasArtist || hasYear) {
    	                trackTitle += " (";
    	                if (hasAlbum) {
    	                    trackTitle += album;
    	                    if (hasArtist)
    	                        trackTitle += ", " + artist;
    	                    if (hasYear)
    	                        trackTitle += ", " + year;
    	                } else if (hasArtist)
    	                    trackTitle = trackTitle + artist
    	                    	+ (hasYear ? ", " + year : "");
    	                else if (hasYear)
    	                    trackTitle = trackTitle + year;
    	                trackTitle += ")";
    	            }
    	            // URL items get their URL added after a space.
    	            if (item.isUrl())
    	                trackLabel = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle)
    	                        + item.uri;
    	            else
    	                trackLabel = trackTitle;
	        } else {
	            // Fall back to the item's URL
	            String url = item.uri;
	            if (url != null && url.length() > 0)
	                trackLabel = item.uri;
	        }
	    }
	    // Always wrapped in listening_to, even for a null item, where the label is empty.
	    trackLabel = getString(R.string.listening_to, trackLabel);
	    return trackLabel;
	}

	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false.
		return (tm == null || tm.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
		// Unlike CacheSyncTask, a read-only mount counts as not mounted here.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshAction() {
		if (refreshItem != null) {
			// Expands the refresh item's action view; before the menu exists the request is kept
			// in progressWhenReady.
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			// Menu not created yet; show it once it is
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// Collapses the action view if the item exists, and always drops a deferred request.
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver  {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's playlist.
			if (!isPlayingPlaylist())
				return;
			if ("com.evretec.churchbells.sounds.broadcast.STATE_CHANGED".equals(action)) {
				// The state and player type extras are read but unused; any state change redraws
				// the list.
				intent.getStringExtra("com.evretec.churchbells.sounds.extra.STATE");
				intent.getIntExtra("com.evretec.churchbells.sounds.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.evretec.churchbells.sounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.evretec.churchbells.sounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
				}
			} else if ("com.evretec.churchbells.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.evretec.churchbells.sounds.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evretec.churchbells.sounds.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.evretec.churchbells.sounds.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
    }

	/**
	 * Request codes for the three sound types, passed to requestPermissions and stored in
	 * pendingPermissionType.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private final static int REQUEST_PERMISSIONS_WRITE_SETTINGS = 50;
	private int initialRotation = -1;
	/**
	 * Track index from the launch intent, or -1 for none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, the service connection or refreshList starts track 0.
	 */
	private boolean refreshPending;

	/**
	 * Before API 23 there is no runtime write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
}
