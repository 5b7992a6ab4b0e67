/*
 * Keyboard press and release callbacks; presses come one at a time or as a list of notes.
 */
package com.simple.piano.interfaces;

import com.simple.piano.model.Note;

import java.util.List;

public interface PianoServiceListener {
    void onKeyboardNoteOn(Note note);
    void onKeyboardNoteOn(List<Note> notes);
    void onKeyboardNoteOff(Note note);
}
