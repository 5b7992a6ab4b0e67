/*
 * Coordinates several SchoolBoys sharing one keyboard. Each boy has a task range, which decides
 * which task notes he is given, and a keyboard range, which decides which key presses reach him;
 * the three lists are indexed in parallel in the order of addSchoolBoy. The room listens to every
 * boy, merges their flags per note number by OR, and tells SchoolRoomListeners only when a merged
 * flag changes. mAllTasks keeps every outstanding task note so that updateTasks can redistribute
 * them after a range changes.
 */
package com.simple.piano.model;

import android.util.SparseBooleanArray;

import com.simple.piano.interfaces.PianoServiceListener;
import com.simple.piano.interfaces.SchoolBoyListener;
import com.simple.piano.interfaces.SchoolRoomListener;
import com.simple.piano.tools.SoundRange;
import com.simple.piano.tools.WeakEventDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SchoolRoom extends WeakEventDispatcher<SchoolRoomListener> implements PianoServiceListener, SchoolBoyListener {
    /**
     * Parallel to the two range lists: index i of each belongs to the same boy.
     */
    private List<SchoolBoy> mSchoolBoyList;
    private List<SoundRange> mTaskSoundRangeList;
    private List<SoundRange> mKeyboardSoundRangeList;
    /**
     * Every task note not yet removed; updateTasks uses it to hand tasks to boys whose range now
     * covers them.
     */
    private Set<Note> mAllTasks;
    /**
     * Last merged flags reported, by note number; SparseBooleanArray yields false for numbers
     * never stored.
     */
    private SparseBooleanArray mPressed;
    private SparseBooleanArray mSelected;
    private SparseBooleanArray mRequired;

    public SchoolRoom() {
        mSchoolBoyList = new ArrayList<>();
        mTaskSoundRangeList = new ArrayList<>();
        mKeyboardSoundRangeList = new ArrayList<>();
        mAllTasks = new HashSet<>();
        mPressed = new SparseBooleanArray(128);
        mRequired = new SparseBooleanArray(128);
        mSelected = new SparseBooleanArray(128);
    }

    public void addSchoolBoy(SchoolBoy schoolBoy, SoundRange taskSoundRange, SoundRange keyboardSoundRange) {
        // Registering as a listener is what routes the boy's changes into onChangeParams below.
        schoolBoy.addListener(this);
        mSchoolBoyList.add(schoolBoy);
        mTaskSoundRangeList.add(taskSoundRange);
        mKeyboardSoundRangeList.add(keyboardSoundRange);
    }

    public void setTaskSoundRange(SchoolBoy schoolBoy, SoundRange soundRange) {
        int index = mSchoolBoyList.indexOf(schoolBoy);
        if (index >= 0) {
            mTaskSoundRangeList.set(index, soundRange);
        }
    }

    /**
     * setTaskSoundRange only stores the range; this call applies it to the boys' tasks.
     */
    public void updateTasks() {
        for (int i = 0; i < mKeyboardSoundRangeList.size(); i++) {
            SchoolBoy schoolBoyI = mSchoolBoyList.get(i);
            SoundRange taskSoundRange = mTaskSoundRangeList.get(i);

            // Iterating the required set while removeTask shrinks it works because
            // ConcurrentSkipListSet iterators tolerate concurrent changes.
            for (Note noteFromSchoolBoy : schoolBoyI.getRequiredSet()) {
                if (!taskSoundRange.contains(noteFromSchoolBoy)) {
                    schoolBoyI.removeTask(noteFromSchoolBoy);
                }
            }
        }

        for (int i = 0; i < mKeyboardSoundRangeList.size(); i++) {
            SchoolBoy schoolBoyI = mSchoolBoyList.get(i);
            SoundRange taskSoundRange = mTaskSoundRangeList.get(i);

            for (Note noteFromSchoolBoy : mAllTasks) {
                if (taskSoundRange.contains(noteFromSchoolBoy)
                        && !schoolBoyI.getRequiredSet().contains(noteFromSchoolBoy)) {
                    // Redistributed notes are added one at a time with allTaskOwner false, so an
                    // AutoSchoolBoy defers playing them until onAllRight.
                    schoolBoyI.addTask(Arrays.asList(noteFromSchoolBoy), false);
                }
            }
        }
    }

    public SoundRange getTaskSoundRange(SchoolBoy schoolBoy) {
        int index = mSchoolBoyList.indexOf(schoolBoy);
        // An unknown boy gets SoundRange.NONE rather than an exception.
        return index >= 0 ? mTaskSoundRangeList.get(index) : SoundRange.NONE;
    }

    public void setKeyboardSoundRange(SchoolBoy schoolBoy, SoundRange soundRange) {
        int index = mSchoolBoyList.indexOf(schoolBoy);
        if (index >= 0) {
            mKeyboardSoundRangeList.set(index, soundRange);
        }
    }

    public boolean isPressed(Note note) {
        boolean result = false;
        for (SchoolBoy schoolBoy : mSchoolBoyList) {
            result |= schoolBoy.isPressed(note);
        }
        return result;
    }

    /**
     * AND across boys: true only when no boy has selected notes left, and also true when there are
     * no boys.
     */
    public boolean isTaskEmpty() {
        boolean result = true;
        for (SchoolBoy schoolBoy : mSchoolBoyList) {
            result &= schoolBoy.isTaskEmpty();
        }
        return result;
    }

    public boolean isRequired(Note note) {
        boolean result = false;
        for (SchoolBoy schoolBoy : mSchoolBoyList) {
            result |= schoolBoy.isRequired(note);
        }
        return result;
    }

    public boolean isSelected(Note note) {
        boolean result = false;
        for (SchoolBoy schoolBoy : mSchoolBoyList) {
            result |= schoolBoy.isSelected(note);
        }
        return result;
    }

    @Override
    public synchronized void onKeyboardNoteOn(Note note) {
        // A note reaches every boy whose keyboard range contains it, which may be several boys or
        // none.
        for (int i = 0; i < mKeyboardSoundRangeList.size(); i++) {
            if (mKeyboardSoundRangeList.get(i).contains(note)) {
                mSchoolBoyList.get(i).onKeyboardNoteOn(note);
            }
        }
    }

    @Override
    public synchronized void onKeyboardNoteOn(List<Note> notes) {
        for (Note note : notes) {
            onKeyboardNoteOn(note);
        }
    }

    @Override
    public synchronized void onKeyboardNoteOff(Note note) {
        for (int i = 0; i < mKeyboardSoundRangeList.size(); i++) {
            if (mKeyboardSoundRangeList.get(i).contains(note)) {
                mSchoolBoyList.get(i).onKeyboardNoteOff(note);
            }
        }
    }

    public synchronized void addTask(List<Note> midiNoteList) {
        mAllTasks.addAll(midiNoteList);
        // One list per boy, filled with the notes that fall in that boy's task range.
        ArrayList<ArrayList<Note>> listBySchoolBoy = new ArrayList<>(mTaskSoundRangeList.size());
        for (int i = 0; i < mTaskSoundRangeList.size(); i++) {
            ArrayList<Note> listSchoolboy = new ArrayList<>(midiNoteList.size());
            listBySchoolBoy.add(listSchoolboy);
        }

        // Counts assignments across all boys, so a note in two ranges counts twice.
        int sizeAddTasks = 0;
        for (Note note : midiNoteList) {
            for (int i = 0; i < mTaskSoundRangeList.size(); i++) {
                ArrayList<Note> listSchoolboy = listBySchoolBoy.get(i);
                SoundRange soundRange = mTaskSoundRangeList.get(i);
                if (soundRange.contains(note)) {
                    listSchoolboy.add(note);
                    sizeAddTasks++;
                }
            }
        }

        for (int i = 0; i < listBySchoolBoy.size(); i++) {
            ArrayList<Note> listSchoolboy = listBySchoolBoy.get(i);
            // A boy owns the batch when his list holds every assignment. Example: three notes all
            // in boy 0's range give sizeAddTasks 3, so boy 0 gets true and boy 1, with 0 notes,
            // gets false; split 2 and 1, both get false. If no note fits any range, every boy gets
            // an empty list with true.
            mSchoolBoyList.get(i).addTask(listSchoolboy, listSchoolboy.size() == sizeAddTasks);
        }
    }

    public synchronized void removeTask(Note midiNote) {
        mAllTasks.remove(midiNote);
        for (SchoolBoy schoolBoy : mSchoolBoyList) {
            schoolBoy.removeTask(midiNote);
        }
    }

    public synchronized void clear() {
        mAllTasks.clear();
        for (SchoolBoy schoolBoy : mSchoolBoyList) {
            schoolBoy.clear();
        }
    }

    private void onChangeParams(Note note, boolean isPressed, boolean isRequired, boolean isSelected) {
        for (SchoolRoomListener listener : getListeners()) {
            listener.onChangeParams(note, isPressed, isRequired, isSelected);
        }
    }

    @Override
    public void onChangeParams(List<Note> notes) {
        for (Note note : notes) {
            boolean isPressed = false;
            boolean isRequired = false;
            boolean isSelected = false;
            for (SchoolBoy schoolBoy : mSchoolBoyList) {
                isPressed |= schoolBoy.isPressed(note);
                isRequired |= schoolBoy.isRequired(note);
                isSelected |= schoolBoy.isSelected(note);
            }

            // Compared against the cached flags keyed by note number, so notes differing only in
            // start time share one entry; a notification goes out only when a merged flag actually
            // changes.
            boolean needNotifyListeners = false;
            if (isPressed != mPressed.get(note.getNoteNumber())) {
                mPressed.put(note.getNoteNumber(), isPressed);
                needNotifyListeners = true;
            }
            if (isRequired != mRequired.get(note.getNoteNumber())) {
                mRequired.put(note.getNoteNumber(), isRequired);
                needNotifyListeners = true;
            }
            if (isSelected != mSelected.get(note.getNoteNumber())) {
                mSelected.put(note.getNoteNumber(), isSelected);
                needNotifyListeners = true;
            }
            if (needNotifyListeners) {
                onChangeParams(note, isPressed, isRequired, isSelected);
            }
        }
    }

    /**
     * Forwards to each boy; an AutoSchoolBoy sounds its deferred notes here.
     */
    public synchronized void onAllRight() {
        for (SchoolBoy schoolBoy : mSchoolBoyList) {
            schoolBoy.onAllRight();
        }
    }
}
