/*
 * Stand-in for the MidiSheetMusic library's time signature images (com.midisheetmusic): the
 * plain SheetMusic stand-in draws no time signatures, so there is nothing to load.
 */
package com.midisheetmusic;

import android.content.Context;

public class TimeSigSymbol {
    /**
     * Loads nothing, whereas the library's version decodes the time signature digit bitmaps.
     */
    public static void LoadImages(Context context) {
    }
}
