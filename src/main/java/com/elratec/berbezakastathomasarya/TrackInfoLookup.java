package com.elratec.berbezakastathomasarya;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and genre tags with MediaMetadataRetriever. It blocks, so it is run
 * on a worker thread.
 */
final class TrackInfoLookup
{
    /** The track could not be opened. */
    static final int ERROR_OPEN = -1;
    /** The track's tags could not be read. */
    static final int ERROR_READ = -3;

    interface ResultListener
    {
        void onResult(LookupResult result);

        void onError(String errMsg, int errType);
    }

    private final String url;

    TrackInfoLookup(String url)
    {
        this.url = url;
    }

    /**
     * Reports the result or the error to the listener, and returns false after an error.
     */
    boolean lookup(ResultListener listener)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            try
            {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            catch (RuntimeException e)
            {
                listener.onError(String.valueOf(e.getMessage()), ERROR_OPEN);
                return false;
            }
            TrackInfo info;
            try
            {
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                info = (artist == null && album == null && genre == null) ? null : new TrackInfo(artist, album, genre);
            }
            catch (RuntimeException e)
            {
                listener.onError(String.valueOf(e.getMessage()), ERROR_READ);
                return false;
            }
            listener.onResult(new LookupResult(info));
            return true;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing more to free
            }
        }
    }
}
