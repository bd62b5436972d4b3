package com.elratec.berbezakastathomasarya;

/**
 * What a TrackInfoLookup found: the track's tags, or null when it has none.
 */
final class LookupResult
{
    final TrackInfo trackInfo;

    LookupResult(TrackInfo trackInfo)
    {
        this.trackInfo = trackInfo;
    }
}
