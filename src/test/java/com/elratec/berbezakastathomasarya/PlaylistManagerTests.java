/*
 * Each test sends the service intents and records the broadcasts that come back. A request starts
 * the service with an intent and then has Host run the manager class, so the job finishes before
 * the next statement. The listened broadcasts collect in events in arrival order, and their STATUS
 * extras are read by index. The current playlist is static state set through setPlaylist, and save
 * clears it so that a following load has to read the file.
 */
package com.elratec.berbezakastathomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The jobs of a PlaylistManager, run on each of the two services through its own names.
 */
abstract class PlaylistManagerTests
{
    /**
     * The service class that every request starts.
     */
    abstract Class<? extends Service> manager();

    /** The prefix of the manager's actions and broadcasts. */
    abstract String prefix();

    /** The prefix of the manager's extras. */
    abstract String extra();

    /**
     * Built by the service's own factory, unlike the hand-built intents that request(action,
     * filename) makes.
     */
    abstract Intent loadIntent(String filename);

    abstract void setPlaylist(Playlist playlist);

    abstract Playlist playlist();

    abstract PlaylistStatus status();

    abstract boolean isLoading();

    abstract boolean isExpanding();

    abstract boolean isSavingOrExpanding();

    /** The metadata the manager copies beside author, category and artwork: language or description. */
    abstract String copiedMetadata(Playlist playlist);

    /**
     * Receives only the five broadcast actions registered in setUp, so indexes into it count those
     * broadcasts alone.
     */
    private List<Intent> events;

    @Before
    public void setUp() throws Exception
    {
        Host.reset();
        events = Host.listen(prefix() + "broadcast.PLAYLIST_LOADED", prefix() + "broadcast.PLAYLIST_NOT_LOADED",
                prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.PLAYLIST_SAVED", prefix() + "broadcast.ERROR");
    }

    /**
     * Sets every metadata field and one track, so that expansion can be checked for what it copies
     * and what it replaces.
     */
    private static Playlist source()
    {
        Playlist playlist = new Playlist("p1", "Songs");
        playlist.author = "Ann";
        playlist.category = "music";
        playlist.description = "Songs to sing";
        playlist.language = "en";
        playlist.artworkUrl = "https://example.com/cover.png";
        playlist.tracks.add(new AudioItem("https://example.com/one.mp3", "One", "first", "music"));
        return playlist;
    }

    private void request(Intent intent)
    {
        Host.app().startService(intent);
        Host.run(manager());
    }

    private void request(String action, String filename)
    {
        Intent intent = new Intent(prefix() + "action." + action, null, Host.app(), manager());
        // A null filename sends no FILENAME extra at all, while an empty string sends an empty
        // one; the failure tests rely on both.
        request(filename == null ? intent : intent.putExtra(extra() + "FILENAME", filename));
    }

    private void save(String filename)
    {
        setPlaylist(source());
        request("SAVE", filename);
        // Clears the playlist after saving, so that a later load can only succeed by reading the
        // file back.
        setPlaylist(null);
    }

    private String statusOf(int event)
    {
        // STATUS arrives as a string extra, so tests compare it with status names rather than enum
        // values.
        return events.get(event).getStringExtra(extra() + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsBackFresh()
    {
        save("songs.json");
        request(loadIntent("songs.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.actions(events));
        assertEquals("p1", events.get(1).getStringExtra(extra() + "PLAYLIST_ID"));
        Playlist loaded = playlist();
        assertEquals("Songs", loaded.title);
        assertEquals("Songs to sing", loaded.description);
        assertEquals("en", loaded.language);
        assertEquals("One", loaded.tracks.get(0).title);
        assertEquals("https://example.com/one.mp3", loaded.tracks.get(0).url);
        // A load without a maximum age leaves the playlist FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(isLoading());
    }

    @Test
    public void loadReportsMissingEmptyAndStaleFiles() throws Exception
    {
        request(loadIntent("none.json"));
        assertEquals("PLAYLIST_NOT_LOADED", Host.actions(events).get(0));
        assertEquals("NOT_FOUND", statusOf(0));

        // An empty filename is reported as ERROR with ERROR_LOADING, unlike a missing file, which
        // gives NOT_FOUND.
        request("LOAD", "");
        assertEquals("ERROR", Host.actions(events).get(1));
        assertEquals("ERROR_LOADING", statusOf(1));

        save("old.json");
        // Sleeping 20 ms exceeds the 5 ms maximum age passed below, so the saved file counts as
        // STALE; its event is index 3, after the save's broadcast at index 2.
        Thread.sleep(20);
        request(loadIntent("old.json").putExtra(extra() + "MAX_AGE_MILLISECS", 5L));
        assertEquals("PLAYLIST_NOT_LOADED", Host.actions(events).get(3));
        assertEquals("STALE", statusOf(3));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandsFromTheAppsArraysAndSaves()
    {
        Playlist source = source();
        setPlaylist(source);
        // Expansion takes track files, titles, descriptions and types from four resource arrays,
        // keeps the source playlist's identity and metadata, then saves to expanded.json.
        request(new Intent(prefix() + "action.EXPAND", null, Host.app(), manager())
                .putExtra(extra() + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra() + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra() + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra() + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra() + "FILENAME", "expanded.json")
                .putExtra(extra() + "SAVE_AFTER_EXPANDING", true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(events));
        Playlist expanded = playlist();
        // The expanded playlist is the same instance that AudioService.playlist holds.
        assertSame(expanded, AudioService.playlist);
        assertEquals("p1", expanded.id);
        assertEquals("Songs", expanded.title);
        assertEquals("Ann", expanded.author);
        assertEquals("music", expanded.category);
        assertEquals("https://example.com/cover.png", expanded.artworkUrl);
        assertEquals(copiedMetadata(source), copiedMetadata(expanded));
        // The tracks come from the arrays, with River at index 1, so the source's single track
        // "One" does not make a fourth.
        assertEquals(3, expanded.tracks.size());
        assertEquals("River", expanded.tracks.get(1).title);
        assertEquals("https://example.com/audio/river.mp3", expanded.tracks.get(1).url);
        assertEquals("Sounds of a river", expanded.tracks.get(1).description);
        assertEquals("ambient", expanded.tracks.get(1).trackType);
        assertTrue(Host.app().getFileStreamPath("expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrFilenameFail()
    {
        // Expand with no playlist, save with no playlist, and save with no filename each broadcast
        // ERROR with its own status.
        request("EXPAND", null);
        request("SAVE", "songs.json");
        setPlaylist(source());
        request("SAVE", null);

        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), Host.actions(events));
        assertEquals("ERROR_EXPANDING", statusOf(0));
        assertEquals("ERROR_SAVING", statusOf(1));
        assertEquals("ERROR_SAVING", statusOf(2));
        // A failed save must not leave a file behind.
        assertFalse(Host.app().getFileStreamPath("songs.json").exists());
        assertFalse(isSavingOrExpanding());
    }

    @Test
    public void cancelStopsAQueuedLoad()
    {
        save("songs.json");
        // The cancel is delivered before the load is requested, and the load still ends as
        // CANCELLED_LOADING with no playlist set.
        Host.app().startService(new Intent(prefix() + "action.CANCEL", null, Host.app(), manager()));
        Host.start(manager());
        request(loadIntent("songs.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR"), Host.actions(events));
        assertEquals("CANCELLED_LOADING", statusOf(1));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertFalse(isLoading());
        assertFalse(isExpanding());
        assertNull(playlist());
    }
}
