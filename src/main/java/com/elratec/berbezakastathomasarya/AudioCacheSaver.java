package com.elratec.berbezakastathomasarya;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a filename (AudioCacheService.getCache) to that file of the
 * app's own files, and broadcasts SAVED or ERROR with the filename. It is started as a foreground
 * service and shows its notification while it works.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST = "com.example.audioplayer.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.audioplayer.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String event = "ERROR";
        if (map != null)
        {
            try
            {
                write(this, filename, map);
                event = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(BROADCAST + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException
    {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            map.write(out);
        }
    }

    /** Puts the service in the foreground with a notification on the "audio_cache" channel. */
    static void startSavingNotification(Service service)
    {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }
}
