/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE
 * requests. Loading and saving go through a Playlist.PlaylistLoader, while expansion builds a
 * Playlist.PlaylistExpander from four string-array resources. Every status change passes through
 * setStatus, which writes both a volatile field and shared preferences, so the static readStatus
 * helpers can query progress from any context. The static currentPlaylist is set by a successful
 * load or expand and read by later expand and save requests, so one of those, or
 * setCurrentPlaylist, must come first.
 */
package com.elratec.berbezakastathomasarya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602638216_1dee30d093_PlaylistManager extends IntentService
{
    /**
     * ACTION_EXPAND is package-visible, unlike the other three actions, so same-package code can
     * build expand requests itself; only loads have a factory, createLoadIntent.
     */
    private static final String ACTION_LOAD = "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process get
     * these.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear both in requests and in outgoing broadcasts;
     * EXTRA_STATUS always carries a PlaylistStatus constant name.
     */
    static final String EXTRA_FILENAME = "com.elratec.berbezakastathomasarya.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elratec.berbezakastathomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.elratec.berbezakastathomasarya.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elratec.berbezakastathomasarya.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.elratec.berbezakastathomasarya.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.elratec.berbezakastathomasarya.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elratec.berbezakastathomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elratec.berbezakastathomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elratec.berbezakastathomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file under this name holds one key, PREF_STATUS, written by saveStatus and
     * read by readStatus.
     */
    private static final String PREFS_NAME = "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared by getCurrentPlaylist,
     * setCurrentPlaylist and every request.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return Audioplayer_1602638216_1dee30d093_PlaylistManager.currentPlaylist; }

    public Audioplayer_1602638216_1dee30d093_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1602638216_1dee30d093_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602638216_1dee30d093_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, whose check requires
        // maxAgeMillis > 0, so the saved playlist loads whatever its timestamp; leaving the extra
        // out would apply one day instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; only loads, or a loader not in SAVING status,
        // are marked cancelled when the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, not after queued work, so a
            // running load or expand can see the flags. cancelRequested is never reset, so later
            // loads and expands handled by this same instance report cancellation.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent, ACTION_CANCEL included, is still queued to the worker; onHandleIntent does
        // nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before the filename check, so isLoading reports true from the moment the
                // load is picked up.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default max age is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null filename is left out of the error broadcast, while an empty one is
                // included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins even over a successful load: the result is dropped and FRESH
                // is overwritten with CANCELLED_LOADING.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // already sees the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }

                // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared current playlist; if none is set, or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a write to the static field from elsewhere cannot swap the
                // source during expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                final String playlistId = sourcePlaylist.id;

                // Each id must name a string-array resource; a missing extra yields 0, which
                // getStringArray cannot resolve, so it throws.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is turned off only for an empty filename; with a null filename the flag
                // is still read, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }
                else if (sourcePlaylist != null) {

                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander is published to the field before the long expand call, so
                        // onStartCommand and onDestroy can cancel it meanwhile; the id and title
                        // come through the constructor and the other metadata is copied below.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] filenamesArray = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = sourcePlaylist.author;
                            expander.artworkUrl = sourcePlaylist.artworkUrl;
                            expander.category = sourcePlaylist.category;
                            expander.language = sourcePlaylist.language;
                            playlist = expander.expand(filenamesArray, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that lands during expand discards any built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED is set before AudioService is told and before currentPlaylist is
                    // replaced, so a later ACTION_SAVE writes the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // broadcast that the playlist has been expanded
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Runs after the broadcast on the same thread; the status then moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null when the playlist is stale, cancelled, failed or unreadable. The status is set
     * on every path except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Every path through the try block returns, so setStatus(error) is reached only from a
        // catch, and both catches assign error.
        final PlaylistStatus error;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before load, so the playlist's age is measured from the start
                // of loading and loading time is not counted.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {

                    // Example: with the default one-day max age, 86,400,000 ms, a timestamp two
                    // days old gives an age of 172,800,000, which is larger, so the result is
                    // STALE. A negative age, from a timestamp in the future, is also STALE.
                    long playlistAge = currentTimeMillis - loader.timestampMillis;

                    // a playlist older than the max age is reported as stale
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
                // A cancel without an error sets no status here and leaves LOADING; the caller's
                // cancel check then sets CANCELLED_LOADING.
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } catch (FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                error = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            setStatus(error);
        }
        return null;
    }

    /**
     * error stays true unless loader.save returns normally; an invalid argument or an IOException
     * both end in ERROR_SAVING plus an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = true;
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance's broadcasts, and the preference serves the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reads the current status, so each caller sets the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Only saveStatus writes this key, always with an enum constant name, so valueOf resolves it;
     * with no key stored yet the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void saveStatus(String prefName, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which use
     * a shorter prefix.
     */
    public static String getActionPrefix() { return "com.elratec.berbezakastathomasarya.Audioplayer_1602638216_1dee30d093.PlaylistManager."; }

    /**
     * Sets the source for a later expand or save without sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
}
