/*
 * Callbacks for a note's key highlight colour, the selected sheet notes, and the state of the
 * sheet's left and right shading.
 */
package com.simple.piano.interfaces;

import com.simple.piano.model.Note;
import com.simple.piano.model.PianoKey;
import com.simple.piano.ui.MusicSheetView;

public interface TeacherServiceListener {
    void onNoteChange(Note note, PianoKey.SelectType selectType);
    void onSelectSheetNoteChange(Note[] note);
    void onSheetShadeLeftStateChange(MusicSheetView.SheetShadeState stateBegin);
    void onSheetShadeRightStateChange(MusicSheetView.SheetShadeState stateEnd);
}
