/*
 * Runnable that shows dialog 2 for one audio item without any track info: only the item's title
 * and URL are filled in, and artist, album, genre and comment are set to empty strings.
 */
package com.elratec.berbezakastathomasarya;

final class ItemInfoRunnable implements Runnable
{
    final Audioplayer_1602638216_1dee30d093 audioplayer;
    final AudioItem item;

    ItemInfoRunnable(Audioplayer_1602638216_1dee30d093 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer_1602638216_1dee30d093.removeInfoDialog(audioplayer);
        // Unlike ItemInfoCallback, the lookup error is cleared here before the fields are set.
        Audioplayer_1602638216_1dee30d093.clearLookupError(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoUrl = item.url;
        Audioplayer_1602638216_1dee30d093.buildInfoText(audioplayer);
        audioplayer.showingInfoDialog = true;
        audioplayer.showDialog(2);
    }
}
