/*
 * Replacement for the MidiSheetMusic library (com.midisheetmusic), which no registry serves:
 * the notes of one track, ordered by start time, then note number.
 */
package com.midisheetmusic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MidiTrack {
    private final List<MidiNote> notes;

    MidiTrack(List<MidiNote> notes) {
        this.notes = new ArrayList<>(notes);
        this.notes.sort(Comparator.comparingInt(MidiNote::getStartTime).thenComparingInt(MidiNote::getNumber));
    }

    public List<MidiNote> getNotes() {
        return notes;
    }
}
