/*
 * Replacement for the MidiSheetMusic library (com.midisheetmusic), which no registry serves:
 * the display options that SheetMusic.init takes.
 */
package com.midisheetmusic;

import android.graphics.Color;

public class MidiOptions {
    public boolean scrollVert = true;
    public boolean showPiano = true;
    public boolean twoStaffs = true;
    public int shade1Color = Color.LTGRAY;
    public int shade2Color = Color.LTGRAY;

    /**
     * Ignores the file, whereas the library's constructor fills its per-track options from it.
     */
    public MidiOptions(MidiFile file) {
    }
}
