/*
 * Runs playlist work as a background IntentService, and the intent's action picks the job: load a
 * playlist file, expand the current playlist from string-array resources, or save it. Results go
 * into the static playlist field, which all instances share. They are then announced through
 * LocalBroadcastManager broadcasts that carry the filename, playlist id or status name. Each
 * status change is also written to private SharedPreferences under "STATUS", so the static helpers
 * can report progress without a service instance. A CANCEL action is caught in onStartCommand and
 * sets flags that the worker thread checks after loading and expanding; EXPAND needs a playlist
 * already set by a LOAD or setCurrentPlaylist.
 */
package com.evretec.churchbells.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364135_PlaylistManager extends IntentService {

    /**
     * Action names begin with this prefix. Extras use the shorter
     * "com.evretec.churchbells.sounds.PlaylistManager.extra." prefix instead.
     */
    private static final String _intentNamePrefix = "com.evretec.churchbells.sounds.Audio364135.PlaylistManager.";

    public static String intentNamePrefix() { return _intentNamePrefix; }

    /**
     * Current playlist shared by every instance and by callers of
     * getCurrentPlaylist/setCurrentPlaylist; replaced after each successful load or expansion and
     * read by EXPAND and SAVE.
     */
    private static Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL action; never cleared, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader or saver so the main thread can mark it CANCELLED while its I/O
     * is in progress.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio364135_PlaylistManager() {
        super("Audio364135_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the persisted value that readStatus returns
        // keeps the previous run's status until the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;   // initial status
    }

    /**
     * The in-memory value is what broadcastError and the not-loaded broadcast report; the commit
     * in saveStatus is synchronous, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * A max age of 0 accepts a file of any age, whereas a LOAD intent without this extra gets the
     * one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.action.LOAD", null, context, Audio364135_PlaylistManager.class);
        i.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the staleness check
        i.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The file loader is left alone while SAVING so a save in progress is not marked cancelled; an
     * expander still pending or running is cancelled in every status.
     */
    @Override
    public void onDestroy() {
        // cancel any ongoing file I/O ...
        if (  this.status != PlaylistStatus.SAVING
                && fileLoader != null
                && ( fileLoader.state == Playlist.PlaylistFile.FileState.PENDING
                || fileLoader.state == Playlist.PlaylistFile.FileState.RUNNING )
                ) {
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // if expander running, cancel it ...
        if (  expander != null
                && ( expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING )
                ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may hand a null intent to onHandleIntent; there is nothing to do then.
        if (intent == null) {
            return;
        }
        final String intentName = intent.getAction();
        String filename;
        if ("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.action.LOAD".equals(intentName)) {
            setStatus(PlaylistStatus.LOADING);
            // Unless the intent overrides it, the default limit below is 1000·60·60·24 =
            // 86,400,000 ms.
            filename = intent.getStringExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME");
            // default max age of 1 day
            long maxAgeMillisecs = intent.getLongExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000l * 60l * 60l * 24l));
            // The error broadcast then carries only the ERROR_LOADING status, since broadcastError
            // omits a null filename.
            if (filename==null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // load and broadcast the existing playlist ...
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // loadPlaylist returns null on cancellation without setting a cancelled status, so
            // this check separates a cancel from a failure. An expander left over from an earlier
            // EXPAND in the same instance is also tested here.
            if (  cancelled
                    || ( fileLoader != null
                    && fileLoader.isCancelled() )
                    || ( expander != null
                    && expander.isCancelled() )
                    ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The static field is assigned before sendBroadcast, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            if (loadedPlaylist != null) {
                Intent successIntent = new Intent();
                successIntent.setAction("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_LOADED");
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio364135_PlaylistManager.playlist = loadedPlaylist;
                successIntent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME", filename);
                successIntent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                localBroadcastManager.sendBroadcast(successIntent);
            } else {    // broadcast the failure
                // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader reported FAILED without throwing.
                Intent failedIntent = new Intent();
                failedIntent.setAction("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                failedIntent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.STATUS", status.name());
                failedIntent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(failedIntent);
            }
        } else if ("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.action.EXPAND".equals(intentName)) {
            setStatus(PlaylistStatus.EXPANDING);
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            // expand the current basic playlist
            Playlist basicPlaylist = Audio364135_PlaylistManager.playlist;
            Playlist expandedPlaylist = null;
            String expandedFilename = null;
            if (basicPlaylist != null) {
                String playlistId = basicPlaylist.id;
                // All four array ids must be supplied; getStringArray throws
                // Resources.NotFoundException for an id it cannot find, such as the default 0.
                filesResId = intent.getIntExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                expandedFilename = intent.getStringExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME");
                // Saving happens only when the flag is true and the filename is not the empty
                // string.
                boolean saveExpanded = ( !"".equals(expandedFilename)
                        && intent.getBooleanExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );

                // expand basic playlist ...
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field rather than a local so onStartCommand and onDestroy can
                        // cancel it while expand runs; origin, directory, prefix and suffix are
                        // copied from the basic playlist before expanding.
                        expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.origin = basicPlaylist.origin;
                            expander.directory = basicPlaylist.directory;
                            expander.prefix = basicPlaylist.prefix;
                            expander.suffix = basicPlaylist.suffix;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked again after expand because a CANCEL can arrive from the main thread
                // while expand is running.
                if ( expander != null
                        && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Order: AudioService is notified, the static playlist is replaced,
                // PLAYLIST_EXPANDED is sent, and only then the optional save runs. Receivers
                // therefore get the expanded broadcast before any PLAYLIST_SAVED or save error.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.notifyPlaylistExpanded(expandedPlaylist);
                    // broadcast the newly expanded playlist ...
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio364135_PlaylistManager.playlist = expandedPlaylist;
                    broadcastIntent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    if (saveExpanded) {
                        savePlaylist(expandedPlaylist, expandedFilename);
                    }
                }   else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Reached when EXPAND comes before any successful LOAD or setCurrentPlaylist; the
                // error broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.action.SAVE".equals(intentName)) {
            // Saves whatever the static playlist holds; savePlaylist sets SAVING again itself, and
            // a null playlist or empty filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.action.CANCEL".equals(intentName)) {
            // handled by onStartCommand()
        }
    }


    /**
     * Reads the playlist file. Returns null if reading was cancelled or failed, or if the
     * playlist is older than okIfOlderThanMs (a value of 0 or less disables this check).
     */
    private Playlist loadPlaylist(final String filename, final long okIfOlderThanMs) {
        Playlist resultList = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before load, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // if the file content is read ...
                if ( !fileLoader.isCancelled()
                        && fileLoader.state != Playlist.PlaylistFile.FileState.FAILED ) {
                    // ... and it's not too old, use it
                    long diff = now - fileLoader.timestamp;
                    // Example: with a limit of 86,400,000 ms and a timestamp 25 hours old, diff is
                    // 90,000,000, which exceeds the limit, so the result is STALE. A timestamp in
                    // the future gives a negative diff and is also stale.
                    if ( okIfOlderThanMs > 0
                            && ( diff < 0
                            || ( diff > okIfOlderThanMs ) ) ) {
                        setStatus(PlaylistStatus.STALE);
                        return resultList;
                    }
                    // FRESH and the AudioService notice happen only on this path; a cancelled or
                    // FAILED loader leaves the status at LOADING.
                    resultList = new Playlist(fileLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(resultList);
                }
            } catch(FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return resultList;

    }

    /**
     * Static accessors let other classes in the package read or replace the shared playlist
     * without starting the service.
     */
    static Playlist getCurrentPlaylist() {
        return playlist; }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio364135_PlaylistManager.playlist = currentPlaylist; }

    /**
     * True during EXPANDING as well as LOADING, judged only from the persisted status.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Also true during EXPANDING, not just SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Reads the persisted status from the fixed preferences file, so any ContextWrapper in the app
     * works; UNKNOWN is returned when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.evretec.churchbells.sounds.Audio364135.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String keyName = "STATUS";
            if (prefs.contains(keyName)) {
                status = PlaylistStatus.valueOf(prefs.getString(keyName, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status; }

    private void savePlaylist(final Playlist playlist, final String saveFilename) {
        if (playlist == null
                || saveFilename == null
                || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces fileLoader with a saver, so a CANCEL arriving now marks the saver; onDestroy
        // leaves it alone because the status is SAVING.
        this.fileLoader = new Playlist.PlaylistFile(playlist);
        try {
            fileLoader.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(saveFilename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread; its boolean result is not checked.
     */
    private void saveStatus(final String keyName, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.evretec.churchbells.sounds.Audio364135.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a CANCEL takes effect even while
     * an earlier intent is still in onHandleIntent. The CANCEL intent is still queued afterwards
     * and onHandleIntent ignores it; stopSelf ends the service, which triggers onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // only the cancel action is handled outside onHandleIntent()
        if (intent != null) {
            final String intentName = intent.getAction();
            if ("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.action.CANCEL".equals(intentName)) {
                this.cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receivers learn which file was written from the FILENAME extra.
     */
    private void broadcastPlaylistSaved(final String saveFilename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME", saveFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is always included and carries the status set just before the call;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String optFilename, String optPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.churchbells.sounds.Audio364135.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.STATUS", status.name());
        if (optFilename != null) {
            intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.FILENAME", optFilename);
        }
        if (optPlaylistId != null) {
            intent.putExtra("com.evretec.churchbells.sounds.PlaylistManager.extra.PLAYLIST_ID", optPlaylistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
