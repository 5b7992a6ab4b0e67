/*
 * Tells a listener which notes' state in a SchoolBoy changed.
 */
package com.simple.piano.interfaces;

import com.simple.piano.model.Note;

import java.util.List;

public interface SchoolBoyListener {
    void onChangeParams(List<Note> notes);
}
