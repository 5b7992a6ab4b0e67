/*
 * Replacement for the MidiSheetMusic library (com.midisheetmusic), which no registry serves.
 */
package com.midisheetmusic;

public enum Clef {
    Treble, Bass
}
