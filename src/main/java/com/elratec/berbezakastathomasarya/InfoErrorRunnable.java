/*
 * Runnable that closes dialog 3 on the given audioplayer, then shows a long toast saying the track
 * info could not be obtained.
 */
package com.elratec.berbezakastathomasarya;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable
{
    final Audioplayer_1602638216_1dee30d093 audioplayer;

    InfoErrorRunnable(Audioplayer_1602638216_1dee30d093 audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
