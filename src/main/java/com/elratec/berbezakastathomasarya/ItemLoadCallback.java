/*
 * Passes the outcome of a track info lookup for one audio item to the audioplayer: a result goes
 * to showLookupResult with the captured item, and an error only stores its message.
 */
package com.elratec.berbezakastathomasarya;

final class ItemLoadCallback implements TrackInfoLookup.ResultListener
{
    final Audioplayer_1602638216_1dee30d093 audioplayer;
    final AudioItem item;

    ItemLoadCallback(Audioplayer_1602638216_1dee30d093 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result)
    {
        Audioplayer_1602638216_1dee30d093.showLookupResult(audioplayer, item, result);
    }

    @Override
    public final void onError(String errMsg, int errType)
    {
        // Only ERROR_OPEN and ERROR_READ record the message. Every other error is ignored.
        if((errType == TrackInfoLookup.ERROR_OPEN) || (errType == TrackInfoLookup.ERROR_READ))
        {
            // A later error of either type overwrites the message stored before; nothing in this
            // class clears it.
            audioplayer.lookupErrorMessage = errMsg;
        }
    }
}
