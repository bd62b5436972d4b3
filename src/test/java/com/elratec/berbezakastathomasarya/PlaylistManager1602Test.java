/*
 * Runs the shared PlaylistManagerTests suite against
 * Audioplayer_1602638216_1dee30d093_PlaylistManager, mapping each hook to that class's names such
 * as getActionPrefix, setCurrentPlaylist and readStatus.
 */
package com.elratec.berbezakastathomasarya;

import android.app.Service;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManager1602Test extends PlaylistManagerTests
{
    @Override
    Class<? extends Service> manager() { return Audioplayer_1602638216_1dee30d093_PlaylistManager.class; }

    @Override
    String prefix() { return Audioplayer_1602638216_1dee30d093_PlaylistManager.getActionPrefix(); }

    /**
     * The extra prefix must match the keys this service reads for FILENAME, STATUS and the other
     * extras.
     */
    @Override
    String extra() { return "com.elratec.berbezakastathomasarya.PlaylistManager.extra."; }

    @Override
    Intent loadIntent(String filename) { return Audioplayer_1602638216_1dee30d093_PlaylistManager.createLoadIntent(Host.app(), filename); }

    @Override
    void setPlaylist(Playlist playlist) { Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override
    Playlist playlist() { return Audioplayer_1602638216_1dee30d093_PlaylistManager.getCurrentPlaylist(); }

    @Override
    PlaylistStatus status() { return Audioplayer_1602638216_1dee30d093_PlaylistManager.readStatus(Host.app()); }

    /**
     * Unlike the other manager, isLoading here reports loading alone, while expansion is checked
     * separately through isExpanding.
     */
    @Override
    boolean isLoading() { return Audioplayer_1602638216_1dee30d093_PlaylistManager.isLoading(Host.app()); }

    @Override
    boolean isExpanding() { return Audioplayer_1602638216_1dee30d093_PlaylistManager.isExpanding(Host.app()); }

    @Override
    boolean isSavingOrExpanding() { return Audioplayer_1602638216_1dee30d093_PlaylistManager.isSavingOrExpanding(Host.app()); }

    /**
     * This manager copies language onto the expanded playlist, so the expand test compares that
     * field.
     */
    @Override
    String copiedMetadata(Playlist playlist) { return playlist.language; }
}
