package com.elratec.berbezakastathomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManager1602Test
{
    private static final Class<Audioplayer_1602638216_1dee30d093_PlaylistManager> MANAGER =
            Audioplayer_1602638216_1dee30d093_PlaylistManager.class;
    private static final String PREFIX = Audioplayer_1602638216_1dee30d093_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.elratec.berbezakastathomasarya.PlaylistManager.extra.";

    private List<Intent> events;

    @Before
    public void setUp() throws Exception
    {
        Host.reset();
        events = Host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private static Playlist playlist()
    {
        Playlist playlist = new Playlist("p1", "Songs");
        playlist.author = "Ann";
        playlist.language = "en";
        playlist.tracks.add(new AudioItem("https://example.com/one.mp3", "One", "first", "music"));
        return playlist;
    }

    private static void request(String action, String filename)
    {
        Intent intent = new Intent(PREFIX + "action." + action, null, Host.app(), MANAGER);
        Host.app().startService(filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename));
        Host.run(MANAGER);
    }

    private static PlaylistStatus status()
    {
        return Audioplayer_1602638216_1dee30d093_PlaylistManager.readStatus(Host.app());
    }

    @Test
    public void savedPlaylistLoadsBackFresh()
    {
        Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(playlist());
        request("SAVE", "songs.json");
        Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(null);

        Host.app().startService(Audioplayer_1602638216_1dee30d093_PlaylistManager.createLoadIntent(Host.app(), "songs.json"));
        Host.run(MANAGER);

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.actions(events));
        assertEquals("p1", events.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1602638216_1dee30d093_PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs", loaded.title);
        assertEquals("en", loaded.language);
        assertEquals("One", loaded.tracks.get(0).title);
        assertEquals("https://example.com/one.mp3", loaded.tracks.get(0).url);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audioplayer_1602638216_1dee30d093_PlaylistManager.isLoading(Host.app()));
    }

    @Test
    public void loadReportsMissingEmptyAndStaleFiles() throws Exception
    {
        Host.app().startService(Audioplayer_1602638216_1dee30d093_PlaylistManager.createLoadIntent(Host.app(), "none.json"));
        Host.run(MANAGER);
        assertEquals("PLAYLIST_NOT_LOADED", Host.actions(events).get(0));
        assertEquals("NOT_FOUND", events.get(0).getStringExtra(EXTRA + "STATUS"));

        request("LOAD", "");
        assertEquals("ERROR", Host.actions(events).get(1));
        assertEquals("ERROR_LOADING", events.get(1).getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(playlist());
        request("SAVE", "old.json");
        Thread.sleep(20);
        Host.app().startService(Audioplayer_1602638216_1dee30d093_PlaylistManager.createLoadIntent(Host.app(), "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        Host.run(MANAGER);
        assertEquals("PLAYLIST_NOT_LOADED", Host.actions(events).get(3));
        assertEquals("STALE", events.get(3).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandsFromTheAppsArraysAndSaves()
    {
        Playlist source = playlist();
        source.artworkUrl = "https://example.com/cover.png";
        Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(source);
        Host.app().startService(new Intent(PREFIX + "action.EXPAND", null, Host.app(), MANAGER)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Host.run(MANAGER);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(events));
        Playlist expanded = Audioplayer_1602638216_1dee30d093_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", expanded.id);
        assertEquals("Ann", expanded.author);
        assertEquals("en", expanded.language);
        assertEquals("https://example.com/cover.png", expanded.artworkUrl);
        assertEquals(3, expanded.tracks.size());
        assertEquals("River", expanded.tracks.get(1).title);
        assertEquals("Sounds of a river", expanded.tracks.get(1).description);
        assertEquals("ambient", expanded.tracks.get(1).trackType);
        assertTrue(Host.app().getFileStreamPath("expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrFilenameFail()
    {
        request("EXPAND", null);
        request("SAVE", "songs.json");
        Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(playlist());
        request("SAVE", null);

        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), Host.actions(events));
        assertEquals("ERROR_EXPANDING", events.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", events.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", events.get(2).getStringExtra(EXTRA + "STATUS"));
        assertFalse(Host.app().getFileStreamPath("songs.json").exists());
        assertFalse(Audioplayer_1602638216_1dee30d093_PlaylistManager.isSavingOrExpanding(Host.app()));
    }

    @Test
    public void cancelStopsAQueuedLoad()
    {
        Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(playlist());
        request("SAVE", "songs.json");
        Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(null);

        Host.app().startService(new Intent(PREFIX + "action.CANCEL", null, Host.app(), MANAGER));
        Host.start(MANAGER);
        Host.app().startService(Audioplayer_1602638216_1dee30d093_PlaylistManager.createLoadIntent(Host.app(), "songs.json"));
        Host.run(MANAGER);

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR"), Host.actions(events));
        assertEquals("CANCELLED_LOADING", events.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertFalse(Audioplayer_1602638216_1dee30d093_PlaylistManager.isLoading(Host.app()));
        assertFalse(Audioplayer_1602638216_1dee30d093_PlaylistManager.isExpanding(Host.app()));
        assertNull(Audioplayer_1602638216_1dee30d093_PlaylistManager.getCurrentPlaylist());
    }
}
