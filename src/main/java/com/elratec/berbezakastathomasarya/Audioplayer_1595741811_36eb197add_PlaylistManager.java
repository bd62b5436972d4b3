package com.elratec.berbezakastathomasarya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 * An {@link IntentService} subclass for loading, expanding and saving a
 * {@link Playlist} (in a background thread) and broadcasting a message when
 * the operation completes.  The message indicates whether the operation
 * succeeded or failed, and includes the pathname of the file and/or the
 * playlist id of the playlist concerned.
 */
public class Audioplayer_1595741811_36eb197add_PlaylistManager extends IntentService
{

    /** Indicates the status of the PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /** The broadcast manager for broadcasting success/error messages. */
    private LocalBroadcastManager broadcastManager = null;


    /** The PlaylistLoader instance for this PlaylistManager. */
    private volatile Playlist.PlaylistLoader playlistStorage = null;


    /**
     * The PlaylistExpander instance used for expanding playlists.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;


    /**
     * Set to 'true' when cancellation is requested.
     */
    private volatile boolean cancelled = false;


    /**
     * A reference to the last {@link Playlist} that was loaded or expanded.
     * It may also be set via the {@link #setLoadedPlaylist(Playlist)}
     * method and retrieved by calling {@link #getLoadedPlaylist()}.
     */
    private static Playlist lastPlaylist = null;



    /*
     * Base names used to construct the intent actions, intent extras and
     * broadcasts used by the PlaylistManager class.
     */
    /** The base name of the PlaylistManager actions, broadcasts and preferences. */
    private static final String PLAYLIST_MANAGER_CLASS_NAME =
            "com.sampledev.berbezakastathomasarya.Audioplayer_1595741811_36eb197add.PlaylistManager";

    /** The prefix of all PlaylistManager intent extras. */
    private static final String EXTRAS =
            "com.sampledev.berbezakastathomasarya.PlaylistManager.extra";

    /** The name of the STATUS extra for PlaylistManager intent supplied data. */
    private static final String STATUS_EXTRA = EXTRAS + ".STATUS";

    /** The name of the FILENAME extra for PlaylistManager intent supplied data. */
    private static final String FILENAME_EXTRA = EXTRAS + ".FILENAME";

    /** The name of the PLAYLIST_ID extra for PlaylistManager intent supplied data. */
    private static final String PLAYLIST_ID_EXTRA = EXTRAS + ".PLAYLIST_ID";

    /** The name of the MAX_AGE_MILLISECONDS extra for PlaylistManager intent supplied data. */
    private static final String MAX_AGE_MILLISECONDS_EXTRA =
            EXTRAS + ".MAX_AGE_MILLISECS";

    /** The name of the FILES_RES_ID extra for PlaylistExpander intent supplied data. */
    private static final String FILES_RES_ID_EXTRA =
            EXTRAS + ".FILES_RES_ID";

    /** The name of the TITLES_RES_ID extra for PlaylistExpander intent supplied data. */
    private static final String TITLES_RES_ID_EXTRA =
            EXTRAS + ".TITLES_RES_ID";

    /** The name of the DESCRIPTIONS_RES_ID extra for PlaylistExpander intent supplied data. */
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            EXTRAS + ".DESCRIPTIONS_RES_ID";

    /** The name of the TRACK_TYPES_RES_ID extra for PlaylistExpander intent supplied data. */
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            EXTRAS + ".TRACK_TYPES_RES_ID";

    /** The name of the SAVE_AFTER_EXPANDING extra for PlaylistExpander intent supplied data. */
    private static final String EXPAND_SAVE_EXTRA =
            EXTRAS + ".SAVE_AFTER_EXPANDING";



    /*
     * The intent actions broadcast by the PlaylistManager class.
     */
    /** The name of the BROADCAST portion of all PlaylistManager intent
     * broadcast strings. */
    private static final String BROADCAST = PLAYLIST_MANAGER_CLASS_NAME +
            ".broadcast";

    /** Action of ERROR broadcasts */
    private static final String ERROR = BROADCAST + ".ERROR";

    /** Action of PLAYLIST_LOADED broadcasts */
    private static final String PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";

    /** Action of PLAYLIST_NOT_LOADED broadcasts */
    private static final String PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";

    /** Action of PLAYLIST_EXPANDED broadcasts */
    private static final String PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";

    /** Action of PLAYLIST_SAVED broadcasts */
    private static final String PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";



    /*
     * The intent actions for requesting the loading, expanding, saving and
     * cancelling of playlists.
     */
    /** The name of the ACTION portion of all PlaylistManager intent action
     * strings. */
    private static final String ACTION = PLAYLIST_MANAGER_CLASS_NAME + ".action";

    /** Value supplied to an Intent's action to request a playlist load. */
    private static final String LOAD_PLAYLIST_ACTION = ACTION + ".LOAD";

    /** Value supplied to an Intent's action to request a playlist expansion. */
    private static final String EXPAND_PLAYLIST_ACTION = ACTION + ".EXPAND";

    /** Value supplied to an Intent's action to request a playlist save. */
    private static final String SAVE_PLAYLIST_ACTION = ACTION + ".SAVE";

    /**
     * Value supplied to an Intent's action to request cancelling
     * a playlist load or expand operation.
     */
    private static final String CANCEL_PLAYLIST_ACTION = ACTION + ".CANCEL";




    /**
     * Default constructor (required by {@link android.app.Service}).
     */
    public Audioplayer_1595741811_36eb197add_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1595741811_36eb197add_PlaylistManager");
    }

    //////////////////////////  Class Methods  ///////////////////////////


    /**
     * Method to be called to create intent values for the
     * {@link #LOAD_PLAYLIST_ACTION} for an activity that wants to load a
     * playlist.
     *
     * @param packageContext Application context from which
     * to create the explicit intent.
     *
     * @param filename The name of the file being loaded.
     *
     * @return An {@link Intent} for the {@link #LOAD_PLAYLIST_ACTION}
     */
    static Intent createLoadIntent
                (final Context packageContext, final String filename)
    {
        // The component is set explicitly, so the intent is delivered only to this service,
        // whatever the action string.
        final Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null,
                packageContext,
                Audioplayer_1595741811_36eb197add_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // 0 disables the age check in loadPlaylist, so a load started from this intent is never
        // rejected as STALE. Leaving the extra out would instead apply the 24-hour default in
        // onHandleIntent.
        intent.putExtra(MAX_AGE_MILLISECONDS_EXTRA, 0L);
        return intent;
    }


    /**
     * Returns the status of the PlaylistManager as recorded by the
     * {@link SharedPreferences} file for this class.
     *
     * @param packageContext The context in which this PlaylistManager is
     * running.
     *
     * @return The current playlist manager status.
     */
     static PlaylistStatus getStatus (final ContextWrapper packageContext)
     {
        // UNKNOWN is returned only when no status has ever been written to this preferences file.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get the shared preferences
        final SharedPreferences prefs =
                packageContext.getSharedPreferences(
                        PLAYLIST_MANAGER_CLASS_NAME,
                        MODE_PRIVATE);
        // The status is read from preferences rather than the instance field because callers have
        // no service instance. The value persists after the service is destroyed.
        if ((null != prefs) && prefs.contains("STATUS"))
        {
            final String statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // Stored names always come from PlaylistStatus.name() in putStatus. Renaming or
            // removing a constant makes valueOf throw IllegalArgumentException for a value already
            // stored.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
     }

    /**
     * Getter for the prefix of the PlaylistManager action and broadcast
     * strings.
     *
     * @return The prefix of the actions and broadcasts that are
     * supplied to or from this class.
     */
    public static String getPrefix ()
    {
        // The trailing dot lets receivers match every action and broadcast by prefix. The extra
        // names use a different base string and do not start with this prefix.
        return PLAYLIST_MANAGER_CLASS_NAME + ".";
    }

    /**
     * Sets the playlist that later expand and save requests operate on.
     *
     * @param playlist The newly-loaded playlist.
     */
    static void setLoadedPlaylist (Playlist playlist)
    {
        // No service is started here. The next EXPAND or SAVE request works on this playlist.
        lastPlaylist = playlist;
    }

    /**
     * Returns the last {@link Playlist} that was loaded, expanded or set by
     * the {@link #setLoadedPlaylist(Playlist)} method.
     *
     * @return The last playlist, or null if none has been set.
     */
    static Playlist getLoadedPlaylist ()
    {
        return lastPlaylist;
    }

    /**
     * Convenience method that retrieves the status of the PlaylistManager as
     * retrieved by {@link #getStatus(ContextWrapper)} and checks whether
     * the status is {@link PlaylistStatus#EXPANDING}.
     *
     * @param packageContext The application context to be used.
     *
     * @return 'true' if the status is {@link PlaylistStatus#EXPANDING},
     * 'false' otherwise.
     */
    static boolean isExpanding (final ContextWrapper packageContext)
    {
        final PlaylistStatus pmStatus = getStatus(packageContext);
        return (pmStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method that retrieves the status of the PlaylistManager as
     * retrieved by {@link #getStatus(ContextWrapper)} and checks whether
     * the status is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param packageContext The application context to be used.
     *
     * @return 'true' if the status is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}, 'false' otherwise.
     */
    static boolean isLoadingOrExpanding (final ContextWrapper packageContext)
    {
        final PlaylistStatus pmStatus = getStatus(packageContext);
        return ((pmStatus == PlaylistStatus.LOADING) ||
                (pmStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Convenience method that retrieves the status of the PlaylistManager as
     * retrieved by {@link #getStatus(ContextWrapper)} and checks whether
     * the status is {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param packageContext The application context to be used.
     *
     * @return 'true' if the status is {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}, 'false' otherwise.
     */
    static boolean isSavingOrExpanding (final ContextWrapper packageContext)
    {
        final PlaylistStatus pmStatus = getStatus(packageContext);
        return ((pmStatus == PlaylistStatus.SAVING) ||
                (pmStatus == PlaylistStatus.EXPANDING));
    }


    /////////////////////////////////////////////////////////////
    /////////////////////  Private Methods  /////////////////////
    /////////////////////////////////////////////////////////////


    /**
     * Loads the playlist from the local file identified by
     * <code>filename</code>.
     *
     * @param filename The name of the local file from which to load
     * the playlist.
     *
     * @param maxAgeMilliseconds The maximum accepted age of the loaded
     * playlist.  An older (or future-dated) playlist is rejected with the
     * status {@link PlaylistStatus#STALE}.  A value of <= 0 accepts a
     * playlist of any age.
     *
     * @return A {@link Playlist}, if one was loaded or <code>null</code>
     * otherwise.
     */
    private Playlist loadPlaylist
                            (final String filename,
                            final long maxAgeMilliseconds)
    {
        // On every path that sets no playlist, null is returned, and the caller reports
        // PLAYLIST_NOT_LOADED with the current status.
        Playlist aPlaylist = null;
        // This is kept in a field so that onStartCommand and onDestroy can cancel the load from
        // the main thread while it runs here.
        playlistStorage = new Playlist.PlaylistLoader();
        if (null != playlistStorage)
        {
            // When the loader reports cancellation, no status is set here; an error it reports
            // without throwing sets ERROR_LOADING. Null is returned in both cases.
            try
            {
                // Note when the load request is received
                final long currMilliseconds = System.currentTimeMillis();
                // Load the file
                playlistStorage.load(
                        this, filename);
                // If the file was loaded, get & process the playlist
                if (!playlistStorage.isCancelled() &&
                        !playlistStorage.hasError())
                {
                    // Check the age of the playlist
                    final long playlistAge = (currMilliseconds -
                            playlistStorage.timestampMillis);
                    // The age is measured from the moment the request arrived, so time spent
                    // loading does not count. With the 24-hour default (86,400,000 ms), a playlist
                    // stamped 90,000,000 ms before the request is STALE. A timestamp later than
                    // the request gives a negative age and is also rejected, but only when a
                    // positive limit is set.
                    if ((maxAgeMilliseconds > 0L) &&
                            ((playlistAge < 0L) ||
                                    (playlistAge > maxAgeMilliseconds)))
                    {
                        // A stale playlist is neither stored, returned nor passed to AudioService.
                        setStatus(PlaylistStatus.STALE);
                        return aPlaylist;
                    }
                    // Play what we got
                    aPlaylist = playlistStorage.getPlaylist(this);
                    // Indicate success
                    setStatus(PlaylistStatus.FRESH);
                    // Update the global reference to the loaded playlist
                    AudioService.onPlaylistLoaded(aPlaylist);
                }
                else if (playlistStorage.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return aPlaylist;
    }


    /**
     * Writes <code>playlistToSave</code> to the file specified
     * by the <code>filename</code> argument.  If <code>playlistToSave</code>
     * is <code>null</code>, <code>filename</code> is <code>null</code> or
     * empty, or some error occurred, then an error broadcast is sent.
     * <p/>
     * Broadcasts {@link #PLAYLIST_SAVED} if successful, or
     * {@link #ERROR} with {@link PlaylistStatus#ERROR_SAVING} if not.
     *
     * @param playlistToSave The playlist to be saved to the file
     * specified by <code>filename</code>.
     *
     * @param filename The name of an existing or new file to which to
     * save the <code>playlistToSave</code>.
     */
    private void savePlaylist(final Playlist playlistToSave,
            final String filename)
    {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING.
        if ((playlistToSave != null) && (filename != null) &&
                (!"".equals(filename)))
        {
            // The loader is built around the playlist being saved. While SAVING, playlistStorage
            // therefore holds a saver, and onDestroy leaves it alone.
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(
                    playlistToSave);
            if (null == playlistStorage)
            {
                return;
            }
            try
            {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This return is what keeps a successful save from reaching the error broadcast
                // below.
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        // The filename may be null here; broadcastError then leaves the extra out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Sets the instance field {@link #status} value and also calls the
     * {@link #putStatus(String, PlaylistStatus)} method to set its value in
     * the {@link SharedPreferences} for use by external callers of
     * {@link #getStatus(ContextWrapper)}.
     *
     * @param newStatus The new value to be set for the class's status.
     */
    private void setStatus (final PlaylistStatus newStatus)
    {
        // Update the instance field
        status = newStatus;
        // Also write the new status to the PlaylistManager's shared
        // preferences file, so that other components can determine the
        // status of the PlaylistManager
        putStatus("STATUS", newStatus);
    }


    /**
     * Broadcasts to any interested receivers that the playlist specified
     * by the <code>filename</code> argument has been successfully saved.  The
     * broadcast action is {@link #PLAYLIST_SAVED}.
     *
     * @param filename The name of the file that was saved.
     */
    private void broadcastPlaylistSaved (final String filename)
    {
        // The FILENAME extra is sent even when it is null.
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Stores a status value in the {@link SharedPreferences} of this class using
     * the <code>prefName</code> as the preference name and the name of
     * <code>prefValue</code> as the value for that preference.
     *
     * @param prefName The non-null name for the shared preference to be set.
     *
     * @param prefValue The non-null value to be stored under the given
     * <code>prefName</code>.
     */
    private void putStatus
                    (final String prefName, final PlaylistStatus prefValue)
    {
        // This is the same file and key that getStatus reads.
        final SharedPreferences prefs =
                getSharedPreferences(
                PLAYLIST_MANAGER_CLASS_NAME,
                MODE_PRIVATE);
        if (null != prefs)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor)
            {
                prefsEditor.putString(prefName, prefValue.name());
                // commit writes synchronously, so by the time setStatus returns, other components
                // calling getStatus see the new value.
                prefsEditor.commit();
            }
        }
    }


    /**
     * Broadcasts an error message to any interested Broadcast Receivers.  The
     * broadcast intent always includes the {@link #status} value in
     * the <code>STATUS_EXTRA</code> extra, plus the file that was being
     * operated upon and the playlist ID of the playlist concerned, if
     * they are non-<code>null</code>.
     *
     * @param filename The name of the file that encountered an error,
     * or <code>null</code>.
     *
     * @param playlistId The playlist ID of the playlist that encountered an
     * error, or <code>null</code>.
     *
     */
    private void broadcastError
                            (final String filename, final String playlistId)
    {
        // The STATUS extra comes from the instance field, so every caller must call setStatus
        // before this method.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }


    ////////////////////////////////////////////////////////
    ////////////  Superclass Override Methods  ////////////
    ////////////////////////////////////////////////////////
    /**
     * Called when this (the PlaylistManager) instance is first created.  Sets
     * up the local broadcast manager used for the result broadcasts.
     */
    @Override
    public void onCreate ()
    {
        super.onCreate();
        // The manager is obtained here rather than in the constructor because the service has no
        // usable context until onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Implements the onDestroy() method to cancel any requests in process.
     * <p/>
     * Checks whether the loader is currently loading a playlist (unless a
     * save is in progress) and whether the expander is currently expanding
     * one.  If so, tells them to cancel that request since this service has
     * been destroyed.
     */
    @Override
    public void onDestroy ()
    {
        // Interrupt any currently-running playlist load or playlist expansion
        if (status != PlaylistStatus.SAVING)
        {
            // This is skipped during a save because playlistStorage then holds the saver, and
            // cancelling it could cut a write short.
            if ((playlistStorage != null) &&
                (playlistStorage.isLoading() || playlistStorage.isParsing()))
            {
                // Tell the PlaylistLoader to halt processing
                playlistStorage.state
                = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expansion is interrupted whatever the status, including the expand step that precedes
        // a save-after-expanding.
        if ((playlistExpander != null) &&
                (playlistExpander.isExpanding() || playlistExpander.isBuilding()))
        {
            // Tell the PlaylistExpander to halt processing
            playlistExpander.cancel();
        }
        // And perform the normal destroy() operation
        super.onDestroy();
    }


    /////////////////////////////////////////////////////////////////////////
    /////////////////  Superclass's Abstract Method Override  ///////////////
    /////////////////////////////////////////////////////////////////////////

    /**
     * Called by {@link IntentService} (running in a worker thread)
     * for each intent supplied to {@link Context#startService(Intent)}.
     * <p/>
     * This implementation checks the following actions and either performs
     * the following processing if the action is recognized or ignores the
     * request if it isn't:
     * <p/>
     * {@link #LOAD_PLAYLIST_ACTION}:  Loads the playlist from the specified
     * local file.
     * <p/>
     * {@link #EXPAND_PLAYLIST_ACTION}:  Expands the last loaded playlist and
     * optionally saves it.
     * <p/>
     * {@link #SAVE_PLAYLIST_ACTION}:  Saves the last playlist under
     * the given <code>filename</code>;
     * <p/>
     * {@link #CANCEL_PLAYLIST_ACTION}:  Does nothing here; cancelling is
     * carried out in {@link #onStartCommand(Intent, int, int)}.
     * <p/>
     * Any other action value is ignored.
     *
     * @param intent The {@link Intent} value supplied by the call to
     * {@link Context#startService(Intent)} used to start this
     * {@link IntentService}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action))
            {
                // LOADING is written to preferences first, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                Playlist thePlaylist = null;
                // This default applies only when the extra is missing. 24 * 60 * 60 * 1000 =
                // 86,400,000 fits in an int before widening to long.
                long maxAgeMilliseconds =
                        intent.getLongExtra(MAX_AGE_MILLISECONDS_EXTRA,
                                24 * 60 * 60 * 1000);  // defaults to 24 hours
                // Require the filename to be specified in all load requests
                if ((filename == null) || "".equals(filename))
                {
                    // An empty or missing filename is an ERROR broadcast, not PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Any cancellation flag takes precedence over a returned playlist. That
                    // includes the one set by onStartCommand after loading finished.
                    thePlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Only send a "loaded" or "not loaded" broadcast if the
                    // request wasn't cancelled
                    if (cancelled ||
                            ((playlistStorage != null) &&
                                    playlistStorage.isCancelled()) ||
                            ((playlistExpander != null) &&
                            playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (thePlaylist != null)
                    {
                        // Remember which playlist is currently loaded
                        final Playlist loadedPlaylist = thePlaylist;
                        if (loadedPlaylist != null)
                        {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction
                                    (PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory
                                    (Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is updated before the broadcast, so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            lastPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra
                                        (FILENAME_EXTRA, filename);
                            playlistLoadedIntent.putExtra
                                    (PLAYLIST_ID_EXTRA,
                                            loadedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        // The status left by loadPlaylist goes in STATUS_EXTRA so receivers can
                        // tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction
                                (PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory
                                (Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra
                                (STATUS_EXTRA, status.name());
                        playlistNotLoadedIntent.putExtra
                                (FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            }
            else if (EXPAND_PLAYLIST_ACTION.equals(action))
            {
                // EXPANDING is set before any check, so even a missing playlist is reported
                // through the ERROR_EXPANDING branch below.
                setStatus(PlaylistStatus.EXPANDING);
                String oldPlaylistId = null;
                Playlist unexpandedPlaylist =
                        Audioplayer_1595741811_36eb197add_PlaylistManager.getLoadedPlaylist();
                Playlist expandedPlaylist = null;
                // These ids stay 0 unless supplied. getStringArray throws
                // Resources.NotFoundException for an id that names no string-array resource,
                // including 0.
                int titlesResId = 0;
                int trackTypesResId = 0;
                int descriptionsResId = 0;
                int filesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                // Expansion requires a previously loaded playlist
                if (unexpandedPlaylist != null)
                {
                    oldPlaylistId = unexpandedPlaylist.id;
                    filesResId =
                            intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    titlesResId =
                            intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    descriptionsResId =
                            intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    trackTypesResId =
                            intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
                    // after expanding.
                    saveAfterExpanding =
                                    (!"".equals(filename)) &&
                                    intent.getBooleanExtra(
                                        EXPAND_SAVE_EXTRA, false);

                    // A cancel that arrived before expansion began skips building the expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        Resources packageResources = getResources();
                        if (packageResources != null)
                        {
                            // This is kept in a field so onStartCommand and onDestroy can cancel
                            // the expansion from the main thread.
                            playlistExpander = new Playlist.PlaylistExpander
                                    (unexpandedPlaylist.id,
                                            unexpandedPlaylist.title);
                            if (null != playlistExpander)
                            {
                                final String[] files =
                                        packageResources.getStringArray(filesResId);
                                final String[] titlesArray =
                                        packageResources.getStringArray(titlesResId);
                                final String[] descriptionsArray =
                                        packageResources.getStringArray(
                                                descriptionsResId);
                                final String[] trackTypesArray =
                                        packageResources.getStringArray(trackTypesResId);
                                // The unexpanded playlist's metadata is copied onto the expander
                                // before build, so the expanded playlist carries it over.
                                playlistExpander.description =
                                        unexpandedPlaylist.description;
                                playlistExpander.author =
                                        unexpandedPlaylist.author;
                                playlistExpander.category =
                                        unexpandedPlaylist.category;
                                playlistExpander.artworkUrl =
                                        unexpandedPlaylist.artworkUrl;
                                expandedPlaylist = playlistExpander.expand
                                                (files, titlesArray, descriptionsArray,
                                                        trackTypesArray).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // reported as EXPANDED.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update the global reference to the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory
                                    (Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is updated before broadcasting, so receivers and a
                            // later SAVE see the expanded playlist.
                            lastPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs only after PLAYLIST_EXPANDED has gone out, so receivers
                        // get that broadcast before PLAYLIST_SAVED or a save error. The status
                        // then moves on from EXPANDED.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_PLAYLIST_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename  = intent.getStringExtra(FILENAME_EXTRA);
                // This saves whichever playlist was last loaded, expanded or set. If none exists,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
            else if (CANCEL_PLAYLIST_ACTION.equals(action))
            {
                // Nothing to do here; the cancelling is carried out
                // in onStartCommand().
            }
        }
    }


    /**
     * Called when something calls {@link Context#startService(Intent)}.  Checks
     * the intent action to see whether to cancel the running load or expand
     * operation and stop the service; then continues with the normal
     * processing.
     *
     * @param intent The {@link Intent} value supplied by the call to
     *               {@link Context#startService}.
     *
     * @param flags Additional data about the start request.
     *
     * @param startId A unique integer representing this specific request to
     * start.
     *
     * @return The value returned by the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as startService is called, ahead of any intents
        // still queued for the worker. That lets a cancel reach a running load or expansion.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (CANCEL_PLAYLIST_ACTION.equals(action))
            {
                // The flag is set first, so a request that has not yet reached its cancellation
                // check still sees it.
                cancelled = true;
                // Proactively set the status to cancel the requests
                if (playlistStorage != null)
                {
                    playlistStorage.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ((playlistExpander != null))
                {
                    playlistExpander.cancel();
                }
                // Stopping here ends the service once the worker finishes. The current operation
                // halts only through the flags above.
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
