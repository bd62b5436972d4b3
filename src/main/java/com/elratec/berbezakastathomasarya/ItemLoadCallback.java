package com.elratec.berbezakastathomasarya;

/**
 * This forwards a lookup result to the player together with the item it was requested for.
 */
final class ItemLoadCallback implements TrackInfoLookup.ResultListener
{
    final Audioplayer_1602638216_1dee30d093 audioplayer;
    final AudioItem item;

    ItemLoadCallback(Audioplayer_1602638216_1dee30d093 audioplayer, AudioItem item_)
    {
        this.audioplayer = audioplayer;
        this.item = item_;
        
    }

    @Override
    public final void onResult(LookupResult result)
    {
        audioplayer.access$3300(audioplayer, item, result);
    }

    @Override
    public final void onError(String errMsg, int errType)
    {
        // Only error types -1 and -3 record the message. Every other error is ignored.
        if((errType == -1) || (errType == -3))
        {
            audioplayer.lookupErrorMessage = errMsg;
            
        }
    }
}
