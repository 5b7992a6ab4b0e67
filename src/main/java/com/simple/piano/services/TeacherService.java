/*
 * Coordinates a practice session: it listens to the keyboard, to MIDI playback and to a
 * SchoolRoom, and resumes or pauses playback from what the room reports. Each group of notes that
 * MidiFileService starts becomes a task in the room, and each song note that ends removes its
 * task; keyboard presses and releases go to the room as well. When the room reports a change for a
 * note, the key colour and sheet shading are sent to listeners. Playback then resumes when no
 * tasks remain and pauses otherwise. An automatic pupil gets its own sound controller and the
 * range chosen for auto-play.
 */
package com.simple.piano.services;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.midisheetmusic.MidiFile;
import com.simple.piano.interfaces.MidiFileServiceListener;
import com.simple.piano.interfaces.PianoServiceListener;
import com.simple.piano.interfaces.SchoolRoomListener;
import com.simple.piano.interfaces.TeacherServiceListener;
import com.simple.piano.model.AutoSchoolBoy;
import com.simple.piano.model.Note;
import com.simple.piano.model.PianoKey;
import com.simple.piano.model.SchoolBoy;
import com.simple.piano.model.SchoolRoom;
import com.simple.piano.tools.SoundRange;
import com.simple.piano.tools.WeakEventDispatcher;
import com.simple.piano.ui.MusicSheetView;

import java.util.List;

public class TeacherService extends WeakEventDispatcher<TeacherServiceListener> implements PianoServiceListener, MidiFileServiceListener, SchoolRoomListener {
    private static final int WINDOW_TIME = 60 * 1000;
    private static TeacherService sInstance;
    /**
     * Automatic pupil that plays through its own sound controller; its range is set by
     * setAutoPlayRange.
     */
    private final SchoolBoy mAutoSchoolBoy;
    private boolean mCheckRun;
    private MidiFileService mMidiService;
    private SchoolRoom mSchoolRoom = new SchoolRoom();
    /**
     * When set, a pressed required key shows RED instead of GREEN; reset() clears it.
     */
    private boolean mAllError;
    private Handler mTimer = new Handler();
    private Runnable mTimerCallback = new Runnable() {
        @Override
        public void run() {
            if (doCompare()) {
                reset();
                play();
            } else {
                setAllError(true);
            }
        }
    };
    /**
     * Notes outside this range only show NONE and RED colours. The range also limits the user's
     * tasks.
     */
    private SoundRange mDisplayNoteRange =  SoundRange.ALL;
    /**
     * NONE at start, so the automatic pupil has no notes until setAutoPlayRange runs.
     */
    private SoundRange mAutoPlayRange = SoundRange.NONE;
    private final SchoolBoy mUserSchoolBoy = new SchoolBoy();

    private TeacherService(Context context) {
        PianoService pianoService = PianoService.getInstance(context);
        mAutoSchoolBoy = new AutoSchoolBoy(pianoService.createSoundController());
        // Initially the user takes every note and the automatic pupil none, until the range
        // setters run.
        mSchoolRoom.addSchoolBoy(mUserSchoolBoy, SoundRange.ALL, SoundRange.ALL);
        mSchoolRoom.addSchoolBoy(mAutoSchoolBoy, SoundRange.NONE, SoundRange.NONE);
        mSchoolRoom.addListener(this);
        pianoService.addListener(this);
        mMidiService = MidiFileService.getInstance(context);
        mMidiService.addListener(this);
    }

    public static synchronized TeacherService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TeacherService(context);
        }
        return sInstance;
    }

    /**
     * A pressed key is GREEN only when the note is required, not yet selected, and no all-error
     * state is set; otherwise it is RED, e.g. pressing a required but already selected note gives
     * RED. An unpressed required key is BLUE when leftHand is set and YELLOW otherwise; anything
     * else is NONE.
     */
    private PianoKey.SelectType getSelectType(boolean leftHand, boolean require, boolean pressed, boolean selected) {
        if (pressed) {
            if ((require) && (!mAllError) && (!selected)) {
                return PianoKey.SelectType.GREEN;
            } else {
                return PianoKey.SelectType.RED;
            }
        } else {
            if (require) {
                return leftHand ? PianoKey.SelectType.BLUE : PianoKey.SelectType.YELLOW;
            }
        }
        return PianoKey.SelectType.NONE;
    }

    private PianoKey.SelectType getSelectType(Note note, boolean leftHand) {
        return getSelectType(leftHand, isNoteRequire(note), mSchoolRoom.isPressed(note), isNoteSelected(note));
    }

    private PianoKey.SelectType getSelectType(Note note) {
        // Treble notes are passed as leftHand, so a required unpressed treble note comes out BLUE.
        return getSelectType(note, note.isTrebleNote());
    }

    private boolean isNoteRequire(Note note) {
        return mSchoolRoom.isRequired(note);
    }

    private boolean isNoteSelected(Note note) {
        return mSchoolRoom.isSelected(note);
    }

    private void onNoteChange(Note note, PianoKey.SelectType type) {
        // Colours inside the display range always go out. Outside it only NONE and RED do, so
        // errors and clearing still reach hidden notes.
        if ((mDisplayNoteRange.contains(note)) ||
                (type == PianoKey.SelectType.NONE) ||
                (type == PianoKey.SelectType.RED)) {
            for (TeacherServiceListener listener : getListeners()) {
                listener.onNoteChange(note, type);
            }
            lightSheet(note, type);
        }
    }

    private void onSheetShadeLeftStateChange(MusicSheetView.SheetShadeState state) {
        for (TeacherServiceListener listener : getListeners()) {
            listener.onSheetShadeLeftStateChange(state);
        }
    }

    private void onSheetShadeRightStateChange(MusicSheetView.SheetShadeState state) {
        for (TeacherServiceListener listener : getListeners()) {
            listener.onSheetShadeRightStateChange(state);
        }
    }

    private void onSelectSheetNoteChange(Note[] notes) {
        for (TeacherServiceListener listener : getListeners()) {
            listener.onSelectSheetNoteChange(notes);
        }
    }

    private void lightSheet(Note note, PianoKey.SelectType selectType) {
        MusicSheetView.SheetShadeState newState;
        switch (selectType) {
            case RED:
                newState = MusicSheetView.SheetShadeState.WRONG;
                break;
            case GREEN:
                newState = MusicSheetView.SheetShadeState.RIGHT;
                break;
            default:
                newState = MusicSheetView.SheetShadeState.NORMAL;
                break;
        }

        // Treble notes shade the left side, all others the right.
        if (note.isTrebleNote()) {
            onSheetShadeLeftStateChange(newState);
        } else {
            onSheetShadeRightStateChange(newState);
        }
    }

    @Override
    public void onKeyboardNoteOn(Note note) {
        // The playing state is sampled before the room sees the note, so jumpToFuture can tell
        // whether handling the note started playback.
        boolean playing = mMidiService.isPlaying();
        mSchoolRoom.onKeyboardNoteOn(note);
        Log.i("test", "note = " + note);
        jumpToFuture(playing);
    }

    @Override
    public void onKeyboardNoteOn(List<Note> note) {
        boolean playing = mMidiService.isPlaying();
        mSchoolRoom.onKeyboardNoteOn(note);
        Log.i("test", "note = " + note);
        jumpToFuture(playing);
    }

    private void jumpToFuture(boolean oldPlaying) {
        // Only on a change from stopped to playing: after 10 ms, and if playback is still on, the
        // MIDI service skips ahead to the next group instead of waiting out the gap.
        if (!oldPlaying && mMidiService.isPlaying()) {
            mTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMidiService.isPlaying()) {
                        mMidiService.jumpToFuture();
                    }
                }
            }, 10);
        }
    }

    @Override
    public void onKeyboardNoteOff(Note note) {
        mSchoolRoom.onKeyboardNoteOff(note);
    }

    @Override
    public void onNewCurrentFile(int index, MidiFile file) {
        // A new song drops all tasks and clears the error state.
        mSchoolRoom.clear();
        reset();
    }

    @Override
    public void onNotesOn(int currentPulseTime, List<Note> notes) {
        long starttime = System.currentTimeMillis();
        mSchoolRoom.addTask(notes);
        long time = System.currentTimeMillis() - starttime;
        Log.d("test", "Time add tasks = " + time);
        // After each change, the user's required notes are sent out as the sheet selection.
        onSelectSheetNoteChange(getSelectNotes());
    }

    @Override
    public void onNoteOff(Note note) {
        mSchoolRoom.removeTask(note);
        onSelectSheetNoteChange(getSelectNotes());
    }

    @Override
    public void onStartPlay() {
    }

    @Override
    public void onStopPlay() {
    }

    private Note[] getSelectNotes() {
        // The array is sized from the set and filled in the set's iteration order.
        Note[] result = new Note[mUserSchoolBoy.getRequiredSet().size()];
        int index = 0;
        for(Note note : mUserSchoolBoy.getRequiredSet()) {
            result[index++] = note;
        }
        return result;
    }

    private void onChangeNote(boolean userChangeNote) {
        // With no key held, errors are cleared. Playback then resumes when no tasks remain, and
        // the room is told all is right; otherwise playback pauses to wait for the user.
        if (!mUserSchoolBoy.isPressed()) {
            reset();
            if (doCompare()) {
                play();
                mSchoolRoom.onAllRight();
            } else {
                mMidiService.pause();
            }
        } else {
            // With keys held, the same test applies but errors are kept. When userChangeNote is
            // true, a failed test only sets mCheckRun and leaves playback as it is.
            if (doCompare()) {
                mMidiService.play();
                mSchoolRoom.onAllRight();
            } else {
                if (userChangeNote) {
                    if (!mCheckRun) {
                        mCheckRun = true;
                    }
                } else {
                    mMidiService.pause();
                }
            }
        }
    }

    private boolean doCompare() {
        // True when the room holds no pending tasks.
        return mSchoolRoom.isTaskEmpty();
    }

    private void play() {
        // Starts playback only when it is stopped, then clears errors; errors are cleared even if
        // the service had no file to play.
        if (!mMidiService.isPlaying()) {
            mMidiService.play();
            reset();
        }
    }

    private void reset() {
        mCheckRun = false;
        setAllError(false);
    }

    private void setAllError(boolean allError) {
        mAllError = allError;
    }

    public void setAutoPlayRange(boolean bass, boolean treble) {
        mAutoPlayRange = SoundRange.getSoundRange(bass, treble);
        mSchoolRoom.setTaskSoundRange(mAutoSchoolBoy, mAutoPlayRange);
        // The user's range is and(not(auto-play), display), the same expression
        // setDisplayNoteRange builds, so both setters keep it in step; updateTasks applies the new
        // ranges.
        mSchoolRoom.setTaskSoundRange(mUserSchoolBoy, SoundRange.and(
                SoundRange.not(mAutoPlayRange),
                mDisplayNoteRange));
        mSchoolRoom.updateTasks();
    }

    public void setDisplayNoteRange(boolean bass, boolean treble) {
        mDisplayNoteRange = SoundRange.getSoundRange(bass, treble);
        mSchoolRoom.setTaskSoundRange(mUserSchoolBoy, SoundRange.and(
                SoundRange.not(mAutoPlayRange),
                mDisplayNoteRange));
        mSchoolRoom.updateTasks();
    }

    @Override
    public void onChangeParams(Note note, boolean pressed, boolean required, boolean selected) {
        // The colour comes from the room's flags, with treble passed as leftHand. Playback is then
        // re-evaluated with userChangeNote false, so a failed test while keys are held pauses
        // playback.
        onNoteChange(note, getSelectType(note.isTrebleNote(), required, pressed, selected));
        onChangeNote(false);
    }
}
