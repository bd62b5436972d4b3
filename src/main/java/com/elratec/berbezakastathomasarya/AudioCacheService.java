/*
 * Runs a background Android service that owns the active audio cache map. It sends downloads,
 * loads, saves and merges of cache files to separate worker services, and passes their outcomes on
 * to the app as local broadcasts. Commands arrive either as start intents in onStartCommand or as
 * direct calls through the binder. Results come back to four inner BroadcastReceivers registered
 * in onCreate, which update the map, the pending-URL set and the active-download count. All these
 * paths share the current map, its filename and a static registry of maps keyed by filename, and a
 * status callback stamps every change so isDirty can tell when a save is due. Downloads keep the
 * service in the foreground until no unfinished explicit download is left, and at that point a
 * changed cache is saved.
 */
package com.elratec.berbezakastathomasarya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every receiver and listener below is an inner class or an instance field that reaches back into
 * this object, so all of them read and write the same map, filenames, timestamps and counters on
 * whichever thread delivers their callbacks.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance, and clients call the public
        // methods such as download, selectCache and cancelDownload through it rather than through
        // intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Initialised first because download and deleteFile ask NetworkUtils for a Wi-Fi
        // connection before doing any work.
        NetworkUtils.init(this);

        // All traffic goes through this process-local broadcaster rather than system-wide
        // broadcasts, both the worker results received here and the status sent to the app.
        this.localBroadcaster =
                LocalBroadcastManager.getInstance(this);

        // get the notification manager
        this.notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE
                );

        // create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create a notification channel
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // configure
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Low importance, no badge, no lights, no vibration and a secret lock-screen
            // visibility keep the repeated download progress updates silent and out of sight.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // The channel id audio_cache must match the id passed to the builder in
            // getNotificationBuilder, or the download notification is not shown on Android 8 and
            // later. The block is limited to that level because NotificationChannel only exists
            // from API 26.
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this only replaces it when it has been
        // set to null or to the shared AudioCacheMap.EMPTY value.
        if (this.cacheMap == null ||
                this.cacheMap == AudioCacheMap.EMPTY)
        {
            // A new map gets the fixed default size and the delete listener. It is not registered
            // under any filename until a cache is selected, saved or activated.
            this.cacheMap =
                    new AudioCacheMap(getDefaultCacheSize(), this.mapListener);
        }

        // connect the broadcast listener to the map
        this.cacheMap.statusListener = this.broadcastListener;

        // create broadcast receiver for file downloader
        if (this.downloaderReceiver == null)
        {
            // Each receiver is created and registered only while its field is null. onDestroy
            // unregisters it and sets the field back to null, so a recreated service registers
            // fresh receivers.
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED"
                    );
            intentFilter.addAction(
                    "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING"
            );
            intentFilter.addAction(
                    "com.example.audioplayer.FileDownloader.broadcast.PROGRESS"
            );
            intentFilter.addAction(
                    "com.example.audioplayer.FileDownloader.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.example.audioplayer.FileDownloader.broadcast.ERROR"
            );
            // The filters declare CATEGORY_DEFAULT so that intents tagged with it, as every intent
            // built in this service is, still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
            {

                this.localBroadcaster.registerReceiver(
                        downloaderReceiver,
                        intentFilter
                );
            }
        }

        // create broadcast receiver for saver task
        if (this.saverReceiver == null)
        {
            // The saver reports SAVED, CANCELLED or ERROR, and the saver receiver reacts only when
            // the reported filename equals savingFilename.
            IntentFilter intentFilter =
                    new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                this.localBroadcaster.registerReceiver(
                        saverReceiver,
                        intentFilter
                );
                // An empty string, not null, marks that no save is in flight. startSaver and the
                // saver receiver both compare against it with equals.
                this.savingFilename = "";
            }
        }

        // create broadcast receiver for loader task
        if (this.loaderReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                this.localBroadcaster.registerReceiver(
                        loaderReceiver,
                        intentFilter
                );
                // An empty string marks that no normal load is in flight, so loadCache will start
                // a load for any non-empty name.
                this.loadingFilename = "";
            }
        }

        // create broadcast receiver for updater task
        if (this.updaterReceiver == null)
        {
            // Updater results carry the KEY and PATH of a download that the downloader receiver
            // forwarded to a cache file other than the current one.
            IntentFilter intentFilter =
                    new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
            {
                this.localBroadcaster.registerReceiver(
                        updaterReceiver,
                        intentFilter
                );
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId)
    {
        // Dispatches on the action string. START and SET_ITEM only make sure the service is
        // running, and an action that matches none of the branches does nothing.
        String action = intent.getAction();
        if (action.equals("com.example.audioplayer.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE"))
        {
            String filename =
                    intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            // With no filename in the intent, the save falls back to the current cache file. If
            // that is empty too, startSaver ignores the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) &&
                    this.currentFilename != null &&
                    this.currentFilename.length() > 0)
            {
                filename = this.currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
            // last confirmed save start. For example, lastChangeTime 5000 against lastSaveTime
            // 4000 saves, while equal times skip the save.
            boolean onlyIfChanged =
                    intent.getBooleanExtra(
                            "com.example.audioplayer.extra.ONLY_IF_CHANGED",
                            false
                    );

            // save if needed
            if (!onlyIfChanged || this.isDirty())
            {
                this.saveCache(filename);
            }
        }
        else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE"))
        {
            String filename =
                    intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    this.currentFilename != null &&
                    this.currentFilename.length() > 0)
            {
                filename = this.currentFilename;
            }

            // Falls back to the current filename in the same way. loadCache ignores a null or
            // empty name, and also a name that is already being loaded.
            this.loadCache(filename);
        }
        else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra(
                    "com.example.audioplayer.extra.FROM_URI"
            );
            // OVERWRITE becomes the replace argument of download, which only decides whether an
            // already downloaded file with a present file is reused.
            boolean overwrite = intent.getBooleanExtra(
                    "com.example.audioplayer.extra.OVERWRITE",
                    false
            );
            boolean autoplay = intent.getBooleanExtra(
                    "com.example.audioplayer.extra.AUTOPLAY",
                    false
            );

            // The PendingIntent is passed to the downloader by download. The receivers look for it
            // again in the DOWNLOADED and updater SAVED broadcasts before firing it.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(
                            "com.example.audioplayer.extra.AUTOPLAY_INTENT"
                    );

            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra(
                    "com.example.audioplayer.extra.FROM_URI"
            );

            // deleteFile only acts on downloaded items while on Wi-Fi, and the outcome reaches the
            // app later as a DELETED or ERROR broadcast.
            this.deleteFile(fromUri);
        }

        // if we get killed, don't restart
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        // Only defers to the base class, so the cache map stays in memory.
        super.onLowMemory();
    }

    /**
     * Tracks the single save started by startSaver. A broadcast is handled only if its filename
     * equals savingFilename, so results for a save replaced by a later startSaver call with
     * another name are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) // our cache was saved
            {
                String filename = intent.getStringExtra(
                        "com.example.audioplayer.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFilename))
                {
                    // update last save time to when the save started, so changes made while it
                    // was in flight still count as unsaved
                    lastSaveTime = savingStartTime;

                    // notify
                    Intent savedIntent = new Intent();
                    // The worker result is passed on under the service's own SAVED action, so app
                    // code only has to listen for AudioCache broadcasts.
                    savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(savedIntent);

                    // Clearing savingFilename lets startSaver accept another save under the same
                    // name. Until then a repeated request for it is ignored.
                    savingFilename = "";

                    // load next cache?
                    if (nextFilename != null &&
                            nextFilename.length() > 0)
                    {
                        // A queued next cache is loaded only once the save has settled, whichever
                        // way it ended. loadCache also clears nextFilename itself when it starts
                        // that name.
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example.audioplayer.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFilename))
                {
                    // Cancellation is reported with its filename, while the error branch below
                    // uses broadcastError, which sends an empty FILE extra.
                    AudioCacheService.this.broadcastCancelled(filename);

                    savingFilename = "";

                    // load next cache?
                    if (nextFilename != null &&
                            nextFilename.length() > 0)
                    {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR"
                    .equals(action))
            {
                // our cache could not be saved
                String filename = intent.getStringExtra(
                        "com.example.audioplayer.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFilename))
                {
                    AudioCacheService.this.broadcastError();

                    savingFilename = "";

                    // load next cache?
                    if (nextFilename != null &&
                            nextFilename.length() > 0)
                    {
                        // Same follow-up as the other two outcomes, so a queued load does not wait
                        // forever behind a failed save.
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    // AudioCacheLoader broadcast receiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles two kinds of load. A normal load is matched against currentFilename or
         * loadingFilename. A merge-and-delete load, started by mergeAndDeleteCache, is flagged by
         * the MERGE_AND_DELETE extra and folds another cache file into the current one.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example.audioplayer.extra.FILENAME");
                // A LOADED broadcast with a missing or empty filename is ignored, and no state is
                // cleared.
                if (filename != null && filename.length() > 0)
                {
                    // merge-and-delete: merge the loaded cache and delete its file
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.example.audioplayer.extra.MERGE_AND_DELETE",
                            false
                    );
                    if (mergeAndDelete)
                    {
                        // deleted becomes true only when the registry held a map for the loaded
                        // filename, and only then is LOADED passed on and lastChangeTime stamped.
                        String path = "";
                        boolean deleted = false;

                        // don't merge and delete the current cache!
                        if (filename.length() > 0 &&
                                !filename.equals(AudioCacheService.this.currentFilename))
                        {
                            // first check if requested cache is in the registry
                            AudioCacheMap newCache =
                                    AudioCacheService.getCache(filename);
                            // Everything below depends on the registry already holding a map under
                            // the loaded filename. Without one, nothing is merged, deleted, marked
                            // or broadcast.
                            if (newCache != null)
                            {
                                // connect the service listeners to the map
                                if (newCache != null)
                                {
                                    newCache.deleteListener = AudioCacheService.this.mapListener;
                                    newCache.statusListener =
                                            AudioCacheService.this.broadcastListener;

                                    // merge the current data into it
                                    if (newCache != AudioCacheService.this.cacheMap &&
                                            AudioCacheService.this.cacheMap != null)
                                    {
                                        // The map in use is merged into the loaded map, which then
                                        // replaces it as the service cache. The merge is skipped
                                        // when both are the same object or there is no current
                                        // map.
                                        newCache.merge(AudioCacheService.this.cacheMap);
                                    }

                                    // use new map as current service cache
                                    AudioCacheService.this.cacheMap = newCache;

                                    // update the registry entry of the current cache
                                    if (AudioCacheService.this.currentFilename != null &&
                                            AudioCacheService.this.currentFilename
                                                    .length() > 0)
                                    {
                                        // The merged map is registered again under the current
                                        // filename, so later getCache lookups for that name find
                                        // the merged data rather than the map it replaced.
                                        registerCache(
                                                AudioCacheService.this.currentFilename,
                                                AudioCacheService.this.cacheMap);
                                    }
                                }

                                // if the file exists, delete it
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the bare name against the app's
                                // private files directory, and that absolute path is handed to the
                                // delete task.
                                path = file.getAbsolutePath();

                                if (file.exists())
                                {

                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(

                                                    new FileDeleteTask.DeleteCallback()
                                                    {
                                                        @Override
                                                        public void delete(boolean success)
                                                        {

                                                        }
                                                    }
                                            );
                                    // The callback ignores the result, so the not-found mark, the
                                    // registry removal and the LOADED broadcast below all go ahead
                                    // without waiting for the delete.
                                    deleteTask.execute(path);
                                }

                                // Marking the name as not found makes later mergeAndDeleteCache
                                // calls for it skip the load, whether or not the file existed
                                // here.
                                markNotFound(AudioCacheService.this, filename);

                                // remove from the registry
                                if (filename.length() > 0)
                                {
                                    if (AudioCacheService.cacheRegistry != null)
                                    {
                                        // Removed so that getCache no longer returns the
                                        // merged-away map under its old name.
                                        AudioCacheService.cacheRegistry.remove(filename);
                                    }
                                }

                                deleted = true;
                            }
                        }

                        if (deleted)
                        {

                            // update last change time
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            // notify
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFilename))
                    {
                        // our cache was loaded - activate it
                        AudioCacheService.this.activateCache(filename, true);

                        // The loaded cache is activated again with merge on. If the registry entry
                        // is the map already in use, nothing is merged. If no entry exists, a
                        // fresh map is created and another load requested. Afterwards the name no
                        // longer needs to stay queued as next.
                        if (filename.equals(AudioCacheService.this.nextFilename))
                        {
                            AudioCacheService.this.nextFilename = "";
                        }

                        // update last change time
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        // notify
                        AudioCacheService.this.broadcastLoaded(filename);

                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example.audioplayer.extra.FILENAME");
                // mergeAndDeleteCache does not set loadingFilename, so cancels of its loads are
                // passed on only when the same name is also being loaded normally.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
                {
                    // cancelled
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example.audioplayer.extra.FILENAME"
                );

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.audioplayer.extra.MERGE_AND_DELETE",
                        false
                );

                if (mergeAndDelete)
                {
                    // A missing file during merge-and-delete is only recorded, which stops
                    // mergeAndDeleteCache from trying it again. The app gets no error broadcast.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // our cache file could not be opened
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
                    {
                        // A missing file for the normal load goes out as the generic error with an
                        // empty FILE extra, and the load is no longer tracked.
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR"
                    .equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example.audioplayer.extra.FILENAME"
                );

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.audioplayer.extra.MERGE_AND_DELETE",
                        false
                );

                // Read errors during merge-and-delete are dropped without a broadcast and without
                // a not-found mark, so the same file can be tried again later.
                if (!mergeAndDelete)
                {
                    // our cache file could not be read
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of an AudioCacheUpdater run. A SAVED key is always passed on as
     * DOWNLOADED, but only a key still in the pending set counts down activeDownloads. CANCELLED
     * and ERROR for keys that are not pending are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                // Nothing happens without a key, since it is both the pending-set entry and the
                // URI reported to the app.
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra(
                            "com.example.audioplayer.extra.AUTOPLAY", false);
                    // Autoplay fires before the pending check, so it runs whether or not the key
                    // counts as an explicit download.
                    if (autoPlay)
                    {
                        // start the file playing
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.example.audioplayer.extra.AUTOPLAY_INTENT"
                                );
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // send() throws CanceledException once the PendingIntent has been
                                // cancelled. The exception is swallowed so the bookkeeping below
                                // still runs.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // don't worry about problems notifying the activity
                            }
                        }
                    }

                    // was this downloaded from an explicit request?
                    if (AudioCacheService.this.isPending(key))
                    {
                        // remove from pending list
                        if (AudioCacheService.this.pendingUrls != null)
                        {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty())
                            {
                                // The set is set back to null each time it empties, and isPending
                                // and addPendingUrl both treat null as an empty set.
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        // notify activity
                        AudioCacheService.this.broadcastDownloaded(key, path);

                        // remove the foreground notification if we've got
                        // nothing left to download
                        AudioCacheService.this.activeDownloads--;
                        // For example, two pending downloads give a count of 2. The first result
                        // lowers it to 1 and the service stays in the foreground. The second
                        // lowers it to 0, so a dirty cache is saved and stopForeground(true)
                        // removes the notification. A count already at 0 drops to -1 here and is
                        // reset to 0.
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            // reset the download count
                            AudioCacheService.this.activeDownloads = 0;

                            // check if changed - if so save
                            AudioCacheService.this.saveIfChanged();

                            // stop being foreground service
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        // not an explicit request - broadcast it anyway
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                // Cancels and errors are not passed on to the app here. Only the pending set and
                // the active count change, and only for a pending key.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key))
                {
                    // remove from pending list
                    if (AudioCacheService.this.pendingUrls != null)
                    {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty())
                        {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }

                    // remove the foreground notification if we've got
                    // nothing left to download
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0)
                    {
                        // reset the download count
                        AudioCacheService.this.activeDownloads = 0;

                        // check if changed - if so save
                        AudioCacheService.this.saveIfChanged();

                        // stop being foreground service
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key))
                {
                    // remove from pending list
                    if (AudioCacheService.this.pendingUrls != null)
                    {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty())
                        {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }

                    // remove the foreground notification if we've got
                    // nothing left to download
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0)
                    {
                        // reset the download count
                        AudioCacheService.this.activeDownloads = 0;

                        // check if changed - if so save
                        AudioCacheService.this.saveIfChanged();

                        // stop being foreground service
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    // FileDownloader broadcast receiver
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Every downloader broadcast is first tied to a cache file through its
         * AUDIO_CACHE_FILENAME extra, which download and cancelDownload fill with currentFilename.
         * Each action below is handled only when it came from the current cache or the current map
         * already holds the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // check whether the message belongs to the current cache
            final String messageCacheFilename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
                 // False when the extra is missing, and also when the current cache has changed
                 // since the download was requested, because selectCache and activateCache replace
                 // currentFilename.
                 final boolean fromCurrentCache =
                    messageCacheFilename != null &&
                            messageCacheFilename.equals(AudioCacheService.this.currentFilename);

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (fromCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    // The URL becomes pending even when download did not start it, so its later
                    // DOWNLOADED, CANCELLED or ERROR broadcast is treated as explicit and lowers
                    // activeDownloads, which the receivers clamp at zero. TO_PATH is only passed
                    // on to the app here and is not stored in the map.
                    String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                    // update status
                    AudioCacheService.this.cacheMap.update(fromUri, CacheItem.Status.DOWNLOADING);

                    // add this to the list of pending URLs
                    AudioCacheService.this.addPendingUrl(fromUri);

                    // notify
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                            "com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                            "com.example.audioplayer.extra.FROM_URI",
                            fromUri);
                    downloadingIntent.putExtra(
                            "com.example.audioplayer.extra.TO_PATH",
                            path);
                    // Passed on under the service's own DOWNLOADING action, with the URI and the
                    // target path.
                    AudioCacheService.this.localBroadcaster.sendBroadcast(downloadingIntent);
                }
            }

            // file was downloaded
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                    // A DOWNLOADED broadcast with an empty URI is ignored completely, including
                    // the forwarding to another cache below.
                    if (fromUri != null && fromUri.length() > 0)
                    {
                        if (fromCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri))
                    {
                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                        // update item in cache
                        AudioCacheService.this.cacheMap.update(fromUri, true);


                        // update status
                        AudioCacheService.this.cacheMap.update(fromUri, CacheItem.Status.DOWNLOADED);

                        // autoplay?
                        boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY",
                                false);
                        // The AUTOPLAY flag and PendingIntent are read from this broadcast.
                        // download placed both in the start intent it sent to the downloader.
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            "com.example.audioplayer.extra.AUTOPLAY_INTENT"
                                    );
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // don't worry about problems notifying the activity
                                }
                            }
                        }

                        // This must be decided before the URL is removed from the pending set
                        // below. Reversing the two steps would make a pending download look
                        // implicit and leave activeDownloads and the foreground notification in
                        // place.
                        boolean explicitDownload = fromCurrentCache ||
                                AudioCacheService.this.isPending(fromUri);

                        if (AudioCacheService.this.pendingUrls != null)
                        {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty())
                            {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        // notify
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);

                        // Only explicit downloads lower the count. One that is neither pending nor
                        // from the current cache leaves the count and the foreground state
                        // unchanged.
                        if (explicitDownload)
                        {
                            // remove the foreground notification if we've got
                            // nothing left to download
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0)
                            {
                                // reset the download count
                                AudioCacheService.this.activeDownloads = 0;

                                // check if changed - if so save
                                AudioCacheService.this.saveIfChanged();

                                // stop being foreground service
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // if this was a download from another cache,
                    // notify that cache (if there is one) that the
                    // item is now downloaded
                    if (!fromCurrentCache)
                    {
                        // Runs even when the current map also holds the URI, as long as the
                        // broadcast named a different, non-empty cache file. That cache is updated
                        // through AudioCacheUpdater rather than through the current map.
                        String targetFilename = messageCacheFilename;
                        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if (targetFilename != null &&
                                        !targetFilename.isEmpty() &&
                                        fromUri != null &&
                                        !fromUri.isEmpty() &&
                                        toPath != null &&
                                        !toPath.isEmpty())
                        {
                            // set up intent for the updater to update the other cache
                            Intent updateIntent =
                                    new Intent(
                                            "com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);

                            // start with the received extras - the explicit
                            // assignments below override them
                            if (intent != null)
                            {
                                // Copies every extra of the downloader broadcast, including any
                                // AUTOPLAY flag and PendingIntent, so they travel along with the
                                // update request.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // These three extras overwrite any copied values with the same keys:
                            // the target cache file, the URI as KEY and the local path as PATH.
                            // ContextCompat.startForegroundService requires the started service to
                            // call startForeground promptly on Android 8 and later.
                            updateIntent.putExtra(
                                    "com.example.audioplayer.extra.AUDIO_CACHE_FILENAME",
                                    targetFilename
                            );
                            updateIntent.putExtra(
                                    "com.example.audioplayer.extra.KEY",
                                    fromUri
                            );
                            updateIntent.putExtra(
                                    "com.example.audioplayer.extra.PATH",
                                    toPath
                            );

                            // run as a foreground service
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // file download progress update
            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS"
                    .equals(action))
            {
                String fromUrl = intent.getStringExtra(
                        "com.example.audioplayer.extra.FROM_URI"
                );
                // Progress for URLs that are neither from the current cache nor in the map is
                // ignored, so another cache's downloads do not move this notification.
                if (fromUrl != null && fromUrl.length() > 0 &&
                        (fromCurrentCache || AudioCacheService.this.cacheMap.contains(fromUrl)))
                {
                    long progressBytes = intent.getLongExtra(
                            "com.example.audioplayer.extra.PROGRESS_BYTES",
                            0
                    );
                    long totalBytes = intent.getLongExtra(
                            "com.example.audioplayer.extra.TOTAL_BYTES",
                            0
                    );

                    String toPath = intent.getStringExtra(
                            "com.example.audioplayer.extra.TO_PATH"
                    );

                    // extract filename part
                    String filename = "";
                    // For example, /data/files/cache/track.mp3 gives track.mp3. With no forward
                    // slash, the last backslash is used, so dir\b.ogg gives b.ogg. A path with
                    // neither separator is shown whole, and a null path leaves the text empty.
                    if (toPath != null)
                    {
                        int index = toPath.lastIndexOf('/');
                        if (index < 0)
                        {
                            index = toPath.lastIndexOf('\\');
                        }

                        if (index >= 0)
                        {
                            filename = toPath.substring(index + 1);
                        }
                        else
                        {
                            filename = toPath;
                        }
                    }


                    // update notification progress
                    Notification notification =
                            AudioCacheService.this.getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress(
                                            (int) totalBytes,
                                            (int) progressBytes,
                                            false
                                    )
                                    .build();
                    // Posted under the same id that startForegroundNotification uses, so it
                    // updates the foreground notification in place. The builder is shared, so this
                    // content text stays until the next download call resets it to empty.
                    AudioCacheService.this.notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                    );

                }
            }

            // file download cancelled
            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.example.audioplayer.extra.FROM_URI"
                );
                // A cancel marks the item CANCELLED but sends nothing to the app. Only the pending
                // set and the count are updated, and only for an explicit download.
                if (fromUri != null && fromUri.length() > 0 &&
                        (fromCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    // update item in cache
                    AudioCacheService.this.cacheMap.update(fromUri, CacheItem.Status.CANCELLED);

                    // Worked out as in DOWNLOADED. Here the URL is only removed from the pending
                    // set when the download counts as explicit.
                    boolean explicitDownload = fromCurrentCache ||
                            AudioCacheService.this.isPending(fromUri);

                    if (explicitDownload)
                    {
                        // remove from pending list
                        if (AudioCacheService.this.pendingUrls != null)
                        {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty())
                            {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        // remove the foreground notification if we've got
                        // nothing left to download
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            // reset the download count
                            AudioCacheService.this.activeDownloads = 0;

                            // check if changed - if so save
                            AudioCacheService.this.saveIfChanged();

                            // stop being foreground service
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // file download error
            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.example.audioplayer.extra.FROM_URI"
                );
                if (fromUri != null && fromUri.length() > 0 &&
                        (fromCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    AudioCacheService.this.cacheMap.update(fromUri, CacheItem.Status.ERROR);

                    // notify message if one is set
                    String message = intent.getStringExtra(
                            "com.example.audioplayer.extra.ERROR_MESSAGE"
                    );
                    // A non-empty ERROR_MESSAGE from the downloader is sent in the FILE extra of
                    // the service's ERROR action. Without one, the generic error goes out with an
                    // empty FILE.
                    if (message != null && message.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.audioplayer.extra.FILE", message);
                        AudioCacheService.this.localBroadcaster.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }

                    boolean explicitDownload = fromCurrentCache ||
                            AudioCacheService.this.isPending(fromUri);
                    if (explicitDownload)
                    {
                        // remove from pending list
                        if (AudioCacheService.this.pendingUrls != null)
                        {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty())
                            {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        // remove the foreground notification if we've got
                        // nothing left to download
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            // reset the download count
                            AudioCacheService.this.activeDownloads = 0;

                            // check if changed - if so save
                            AudioCacheService.this.saveIfChanged();

                            // stop being foreground service
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {

        // Returning true asks Android to call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // stop listening out for messages
        if (this.downloaderReceiver != null)
        {
            // The receivers are unregistered before the final saveIfChanged, so the result of that
            // save is not handled by this instance. savingFilename and loadingFilename go back to
            // empty, as in onCreate.
            this.localBroadcaster.unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null)
        {
            this.localBroadcaster.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null)
        {
            this.localBroadcaster.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null)
        {
            this.localBroadcaster.unregisterReceiver(updaterReceiver);
            this.updaterReceiver = null;
        }

        // save cache if it's changed
        this.saveIfChanged();

        // disconnect listeners from cached map
        if (this.cacheMap != null)
        {
            // Maps can stay reachable through the static registry after the service is gone, so
            // their listeners are detached to stop them calling back into a destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        // release the cache map
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    static int getDefaultCacheSize()
    {

        // Fixed size value passed to every AudioCacheMap this service creates, in the field
        // initializer, onCreate and activateCache.
        return 1024;
    }

    /**
     * Name of the cache file the current map belongs to. Empty means none has been selected yet,
     * which selectCache handles by merging the unnamed data into the first cache it selects.
     */
    private String currentFilename = "";
    /**
     * Filename of the single save in flight, or empty when there is none. startSaver will not
     * start a second save under the same name.
     */
    private String savingFilename;
    /**
     * Filename of the single normal load in flight, or empty when there is none. loadCache refuses
     * to start a load under the same name.
     */
    private String loadingFilename;
    /**
     * Cache to load once the current save settles. loadCache clears it when it starts that name.
     */
    private String nextFilename = "";

    LocalBroadcastManager localBroadcaster;
    private NotificationManager notificationManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time at which the save in flight was requested. It is copied to lastSaveTime only when the
     * saver confirms that save.
     */
    private long savingStartTime;

    /**
     * Raised and lowered as described at startForegroundNotification. Each path that lowers it
     * resets a negative result to zero before deciding to leave the foreground.
     */
    private int activeDownloads;
    /**
     * URLs whose downloads count as explicit. Null stands for empty, and the set is created lazily
     * as an ArraySet.
     */
    private Set<String> pendingUrls;
    /**
     * Created once and reused, so a setting made for one notification carries into the next unless
     * it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so maps registered by filename outlive a single service instance and are shared
     * within the process. ConcurrentHashMap allows lookups from other threads.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    public static void registerCache(String filename, AudioCacheMap map)
    {
        if (filename != null &&
                filename.length() > 0)
        {
            if (AudioCacheService.cacheRegistry == null)
            {
                AudioCacheService.cacheRegistry =
                        new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheRegistry != null)
            {
                // ConcurrentHashMap rejects null values, so registering a null map removes the
                // entry instead. Null or empty filenames are ignored, which also keeps null keys
                // out.
                if (map != null)
                {
                    AudioCacheService.cacheRegistry.put(filename, map);
                }
                else
                {
                    AudioCacheService.cacheRegistry.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap map = null;

        if (filename != null &&
                filename.length() > 0)
        {
            if (cacheRegistry != null)
            {
                // Null when the name is empty, when the registry was never created, or when
                // nothing is registered under the name.
                map = AudioCacheService.cacheRegistry.get(filename);
            }
        }

        return map;
    }

    private static void markNotFound(Context context, String filename)
    {
        if (filename != null &&
                filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // The key is notfound_ followed by the filename, the same key
                    // mergeAndDeleteCache reads. For example, a.cache is stored as
                    // notfound_a.cache. apply updates the in-memory preferences at once and writes
                    // to disk without blocking.
                    editor.putBoolean("notfound_" + filename,
                            true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 &&
                map != null)
        {
            // A second request for the filename already being saved is dropped. A different
            // filename starts a new save and becomes the only one tracked.
            if (!filename.equals(this.savingFilename))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The saver is only told the filename, so the map is registered under that name
                // before the request is sent.
                AudioCacheService.registerCache(filename, map);

                saveIntent.putExtra(
                        "com.example.audioplayer.extra.FILENAME",
                        filename
                );

                // send off request to save audio cache
                this.savingFilename = filename;
                // Stamped before the request goes out. When SAVED arrives this value becomes
                // lastSaveTime, so changes stamped after this moment still make the cache dirty.
                this.savingStartTime = System.currentTimeMillis();

                // run as a foreground service
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Makes filename the current cache. A registered map is reused, and if merge is set and it
     * differs from the current map, it receives the current map's data. When nothing is registered
     * the merge flag has no effect: a fresh empty map replaces the current one, is registered, and
     * a load is requested.
     */
    private void activateCache(String filename, boolean merge)
    {
        // first check if requested cache is in the registry
        AudioCacheMap newCache =
                AudioCacheService.getCache(filename);
        if (newCache == null)
        {
            // create a new cache and connect it up
            this.cacheMap =
                    new AudioCacheMap(getDefaultCacheSize(), this.mapListener);
            this.cacheMap.statusListener = this.broadcastListener;

            // The load result returns to the loader receiver, which calls activateCache again once
            // the loaded name matches currentFilename, set at the end of this method.
            AudioCacheService.registerCache(filename, cacheMap);

            // request load
            this.loadCache(filename);
        }
        else
        {
            // reconnect the cache's listeners
            newCache.deleteListener = this.mapListener;
            newCache.statusListener = this.broadcastListener;

            // merge the current data into it
            if (merge &&
                    this.cacheMap != null &&
                    newCache != this.cacheMap)
            {
                newCache.merge(this.cacheMap);
            }

            // use new map as service cache
            this.cacheMap = newCache;
        }

        // update current filename
        this.currentFilename = filename;
    }

    /**
     * Request saving of cache if it has changed
     */
    private void saveIfChanged()
    {
        // For example, a status change at 1500 after a save requested at 1000 and confirmed leaves
        // the cache dirty, so a save of currentFilename is requested. startSaver ignores it if
        // currentFilename is empty or already being saved.
        if (this.isDirty())
        {
            this.startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /********* Service Broadcasts *************/

    final void broadcastLoaded(String filename)
    {
        // Tells the app that the named cache has been loaded and made current, or that another
        // cache has been merged into it. The name goes in FILENAME.
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(
                "com.example.audioplayer.AudioCache.broadcast.LOADED"
        );
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        this.localBroadcaster.sendBroadcast(loadedIntent);
    }

    final void broadcastError()
    {
        // The generic error, sent with an empty FILE extra where no file or message is at hand.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.audioplayer.extra.FILE", "");
        this.localBroadcaster.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String filename, String message)
    {
        // Unlike broadcastError, the message goes in ERROR_MESSAGE and the key in FILE. The delete
        // listener and deleteFile use this form.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.example.audioplayer.extra.ERROR_MESSAGE",
                message
        );
        errorIntent.putExtra("com.example.audioplayer.extra.FILE", filename);
        this.localBroadcaster.sendBroadcast(errorIntent);
    }

    final void broadcastCancelled(String filename)
    {
        // Reports a cancelled save or load, naming the cache file in FILENAME.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(
                "com.example.audioplayer.AudioCache.broadcast.CANCELLED"
        );
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(
                "com.example.audioplayer.extra.FILENAME",
                filename
        );
        this.localBroadcaster.sendBroadcast(cancelledIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String path)
    {
        // notify activity that we didn't need to download anything
        Intent alreadyDownloadedIntent = new Intent();
        alreadyDownloadedIntent.setAction(
                "com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyDownloadedIntent.putExtra(
                "com.example.audioplayer.extra.FROM_URI",
                fromUri);
        alreadyDownloadedIntent.putExtra(
                "com.example.audioplayer.extra.TO_PATH",
                path);
        this.localBroadcaster.sendBroadcast(alreadyDownloadedIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Sent for every download result the receivers accept, explicit or not, with the URI and
        // local path.
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(
                "com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(
                "com.example.audioplayer.extra.FROM_URI",
                fromUri);
        downloadedIntent.putExtra(
                "com.example.audioplayer.extra.TO_PATH",
                toPath);

        AudioCacheService.this.localBroadcaster.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(
                "com.example.audioplayer.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(
                "com.example.audioplayer.extra.FROM_URI",
                fromUri);
        deletedIntent.putExtra(
                "com.example.audioplayer.extra.TO_PATH",
                path);
        this.localBroadcaster.sendBroadcast(deletedIntent);
    }

    private void startForegroundNotification(Notification notification)
    {
        // Raised once for every download() call that gets past the pending check. It is lowered by
        // download() when it starts no download, and by the receivers when a pending download
        // finishes, is cancelled or fails; the service leaves the foreground when it reaches zero.
        this.activeDownloads++;
        // Uses the same id as the progress notification, so each call replaces that notification
        // instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Both times start at 0 and are in milliseconds. lastChangeTime moves on every status change
     * and merge. lastSaveTime moves only when the saver confirms a save this service started, and
     * then to the time that save started. A change stamped in the same millisecond as that start
     * does not count as dirty.
     */
    private boolean isDirty()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Created on first use. The channel id must match the one created in onCreate, and the
        // ongoing plus only-alert-once settings keep repeated progress updates from alerting
        // again.
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder =
                    new NotificationCompat.Builder(this.getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(
                                    getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void addPendingUrl(String url)
    {
        // The ArraySet holds each value once, so adding a URL that is already pending changes
        // nothing.
        if (AudioCacheService.this.pendingUrls == null)
        {
            AudioCacheService.this.pendingUrls = new ArraySet<String>();
        }
        AudioCacheService.this.pendingUrls.add(url);
    }

    /**
     * Must stay declared before cacheMap: field initializers run in text order, and cacheMap's
     * initializer reads this field, so placing it later would hand the map null.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener()
            {
                @Override
                public void onDeleted(String key, String path, boolean result)
                {
                    // Reports deletions the map performs itself. Success becomes DELETED, and
                    // failure becomes an ERROR carrying the unable_to_delete_file text with the
                    // path.
                    if (result)
                    {
                        AudioCacheService.this.broadcastDeleted(key, path);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastErrorMessage(
                                key,
                                AudioCacheService.this.getString(
                                R.string.unable_to_delete_file, path)
                        );
                    }
                }
            };

    /**
     * Replaced by activateCache and the loader receiver, and set to null in onDestroy, after which
     * the public accessors return their defaults.
     */
    private AudioCacheMap cacheMap =
            new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Attached as statusListener to each map the service adopts. Every status change marks the
     * cache dirty, is announced as STATUS_CHANGE, and is then forwarded to statusCallback if one
     * is set.
     */
    private CacheStatusListener.StatusCallback broadcastListener =
            new CacheStatusListener.StatusCallback()
            {
                @Override
                public void notifyStatusChanged(String filename, CacheItem.Status status)
                {
                    // update timestamp
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                    Intent statusChangeIntent = new Intent();
                    statusChangeIntent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
                    statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status goes out as its enum name, so listeners receive a plain String.
                    statusChangeIntent.putExtra("com.example.audioplayer.extra.STATUS",
                            status.name());
                    statusChangeIntent.putExtra("com.example.audioplayer.extra.FILE", filename);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(statusChangeIntent);

                    // notify existing callback, if any
                    if (statusCallback != null)
                    {
                        statusCallback.notifyStatusChanged(filename, status);
                    }
                }
            };
    /**
     * Optional listener that broadcastListener forwards to. When it is null, nothing is forwarded.
     */
    private CacheStatusListener.StatusCallback statusCallback;

/************ Cache commands **************/

    /**
     * Requests loading of a cache file
     *
     * @param filename Name of cache file to load
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // don't start a load of a file that is already being loaded
            if (!filename.equals(this.loadingFilename))
            {
                Intent loadIntent =
                        new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.audioplayer.extra.FILENAME",
                        filename);

                // launch the loader
                this.loadingFilename = filename;

                // loadingFilename is set before the loader starts, so a second request for the
                // same name is refused even before any result arrives.
                this.startService(loadIntent);

                // clear next filename if we're loading it
                if (filename.equals(this.nextFilename))
                {
                    this.nextFilename = "";
                }
            }
        }
    }

    /**
     * Requests saving out to file of a cache
     * @param filename Name of cache file to write to
     */
    private void saveCache(String filename)
    {
        // Always saves the current map under the given name, whichever cache that name belongs to.
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Switches to another cache file. The current name returns at once. With no current name, the
     * current data is merged into the new cache. Otherwise the current map is registered and saved
     * under its own name, and the new cache is activated without merging. If cacheMap is null,
     * nothing is saved and the cache is activated directly.
     */
    public final void selectCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (this.cacheMap != null)
            {
                if (filename.equals(this.currentFilename))
                {
                    // nothing to do
                    return;
                }

                // no current cache - activate the new one, merging the current data
                if (this.currentFilename == null || this.currentFilename
                        .length() <= 0)
                {
                    this.activateCache(filename, true);
                    return;
                }

                // save current to cache so that any changes are not
                // lost
                AudioCacheService.registerCache(
                        this.currentFilename,
                        this.cacheMap
                );

                // The save runs in the background and activateCache below does not wait for it.
                // The registry keeps the old map reachable under its name meanwhile.
                this.saveCache(this.currentFilename);
            }

            this.activateCache(filename, false);
        }
    }

    final boolean isPending(String fromUri)
    {
        // False for a null URI and while the set is null.
        return this.pendingUrls != null && fromUri != null &&
                this.pendingUrls.contains(fromUri);
    }

    /**
     * Downloads the requested file - download result is sent via intent
     *
     * @param fromUri Uri of file to download
     **/
    public final boolean downloadFile(String fromUri)
    {
        // Calls download with no replace, no autoplay and no PendingIntent, so an existing file is
        // reused.
        return download(fromUri, false, false, null);
    }

    /******* Convenience accessors for object from cache map *********/

    // convenience method to set item data
    public final void setItemProgress(String key, int progress)
    {
        // This setter and the three that follow do nothing when no map is attached, such as after
        // onDestroy.
        if (this.cacheMap != null)
        {
            this.cacheMap.update(key, progress);
        }
    }

    public final void updateItem(String key, int size, CacheItem.Status status)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.update(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.update(key, status);
        }
    }

    public final void setItemFlag(String key, boolean value)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.update(key, value);
        }
    }

    /**
     * Returns the partial path the cache map holds for the key
     *
     * @param key The absolute URL of the target file
     * @return The path, or an empty string if there is no cache map
     */
    public final String getPartialPath(String key)
    {
        String path = "";

        if (this.cacheMap != null)
        {
            path = this.cacheMap.getPartialPath(key);
        }

        return path;
    }

    /**
     * Returns the local file path the cache map holds for the key
     *
     * @param key The absolute URL of the target file
     * @return The local file path, or an empty string if there is
     * no cache map
     */
    public final String getFilePath(String key)
    {
        String path = "";

        if (this.cacheMap != null)
        {
            path = this.cacheMap.getFilePath(key);
        }

        return path;
    }

    public final boolean isDownloaded(String key)
    {
        boolean present = false;

        if (this.cacheMap != null)
        {
            present = this.cacheMap.isDownloaded(key);
        }

        return present;
    }

    /**
     * Returns true if the cache table has a map entry
     * associated with the specified key
     *
     * @param key
     * @return true if the key is already present in the cache
     */
    public final boolean isCached(String key)
    {
        boolean cached = false;

        if (this.cacheMap != null)
        {
            cached = this.cacheMap.contains(key);
        }

        return cached;
    }

    public final CacheItem getItem(String key)
    {
        CacheItem item;

        if (this.cacheMap != null)
        {
            item = this.cacheMap.get(key);
        }
        else
        {
            // Without a map, a fresh default item is returned from this path rather than null.
            item = CacheItem.createDefault();
        }

        return item;
    }

    public final boolean deleteFile(final String fromUri)
    {
        // Returns true once the request passes the map, URI, Wi-Fi and downloaded checks, which
        // happens before the delete itself. The real outcome only arrives later as DELETED or
        // ERROR. Otherwise it returns false.
        boolean deleted = false;

        if (this.cacheMap != null &&
                fromUri != null && fromUri.length() > 0)
        {
            // check the connection
            if (!NetworkUtils.isWiFiConnected())
            {
                return deleted;
            }

            // only downloaded files can be deleted
            if (!this.cacheMap.isDownloaded(fromUri))
            {
                return deleted;
            }

            final String path = this.cacheMap.getFilePath(fromUri);
            if (path != null &&
                    path.length() > 0)
            {
                final File file = new File(path);

                if (file.exists())
                {
                    // The callback runs after the delete task finishes. Only on success is the
                    // item marked not downloaded and READY, and DELETED sent.
                    FileDeleteTask task =
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void delete(boolean result)
                                {
                                    if (result)
                                    {
                                        AudioCacheService.this.cacheMap.update(
                                                fromUri, false
                                        );
                                        AudioCacheService.this.cacheMap.update(
                                                fromUri,
                                                CacheItem.Status.READY);

                                        AudioCacheService.this.broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        AudioCacheService.this.broadcastErrorMessage(
                                                fromUri,
                                                AudioCacheService.this.getString(
                                                        R.string.unable_to_delete_file, path)
                                        );
                                    }
                                }
                            });

                    task.execute(path);
                }
                else
                {
                    // A file that is already gone counts as deleted without a broadcast, and the
                    // item is reset to not downloaded and READY straight away.
                    AudioCacheService.this.cacheMap.update(
                            fromUri, false
                    );
                    AudioCacheService.this.cacheMap.update(
                            fromUri,
                            CacheItem.Status.READY);
                }
            }

            // Also reached when the stored path is null or empty, in which case nothing is changed
            // but true is returned.
            deleted = true;
        }

        return deleted;
    }

    /**
     * Returns true when the URI is already pending, when it is already downloaded with its file
     * present (reported as ALREADY_IN_CACHE), or when a FileDownloader was started. Returns false
     * with no map, an empty URI or no Wi-Fi. The service enters the foreground in every case past
     * the pending check, and leaves it again when no download was started and none is left.
     */
    public final boolean download(String fromUri,
                                 boolean replace,
                                 boolean autoplay,
                                 PendingIntent autoPlayIntent)
    {
        // Becomes true both for an already present file and for a started download, and is the
        // return value.
        boolean downloading=false;

        // check if the file is already being downloaded - don't want to have
        // to respond to two downloads to the same URI
        if (this.isPending(fromUri))
        {
            // already downloading - success
            return true;
        }

        // show the download notification and run in the foreground
        NotificationCompat.Builder builder = this.getNotificationBuilder();

        // default configuration
        Notification notification =
                builder.setContentText("").build();

        // start the service
        this.startForegroundNotification(notification);

        // nothing to download if the file has already been downloaded
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // replace only skips this shortcut. A downloaded item whose file is missing falls
            // through to a fresh download.
            if (!replace && this.cacheMap.isDownloaded(fromUri))
            {
                String existingPath = this.cacheMap.getFilePath(fromUri);
                File file = new File(existingPath);
                if (file.exists())
                {
                    // The status goes back to READY and ALREADY_IN_CACHE is sent with the stored
                    // path. No URL becomes pending, so the count is lowered again below.
                    this.cacheMap.update(fromUri, CacheItem.Status.READY);

                    // notify activity that we didn't need to download anything
                    broadcastAlreadyInCache(fromUri, existingPath);

                    downloading = true;
                }
            }

            if (!downloading)
            {
                // Without Wi-Fi nothing is queued, false is returned, and the foreground state is
                // dropped again below.
                if (NetworkUtils.isWiFiConnected())
                {
                    // Setting QUEUED here lets cancelDownload act before the downloader reports
                    // DOWNLOADING.
                    this.cacheMap.update(fromUri, CacheItem.Status.QUEUED);

                    // launch the FileDownloader
                    new File(this.cacheMap.getCacheDirectory()).mkdirs();

                    // The cache directory is created first, then a local path is generated and
                    // stored for the URI. TO_PATH is read back from the map after that update.
                    String path = this.cacheMap.generateLocalPath(fromUri);
                    this.cacheMap.update(fromUri, path);

                    Intent downloadIntent =
                            new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(
                            "com.example.audioplayer.extra.FROM_URI",
                            fromUri
                    );
                    downloadIntent.putExtra(
                            "com.example.audioplayer.extra.TO_PATH",
                            this.cacheMap.getFilePath(fromUri)
                    );
                    downloadIntent.putExtra(
                            "com.example.audioplayer.extra.ACCEPT_HEADER",
                            "audio/*"
                    );
                    downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file. The downloader receiver
                    // compares this with currentFilename to decide whether a result belongs to
                    // this cache.
                    downloadIntent.putExtra(
                            "com.example.audioplayer.extra.AUDIO_CACHE_FILENAME",
                            this.currentFilename
                    );

                    downloadIntent.putExtra(
                            "com.example.audioplayer.extra.TIMESTAMP",
                            System.currentTimeMillis()
                    );

                    // if the user supplied an intent, deliver it as is
                    if (autoPlayIntent != null)
                    {
                        downloadIntent.putExtra(
                                "com.example.audioplayer.extra.AUTOPLAY_INTENT",
                                autoPlayIntent
                        );
                    }
                    // OVERWRITE is always false in the downloader request, whatever replace was.
                    downloadIntent.putExtra(
                            "com.example.audioplayer.extra.OVERWRITE",
                            false);

                    // add content type exclusions
                    ArrayList<String> excluded = new ArrayList<String>();
                    excluded.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES",
                            excluded

                    );
                    // The URL becomes pending right after the start request, so the receivers
                    // treat its results as explicit and lower the count once.
                    this.startService(downloadIntent);

                    // add to list of pending URLs
                    this.addPendingUrl(fromUri);

                    downloading = true;
                }
            }
        }

        // Nothing was left pending, so no receiver will lower the count raised above.
        if (!this.isPending(fromUri))
        {
            this.activeDownloads--;
            if (this.activeDownloads <= 0)
            {
                // reset the download count
                this.activeDownloads = 0;

                // check if changed - if so save
                this.saveIfChanged();

                // stop being foreground service
                this.stopForeground(true);
            }
        }

        return downloading;
    }

    public final String getCacheDirectory()
    {
        String path = "";
        if (this.cacheMap != null)
        {
            path = this.cacheMap.getCacheDirectory();
        }

        return path;
    }

    public final void cancelDownload(String fromUri)
    {
        if (this.cacheMap != null && fromUri != null &&
                    fromUri.length() > 0)
        {
            // Only queued or downloading items can be cancelled. Others are left as they are, and
            // no broadcast is sent.
            CacheItem.Status status = this.cacheMap.getStatus(fromUri);

            if (status == CacheItem.Status.QUEUED ||
                        status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent =
                        new Intent(
                                "com.example.audioplayer.FileDownloader.action.CANCEL",
                                null,
                                this.getApplicationContext(),
                                FileDownloader.class);
                intent.putExtra(
                        "com.example.audioplayer.extra.FROM_URI",
                        fromUri);

                intent.putExtra(
                        "com.example.audioplayer.extra.TIMESTAMP",
                        System.currentTimeMillis()
                );
                // Tagged with the current cache file in the same way as the request that download
                // sends.
                intent.putExtra(
                        "com.example.audioplayer.extra.AUDIO_CACHE_FILENAME",
                        AudioCacheService.this.currentFilename
                );

                this.startService(intent);
            }
        }
    }

    /**
     * Loads another cache file so that it gets merged into the current
     * cache and then deleted.
     *
     * @param filename Name of the cache file to merge and delete
     */
    public final void mergeAndDeleteCache(String filename)
    {
        // Sends a load with MERGE_AND_DELETE set. loadingFilename is left untouched, so this load
        // can run beside a normal load, and its result goes to the merge-and-delete branch of the
        // loader receiver.
        if (filename.length() > 0)
        {
            // skip files already recorded as not found
            boolean notFound = false;
            if (filename.length() > 0)
            {
                SharedPreferences prefs =
                        getSharedPreferences(
                                "AudioCacheService",
                                Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    // A name marked by markNotFound is skipped, and nothing in this service clears
                    // the mark once it is set.
                    notFound = prefs.getBoolean(
                            "notfound_" + filename,
                            false
                    );
                }
            }

            // don't merge and delete the current cache
            if (!notFound && !filename.equals(this.currentFilename))
            {
                // need to load the cache
                Intent loadIntent =
                        new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.audioplayer.extra.FILENAME",
                        filename);

                // set merge-and-delete flag
                loadIntent.putExtra(
                        "com.example.audioplayer.extra.MERGE_AND_DELETE",
                        true
                );

                this.startService(loadIntent);
            }
        }
    }

}
