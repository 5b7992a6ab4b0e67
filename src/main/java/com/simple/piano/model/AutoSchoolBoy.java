/*
 * A SchoolBoy that answers its own tasks: each added note is pressed at once. It is sounded
 * through the sound controller immediately when this boy owns every note of the batch, or
 * otherwise later, in onAllRight. Removing a task releases the note, stops its sound and drops it
 * from the pending list.
 */
package com.simple.piano.model;

import android.util.Log;

import com.simple.piano.services.PianoService;

import java.util.ArrayList;
import java.util.List;

public class AutoSchoolBoy extends SchoolBoy {
    private final PianoService.SoundController mSoundController;
    private List<Note> mPlaySound = new ArrayList<>();

    public AutoSchoolBoy(PianoService.SoundController soundController) {
        mSoundController = soundController;
    }

    @Override
    public void addTask(List<Note> note, boolean allTaskOwner) {
        super.addTask(note, allTaskOwner);

        // Pressing after super.addTask takes the notes straight back out of the selected set they
        // were just added to, so this order matters.
        onKeyboardNoteOn(note);

        if (allTaskOwner) {
            play(note);
        }
        else {
            mPlaySound.addAll(note);
        }
    }

    @Override
    public void removeTask(Note note) {
        super.removeTask(note);
        super.onKeyboardNoteOff(note);

        mSoundController.stopQuiet(note);

        if (mPlaySound.indexOf(note) >= 0) {
            mPlaySound.remove(note);
        }
    }

    @Override
    public void onAllRight() {
        Log.v("test", "auto onAllRight");
        super.onAllRight();

        for (Note note : mPlaySound) {
            play(note);
        }

        mPlaySound.clear();
    }

    private void play(Note note) {
        mSoundController.playQuiet(note);
        Log.v("test", "auto play note = " + note);
    }

    private void play(List<Note> notes) {
        for (Note note : notes) {
            play(note);
        }
    }
}
