package com.elratec.berbezakastathomasarya;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a track downloaded in a cache other than AudioCacheService's current one: the map
 * registered under the cache's filename, else the one in its file. The cache is saved to its file
 * and SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY) is broadcast. It is started as a
 * foreground service and shows its notification while it works.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.example.audioplayer.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent result;
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // a cache that was never saved starts empty
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.update(key, path);
            map.update(key, true);
            map.update(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);

            result = new Intent(BROADCAST + "SAVED");
            result.putExtra(EXTRA + "PATH", path);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            result.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = new Intent(BROADCAST + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
