/*
 * Receives track info for one audio item, copies it and the item's title and URL into the
 * audioplayer's info fields, rebuilds the info text and shows dialog 2.
 */
package com.elratec.berbezakastathomasarya;

final class ItemInfoCallback implements InfoListener
{
    final Audioplayer_1602638216_1dee30d093 audioplayer;
    final AudioItem item;

    ItemInfoCallback(Audioplayer_1602638216_1dee30d093 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo)
    {
        audioplayer.removeDialog(3);
        Audioplayer_1602638216_1dee30d093.removeInfoDialog(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null trackInfo still leads to the dialog; artist, album and genre are then set to
        // empty strings so values from an earlier item are not kept.
        if(trackInfo != null)
        {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoGenre = trackInfo.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoUrl = item.url;
        Audioplayer_1602638216_1dee30d093.buildInfoText(audioplayer);
        audioplayer.showingInfoDialog = true;
        Audioplayer_1602638216_1dee30d093.clearLookupError(audioplayer);
        audioplayer.showDialog(2);
    }
}
