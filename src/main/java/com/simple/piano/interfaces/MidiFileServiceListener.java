/*
 * Callbacks from MIDI playback: notes starting at a time, one note ending, the current file
 * changing, playback starting or stopping.
 */
package com.simple.piano.interfaces;

import com.midisheetmusic.MidiFile;
import com.simple.piano.model.Note;

import java.util.List;

public interface MidiFileServiceListener {
    void onNotesOn(int time, List<Note> next);
    void onNoteOff(Note note);
    void onNewCurrentFile(int index, MidiFile newFile);
    void onStopPlay();
    void onStartPlay();
}
