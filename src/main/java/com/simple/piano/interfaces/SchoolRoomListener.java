/*
 * Receives one note together with its pressed, required and selected flags.
 */
package com.simple.piano.interfaces;

import com.simple.piano.model.Note;

public interface SchoolRoomListener {
    void onChangeParams(Note note, boolean isPressed, boolean isRequired, boolean isSelected);
}
