package com.elratec.berbezakastathomasarya;

import android.content.Context;

/**
 * Display settings from resources.
 */
final class DisplayUtils
{
    private DisplayUtils() {}

    /** Whether a list picks its column count from its width. */
    static boolean useAdaptiveColumns(Context context)
    {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The width, in pixels, that the list's columns together aim at. */
    static int getReferenceWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
