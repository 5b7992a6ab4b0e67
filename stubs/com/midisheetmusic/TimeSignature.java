/*
 * Replacement for the MidiSheetMusic library (com.midisheetmusic), which no registry serves:
 * the timing of a MIDI file, in pulses and microseconds.
 */
package com.midisheetmusic;

public class TimeSignature {
    private final int quarter;
    private final int tempo;
    private final int measure;

    TimeSignature(int numerator, int denominator, int quarter, int tempo) {
        this.quarter = quarter;
        this.tempo = tempo;
        this.measure = quarter * 4 * numerator / denominator;
    }

    /** Pulses per quarter note. */
    public int getQuarter() {
        return quarter;
    }

    /** Microseconds per quarter note. */
    public int getTempo() {
        return tempo;
    }

    /** Pulses per measure. */
    public int getMeasure() {
        return measure;
    }
}
