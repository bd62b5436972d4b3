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
public class PlaylistManager1595Test
{
    private static final Class<Audioplayer_1595741811_36eb197add_PlaylistManager> MANAGER =
            Audioplayer_1595741811_36eb197add_PlaylistManager.class;
    private static final String PREFIX = Audioplayer_1595741811_36eb197add_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.sampledev.berbezakastathomasarya.PlaylistManager.extra.";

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
        Playlist playlist = new Playlist("p2", "Talks");
        playlist.category = "spoken";
        playlist.description = "Talks to listen to";
        playlist.tracks.add(new AudioItem("https://example.com/talk.mp3", "Talk", "a talk", "speech"));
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
        return Audioplayer_1595741811_36eb197add_PlaylistManager.getStatus(Host.app());
    }

    @Test
    public void savedPlaylistLoadsBackFresh()
    {
        Audioplayer_1595741811_36eb197add_PlaylistManager.setLoadedPlaylist(playlist());
        request("SAVE", "talks.json");
        Audioplayer_1595741811_36eb197add_PlaylistManager.setLoadedPlaylist(null);

        Host.app().startService(Audioplayer_1595741811_36eb197add_PlaylistManager.createLoadIntent(Host.app(), "talks.json"));
        Host.run(MANAGER);

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.actions(events));
        assertEquals("p2", events.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1595741811_36eb197add_PlaylistManager.getLoadedPlaylist();
        assertEquals("Talks", loaded.title);
        assertEquals("Talks to listen to", loaded.description);
        assertEquals("Talk", loaded.tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audioplayer_1595741811_36eb197add_PlaylistManager.isLoadingOrExpanding(Host.app()));
    }

    @Test
    public void loadReportsMissingEmptyAndStaleFiles() throws Exception
    {
        Host.app().startService(Audioplayer_1595741811_36eb197add_PlaylistManager.createLoadIntent(Host.app(), "none.json"));
        Host.run(MANAGER);
        assertEquals("PLAYLIST_NOT_LOADED", Host.actions(events).get(0));
        assertEquals("NOT_FOUND", events.get(0).getStringExtra(EXTRA + "STATUS"));

        request("LOAD", "");
        assertEquals("ERROR", Host.actions(events).get(1));
        assertEquals("ERROR_LOADING", events.get(1).getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1595741811_36eb197add_PlaylistManager.setLoadedPlaylist(playlist());
        request("SAVE", "old.json");
        Thread.sleep(20);
        Host.app().startService(Audioplayer_1595741811_36eb197add_PlaylistManager.createLoadIntent(Host.app(), "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        Host.run(MANAGER);
        assertEquals("PLAYLIST_NOT_LOADED", Host.actions(events).get(3));
        assertEquals("STALE", events.get(3).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandsFromTheAppsArraysAndSaves()
    {
        Audioplayer_1595741811_36eb197add_PlaylistManager.setLoadedPlaylist(playlist());
        Host.app().startService(new Intent(PREFIX + "action.EXPAND", null, Host.app(), MANAGER)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Host.run(MANAGER);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(events));
        Playlist expanded = Audioplayer_1595741811_36eb197add_PlaylistManager.getLoadedPlaylist();
        assertEquals("p2", expanded.id);
        assertEquals("spoken", expanded.category);
        assertEquals("Talks to listen to", expanded.description);
        assertEquals(3, expanded.tracks.size());
        assertEquals("https://example.com/audio/evening.mp3", expanded.tracks.get(2).url);
        assertTrue(Host.app().getFileStreamPath("expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrFilenameFail()
    {
        request("EXPAND", null);
        request("SAVE", "talks.json");
        Audioplayer_1595741811_36eb197add_PlaylistManager.setLoadedPlaylist(playlist());
        request("SAVE", "");

        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), Host.actions(events));
        assertEquals("ERROR_EXPANDING", events.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", events.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", events.get(2).getStringExtra(EXTRA + "STATUS"));
        assertFalse(Host.app().getFileStreamPath("talks.json").exists());
        assertFalse(Audioplayer_1595741811_36eb197add_PlaylistManager.isSavingOrExpanding(Host.app()));
    }

    @Test
    public void cancelStopsAQueuedLoad()
    {
        Audioplayer_1595741811_36eb197add_PlaylistManager.setLoadedPlaylist(playlist());
        request("SAVE", "talks.json");
        Audioplayer_1595741811_36eb197add_PlaylistManager.setLoadedPlaylist(null);

        Host.app().startService(new Intent(PREFIX + "action.CANCEL", null, Host.app(), MANAGER));
        Host.start(MANAGER);
        Host.app().startService(Audioplayer_1595741811_36eb197add_PlaylistManager.createLoadIntent(Host.app(), "talks.json"));
        Host.run(MANAGER);

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR"), Host.actions(events));
        assertEquals("CANCELLED_LOADING", events.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertFalse(Audioplayer_1595741811_36eb197add_PlaylistManager.isLoadingOrExpanding(Host.app()));
        assertFalse(Audioplayer_1595741811_36eb197add_PlaylistManager.isExpanding(Host.app()));
        assertNull(Audioplayer_1595741811_36eb197add_PlaylistManager.getLoadedPlaylist());
    }
}
