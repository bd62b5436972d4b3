/*
 * Fetches one URI per request into a local file and reports each step as a local broadcast.
 * onStartCommand runs on the main thread, and a CANCEL's URI goes into cancelledUris at once.
 * onHandleIntent runs queued requests one by one on the worker thread, so the concurrent set is
 * the only state the two threads share. A request is checked for cancellation first. The response
 * must be 200 and its type must not be refused. The body is copied into the partial file with
 * timed PROGRESS broadcasts, then the file is renamed. Every broadcast repeats the request's URI,
 * path and cache filename.
 */
package com.elratec.berbezakastathomasarya;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI over HTTP(S) into a path, one request at a time, and reports each step as a
 * local broadcast. The file is written under the path plus AudioCacheMap.PARTIAL_SUFFIX and takes
 * its own name only once it is complete. A CANCEL request is taken in onStartCommand, so it
 * reaches a download that is running or queued.
 */
public class FileDownloader extends IntentService
{
    /**
     * Each broadcast's action is this prefix plus the event name, such as DOWNLOADED.
     */
    private static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.audioplayer.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";

    /**
     * For example, a body that takes two seconds to read gives about four PROGRESS broadcasts,
     * however many chunks it has.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose download is to stop. A CANCEL that reaches onHandleIntent clears its URI, since
     * every download queued before it has ended by then.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Here the CANCEL takes effect at once, even while earlier requests still wait in the
        // queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null)
            {
                this.cancelledUris.add(fromUri);
            }
        }
        // The CANCEL intent is still queued, so it later reaches onHandleIntent, which clears its
        // URI.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            if (fromUri != null)
            {
                // Removing the entry lets a later request for the same URI download again.
                this.cancelledUris.remove(fromUri);
            }
            return;
        }
        // A request that was cancelled while still queued sends CANCELLED without opening a
        // connection.
        if (this.cancelledUris.contains(fromUri))
        {
            send(result("CANCELLED", intent));
            return;
        }

        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // The body goes here first; toPath itself only ever holds a complete file.
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode makes the request; any other code, such as 206 or 404, ends in
            // ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped and case is folded: "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg", so the list's entries must be lowercase bare types.
            if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }

            // Sent only after the status and type checks have passed.
            send(result("DOWNLOADING", intent));
            // This is -1 when the server gives no length, and it is sent as it is.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgress = SystemClock.elapsedRealtime();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Checked before each chunk is written, so a cancel stops the copy within one
                    // read.
                    if (this.cancelledUris.contains(fromUri))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Timed by elapsed time, not by bytes, so broadcasts stay rare on fast
                    // connections.
                    if (SystemClock.elapsedRealtime() - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgress = SystemClock.elapsedRealtime();
                        send(result("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // The streams are already closed here, so the partial file can be deleted.
            if (cancelled)
            {
                partial.delete();
                send(result("CANCELLED", intent));
                return;
            }
            // The rename happens only after the whole body has been written.
            if (!partial.renameTo(new File(toPath)))
            {
                throw new IOException("Cannot move " + partial + " to " + toPath);
            }
            // The autoplay extras are passed through unchanged for whoever acts on the finished
            // download.
            send(result("DOWNLOADED", intent)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        }
        catch (IOException e)
        {
            // This also runs when the error came before the partial file was created; the delete
            // then just fails.
            partial.delete();
            // Some exceptions have no message, so their toString is sent instead.
            send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, including the early return after a cancel.
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the event with the request's URI, path and cache filename. */
    private static Intent result(String event, Intent request)
    {
        // A missing extra in the request becomes a null extra in the broadcast.
        return new Intent(BROADCAST + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }

    private void send(Intent broadcast)
    {
        // A local broadcast reaches only receivers registered in this app's process.
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
