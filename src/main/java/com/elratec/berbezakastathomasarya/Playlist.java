/*
 * Holds a playlist as public fields and converts it to and from JSON. PlaylistLoader wraps that
 * conversion with file reads and writes in the app's private files, storing one object with a
 * "timestamp" entry and a "playlist" entry. It records its progress in a volatile state that
 * another thread may set to CANCELLED. PlaylistExpander gathers metadata and tracks, then copies
 * them into a new Playlist in build(). Its state changes are synchronized with cancel(), so a
 * cancel from another thread is never overwritten.
 */
package com.elratec.berbezakastathomasarya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks. PlaylistLoader reads and writes it as a JSON
 * file in the app's own files; PlaylistExpander builds it from string arrays.
 */
public class Playlist
{
    public final String id;
    public final String title;
    public String author;
    public String category;
    public String description;
    public String language;
    public String artworkUrl;
    /**
     * The list reference is final but its contents are not; fromJson and PlaylistExpander.build
     * fill it after the constructor runs.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * Each track becomes an object with four keys, so a playlist with two tracks gets a "tracks"
     * array of length 2. org.json drops a key whose value is null, so null fields are absent from
     * the file, and fromJson's optString fallbacks read them back as null.
     */
    private JSONObject toJson() throws JSONException
    {
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks)
        {
            items.put(new JSONObject()
                    .put("url", track.url)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("trackType", track.trackType));
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("author", author)
                .put("category", category)
                .put("description", description)
                .put("language", language)
                .put("artworkUrl", artworkUrl)
                .put("tracks", items);
    }

    /**
     * Only "id", "tracks" and each track's "url" are required: getString, getJSONArray and
     * getJSONObject throw JSONException when they are missing, and load turns that into an
     * IOException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.description = json.optString("description", null);
        playlist.language = json.optString("language", null);
        playlist.artworkUrl = json.optString("artworkUrl", null);
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.getJSONObject(i);
            playlist.tracks.add(new AudioItem(item.getString("url"), item.optString("title", null),
                    item.optString("description", null), item.optString("trackType", null)));
        }
        return playlist;
    }

    /**
     * Loads a playlist from, or saves one to, a file of the app's own files, with the time it was
     * saved. The state field may be set to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { IDLE, LOADING, PARSING, SAVING, DONE, CANCELLED, ERROR }

        /**
         * Volatile so that a CANCELLED written on another thread is seen by the checks inside
         * load.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded or saved playlist was saved, in milliseconds since the epoch. */
        public long timestampMillis;
        /**
         * Set by the second constructor before a save, or replaced by a load that succeeds;
         * otherwise null.
         */
        private Playlist playlist;

        public PlaylistLoader() {}

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file, IOException for one that cannot be
         * read or parsed. A cancel stops the load and leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Try-with-resources closes the file even when a cancel returns from inside the loop.
            try (InputStream in = context.openFileInput(filename))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Each read fills at most 8192 bytes, so a 20000-byte file needs at least
                    // three reads, with a cancel check before each chunk is kept.
                    if (isCancelled())
                        return;
                    bytes.write(buffer, 0, count);
                }
            }
            catch (IOException e)
            {
                // A cancel keeps its CANCELLED state even when the read then fails; the exception
                // is rethrown in both cases.
                if (!isCancelled())
                    state = LoaderState.ERROR;
                throw e;
            }
            // Catches a cancel that arrived during the last read or the close, before any parsing
            // starts.
            if (isCancelled())
                return;
            state = LoaderState.PARSING;
            try
            {
                // Decoded as UTF-8 to match the bytes that save writes.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                timestampMillis = json.getLong("timestamp");
                // timestampMillis is already set here, but the playlist field changes only after
                // this last check, so a cancel during parsing keeps the earlier playlist.
                if (isCancelled())
                    return;
                playlist = loaded;
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                // JSON errors are wrapped so that callers handle a single exception type, with the
                // JSONException kept as the cause.
                state = LoaderState.ERROR;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        /** Writes the playlist and the time of saving to the file. */
        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.SAVING;
            // The time is taken before the file is opened, but it is copied into timestampMillis
            // only after the bytes are written.
            long now = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // Needs a playlist, from the constructor or an earlier load; toJson is called on
                // the field directly.
                JSONObject json = new JSONObject()
                        .put("timestamp", now)
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                timestampMillis = now;
                // DONE is set before the stream closes, so a failure in close reaches the
                // IOException catch and changes the state to ERROR.
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                state = LoaderState.ERROR;
                throw new IOException("Playlist cannot be written to " + filename, e);
            }
            catch (IOException e)
            {
                state = LoaderState.ERROR;
                throw e;
            }
        }

        public boolean isLoading() { return state == LoaderState.LOADING; }

        public boolean isParsing() { return state == LoaderState.PARSING; }

        public boolean isSaving() { return state == LoaderState.SAVING; }

        public boolean isCancelled() { return state == LoaderState.CANCELLED; }

        public boolean hasError() { return state == LoaderState.ERROR; }
    }

    /**
     * Builds an expanded playlist with one track for each entry of four string arrays. It is its
     * own builder: expand() adds the tracks, build() makes the playlist. cancel() may be called
     * from another thread.
     */
    public static class PlaylistExpander
    {
        private enum ExpanderState { PENDING, EXPANDING, BUILDING, DONE, CANCELLED }

        /**
         * Volatile so that isCancelled, which reads it without the lock, sees a cancel from
         * another thread.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final String title;
        public String author;
        public String category;
        public String description;
        public String language;
        public String artworkUrl;
        /**
         * Grows with every expand call; build copies whatever is here at that moment.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Entry i of every array makes track i, so each array must be at least files.length long.
         * Files of length 3 append tracks 0, 1 and 2. A cancel is checked before each entry and
         * leaves the tracks added so far. Returns this so that build can be chained.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (!moveTo(ExpanderState.EXPANDING))
                return this;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /** Returns null when cancelled. */
        public Playlist build()
        {
            // The metadata fields are copied when build runs, so later changes to the expander do
            // not reach the playlist it returned.
            if (!moveTo(ExpanderState.BUILDING))
                return null;
            Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.language = language;
            playlist.artworkUrl = artworkUrl;
            // Copies the references into the playlist's own list; the AudioItem objects themselves
            // are shared.
            playlist.tracks.addAll(tracks);
            // A cancel that arrives while copying makes build return null, and the finished
            // playlist is dropped.
            return moveTo(ExpanderState.DONE) ? playlist : null;
        }

        /**
         * Synchronized with cancel so that the check and the set cannot interleave with a
         * CANCELLED write. It refuses only CANCELLED, so any other state, DONE included, may move
         * on, and build can run again.
         */
        private synchronized boolean moveTo(ExpanderState next)
        {
            if (state == ExpanderState.CANCELLED)
                return false;
            state = next;
            return true;
        }

        public synchronized void cancel() { state = ExpanderState.CANCELLED; }

        public boolean isCancelled() { return state == ExpanderState.CANCELLED; }

        public boolean isPending() { return state == ExpanderState.PENDING; }

        public boolean isExpanding() { return state == ExpanderState.EXPANDING; }

        public boolean isBuilding() { return state == ExpanderState.BUILDING; }

        /**
         * True only between the start of expand and the end of build, not while pending, done or
         * cancelled.
         */
        public boolean isRunning() { return isExpanding() || isBuilding(); }
    }
}
