package com.elratec.berbezakastathomasarya;

/**
 * This shows the info dialog for an item, filling the fields from the looked-up track info.
 */
final class ItemInfoCallback implements InfoListener
{
    final Audioplayer_1602638216_1dee30d093 audioplayer;
    final AudioItem item;

    ItemInfoCallback(Audioplayer_1602638216_1dee30d093 audioplayer, AudioItem item_)
    {
        this.audioplayer = audioplayer;
        this.item = item_;
        
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the player's fields are refilled and dialog 2 is shown.
        audioplayer.removeDialog(3);
        audioplayer.access$5300(audioplayer);
        audioplayer.infoTitle = item.title;
        if(trackinfo != null)
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoGenre = trackinfo.genre;
            
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
            
        }
        audioplayer.infoComment = "";
        audioplayer.infoUrl = item.url;
        audioplayer.access$5100(audioplayer);
        // The flag is set before showDialog.
        audioplayer.showingInfoDialog = true;
        audioplayer.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
