package com.elratec.berbezakastathomasarya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's own files into a new AudioCacheMap, registers it under the
 * filename (AudioCacheService.registerCache), and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the filename and the MERGE_AND_DELETE flag it was asked with.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST = "com.example.audioplayer.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.audioplayer.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.audioplayer.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try
        {
            AudioCacheService.registerCache(filename, read(this, filename));
            event = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            event = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result = new Intent(BROADCAST + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename))
        {
            map.read(in);
        }
        return map;
    }
}
