/*
 * Tracks one learner's progress on a set of required notes. Adding a task puts notes in the
 * required and selected sets. Pressing a key moves its note from selected to pressed, and
 * releasing a still-required note puts it back in selected, so the selected set holds what is
 * still to be played. Every change is reported to SchoolBoyListeners with the affected notes, and
 * because the sets are ConcurrentSkipListSets, membership follows Note.compareTo rather than
 * equals.
 */
package com.simple.piano.model;

import com.simple.piano.interfaces.PianoServiceListener;
import com.simple.piano.interfaces.SchoolBoyListener;
import com.simple.piano.tools.WeakEventDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class SchoolBoy extends WeakEventDispatcher<SchoolBoyListener> implements PianoServiceListener {
    /**
     * mNotePressedSelected holds notes pressed since their last release or task removal; release
     * checks it before restoring selection.
     */
    private Set<Note> mNotePressed = new ConcurrentSkipListSet<>();
    private Set<Note> mNoteRequired = new ConcurrentSkipListSet<>();
    private Set<Note> mNoteSelected = new ConcurrentSkipListSet<>();
    private Set<Note> mNotePressedSelected = new ConcurrentSkipListSet<>();

    public boolean isPressed(Note note) {
        return mNotePressed.contains(note);
    }

    public boolean isRequired(Note note) {
        return mNoteRequired.contains(note);
    }

    public boolean isSelected(Note note) {
        return mNoteSelected.contains(note);
    }

    /**
     * True when nothing remains to play, including when every required note is currently held
     * down.
     */
    public boolean isTaskEmpty() {
        return mNoteSelected.isEmpty();
    }

    //for override
    public void onAllRight() {
    }

    protected void addTask(List<Note> note) {
        mNoteSelected.addAll(note);
        mNoteRequired.addAll(note);
    }

    /**
     * The base class ignores allTaskOwner; AutoSchoolBoy uses it.
     */
    public void addTask(List<Note> note, boolean allTaskOwner) {
        addTask(note);
        onChangeParams(note);
    }

    public void removeTask(Note note) {
        mNoteRequired.remove(note);
        mNoteSelected.remove(note);
        mNotePressedSelected.remove(note);
        onChangeParams(note);
    }

    @Override
    public void onKeyboardNoteOn(Note note) {
        mNotePressed.add(note);
        mNotePressedSelected.add(note);
        mNoteSelected.remove(note);
        onChangeParams(note);
    }

    @Override
    public void onKeyboardNoteOn(List<Note> notes) {
        mNotePressed.addAll(notes);
        mNotePressedSelected.addAll(notes);
        mNoteSelected.removeAll(notes);

        onChangeParams(notes);
    }

    @Override
    public void onKeyboardNoteOff(Note note) {
        mNotePressed.remove(note);
        if (mNotePressedSelected.contains(note)) {
            if (mNoteRequired.contains(note)) {
                mNoteSelected.add(note);
            }
            mNotePressedSelected.remove(note);
        }
        onChangeParams(note);
    }

    public void clear() {
        // Gathers every note being cleared before the sets are emptied, so listeners are told
        // about each note and then read all its flags as false.
        List<Note> noteList = new ArrayList<>();
        Set<Note> noteSet = new HashSet<>();
        noteSet.addAll(mNotePressed);
        noteSet.addAll(mNoteSelected);
        noteSet.addAll(mNoteRequired);
        noteList.addAll(noteSet);

        mNoteSelected.clear();
        mNoteRequired.clear();
        mNotePressed.clear();
        mNotePressedSelected.clear();

        onChangeParams(noteList);
    }

    /**
     * Returns the live set, not a copy, so callers see later changes.
     */
    public Set<Note> getSelectedSet() {
        return mNoteSelected;
    }

    public Set<Note> getRequiredSet() {
        return mNoteRequired;
    }

    public boolean isPressed() {
        return !mNotePressed.isEmpty();
    }

    private void onChangeParams(Note note) {
        onChangeParams(Arrays.asList(note));
    }

    private void onChangeParams(List<Note> note) {
        for (SchoolBoyListener listener : getListeners()) {
            listener.onChangeParams(note);
        }
    }
}
