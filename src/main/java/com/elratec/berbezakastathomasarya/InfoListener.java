package com.elratec.berbezakastathomasarya;

/**
 * Given the track info that a lookup found.
 */
interface InfoListener
{
    void onInfo(TrackInfo trackInfo);
}
