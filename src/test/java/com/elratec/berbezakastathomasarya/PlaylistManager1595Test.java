/*
 * Runs the shared PlaylistManagerTests suite against
 * Audioplayer_1595741811_36eb197add_PlaylistManager by mapping each abstract hook to that class's
 * own static names, such as getPrefix, setLoadedPlaylist and getStatus.
 */
package com.elratec.berbezakastathomasarya;

import android.app.Service;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManager1595Test extends PlaylistManagerTests
{
    @Override
    Class<? extends Service> manager() { return Audioplayer_1595741811_36eb197add_PlaylistManager.class; }

    @Override
    String prefix() { return Audioplayer_1595741811_36eb197add_PlaylistManager.getPrefix(); }

    /**
     * This literal prefix must match the extra keys the service reads; it differs from the package
     * name used by the other manager.
     */
    @Override
    String extra() { return "com.sampledev.berbezakastathomasarya.PlaylistManager.extra."; }

    @Override
    Intent loadIntent(String filename) { return Audioplayer_1595741811_36eb197add_PlaylistManager.createLoadIntent(Host.app(), filename); }

    @Override
    void setPlaylist(Playlist playlist) { Audioplayer_1595741811_36eb197add_PlaylistManager.setLoadedPlaylist(playlist); }

    @Override
    Playlist playlist() { return Audioplayer_1595741811_36eb197add_PlaylistManager.getLoadedPlaylist(); }

    @Override
    PlaylistStatus status() { return Audioplayer_1595741811_36eb197add_PlaylistManager.getStatus(Host.app()); }

    /**
     * isLoading is backed by isLoadingOrExpanding, so the suite's assertFalse(isLoading()) also
     * requires that no expansion is running.
     */
    @Override
    boolean isLoading() { return Audioplayer_1595741811_36eb197add_PlaylistManager.isLoadingOrExpanding(Host.app()); }

    @Override
    boolean isExpanding() { return Audioplayer_1595741811_36eb197add_PlaylistManager.isExpanding(Host.app()); }

    @Override
    boolean isSavingOrExpanding() { return Audioplayer_1595741811_36eb197add_PlaylistManager.isSavingOrExpanding(Host.app()); }

    /**
     * This manager copies description onto the expanded playlist, so the expand test compares that
     * field.
     */
    @Override
    String copiedMetadata(Playlist playlist) { return playlist.description; }
}
