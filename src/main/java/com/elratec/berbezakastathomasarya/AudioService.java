package com.elratec.berbezakastathomasarya;

/**
 * Keeps the playlist that the PlaylistManagers last loaded or expanded. The app plays nothing, so
 * these two calls are all there is.
 */
final class AudioService
{
    static volatile Playlist playlist;

    private AudioService() {}

    static void onPlaylistLoaded(Playlist loaded) { playlist = loaded; }

    static void onPlaylistExpanded(Playlist expanded) { playlist = expanded; }
}
