/*
 * Stand-in for the MidiSheetMusic library's clef images (com.midisheetmusic): the plain
 * SheetMusic stand-in draws no clefs, so there is nothing to load.
 */
package com.midisheetmusic;

import android.content.Context;

public class ClefSymbol {
    /**
     * Loads nothing, whereas the library's version decodes the clef bitmaps from the app's
     * resources.
     */
    public static void LoadImages(Context context) {
    }
}
