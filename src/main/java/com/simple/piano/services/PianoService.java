/*
 * Plays notes through a SunVox slot loaded with a piano song, and tells listeners about notes that
 * are not played quietly. Each SoundController has its own SparseIntArray in mTracks that maps a
 * note number to a SunVox track number. Track numbers are drawn from a shared stack of free
 * numbers on note-on and returned on note-off, so the same note held from two controllers sounds
 * on two tracks. When the library loads, a USB MIDI keyboard also plays through a controller of
 * its own. Without the library no sound is made, though listeners are still notified on note-on.
 */
package com.simple.piano.services;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.simple.piano.R;
import com.simple.piano.interfaces.PianoServiceListener;
import com.simple.piano.model.Note;
import com.simple.piano.tools.SimpleUsbMidiDriver;
import com.simple.piano.tools.SoundRange;
import com.simple.piano.tools.SunVox;
import com.simple.piano.tools.SunVoxSlot;
import com.simple.piano.tools.WeakEventDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jp.kshoji.driver.midi.device.MidiInputDevice;

public class PianoService extends WeakEventDispatcher<PianoServiceListener> {
    private static final String TAG = PianoService.class.getSimpleName();
    /**
     * Module index passed to every playNote and stopNote call.
     */
    private static final int DEFAULT_MODULE = 2;
    /**
     * One note-to-track map per SoundController, indexed by that controller's mTrackIndex.
     */
    final private List<SparseIntArray> mTracks = new ArrayList<SparseIntArray>(3);
    private SunVox mSunVox;
    private SunVox.Slot mSunVoxSlot;
    private SimpleUsbMidiDriver mMidiKeyboard;
    /**
     * Free SunVox track numbers, shared by all controllers.
     */
    private Stack<Integer> mFreeTrackNums = new Stack<Integer>();
    private static PianoService sInstance;
    /**
     * Checked only on note-on.
     */
    private SoundRange mEnablePlaySound = SoundRange.ALL;

    private PianoService(Context context) {
        // Pushing 128 down to 0 leaves 0 on top, so the first note gets track 0; 129 numbers in
        // all.
        for (int i = 128; i >= 0; --i) {
            mFreeTrackNums.push(i);
        }

        mSunVox = new SunVox();
        if (mSunVox.isInit()) {
            mSunVoxSlot = mSunVox.newSlot();
            mSunVoxSlot.loadSong(R.raw.piano, context);
            mMidiKeyboard = new SimpleUsbMidiDriver(context.getApplicationContext()) {
                // The keyboard gets its own controller and uses the non-quiet calls, so listeners
                // hear its notes.
                private final SoundController mController = createSoundController();

                @Override
                public void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
                    mController.play(new Note(note));
                }

                @Override
                public void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
                    mController.stop(new Note(note));
                }
            };
            log("SunVox lib version: " + mSunVox.getVersionAsString());
        } else {
            log("Can't open SunVox library");
        }
    }

    public static synchronized PianoService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PianoService(context);
        }
        return sInstance;
    }

    private int createSoundTrack() {
        // Adding the map and reading the size under one lock keeps the returned index matched to
        // the map just added; maps are never removed, so indices stay valid.
        synchronized (mTracks) {
            mTracks.add(new SparseIntArray(128));
            return mTracks.size() - 1;
        }
    }

    private void onNoteOn(Note note, int trackIndex, boolean quiet) {
        // Notes outside mEnablePlaySound, or with no library, get no track, yet listeners are
        // still told. Repeating a held note on the same controller reuses its track.
        if ((mSunVoxSlot != null) && mEnablePlaySound.contains(note)) {
            mSunVoxSlot.playNote(
                    note.getNoteNumber(),
                    DEFAULT_MODULE,
                    getTrackNum(note, mTracks.get(trackIndex), true), SunVoxSlot.DEFAULT_VELOCITY);
        }
        if (!quiet) {
            for (PianoServiceListener listener : getListeners()) {
                listener.onKeyboardNoteOn(note);
            }
        }
    }

    private void onNoteOff(Note note, int trackIndex, boolean quiet) {
        // No range check here, so a note that got a track before the range changed is still
        // stopped. A note that never got a track yields -1, and only listeners are told.
        final SparseIntArray trackNums = mTracks.get(trackIndex);

        final int trackNum = getTrackNum(note, trackNums, false);
        if (trackNum >= 0) {
            mSunVoxSlot.stopNote(note.getNoteNumber(), DEFAULT_MODULE, trackNum, SunVoxSlot.DEFAULT_VELOCITY);
            removeTrackNum(note.getNoteNumber(), trackNums);
        }

        if (!quiet) {
            for (PianoServiceListener listener : getListeners()) {
                listener.onKeyboardNoteOff(note);
            }
        }
    }

    /**
     * Looks up the note's track in one controller's map and, when asked, allocates the top free
     * number and records it, e.g. on a fresh service a first held note gets 0 and a second gets 1.
     * pop() throws EmptyStackException when all 129 numbers are held.
     */
    private synchronized int getTrackNum(Note note, SparseIntArray trackNums, boolean popFreeTrackNums) {
        int trackNum = trackNums.get(note.getNoteNumber(), -1);
        if ((trackNum == -1) && (popFreeTrackNums)) {
            trackNum = mFreeTrackNums.pop();
            trackNums.put(note.getNoteNumber(), trackNum);
        }
        return trackNum;
    }

    /**
     * Returns the number to the top of the stack, so the most recently freed track is handed out
     * next.
     */
    private synchronized void removeTrackNum(int note, SparseIntArray trackNums) {
        int trackNum = trackNums.get(note, -1);
        if (trackNum != -1) {
            mFreeTrackNums.push(trackNum);
            trackNums.delete(note);
        }
    }

    private void log(String string) {
        Log.v(TAG, string);
    }

    public void activate() {
        if (mMidiKeyboard != null) {
            mMidiKeyboard.open();
        }
    }

    public void deactivate() {
        if (mMidiKeyboard != null) {
            mMidiKeyboard.close();
        }
    }

    public void onDestroy() {
        if (mMidiKeyboard != null) {
            mMidiKeyboard.onDestroy();
        }
        mSunVox.onDestroy();
        // Nulling the slot makes later note-ons skip playback.
        mSunVoxSlot = null;
    }

    @Override
    protected void finalize() throws Throwable {
        onDestroy();
        super.finalize();
    }

    /**
     * Affects only later note-ons; notes already sounding can still be stopped.
     */
    public void setRangeEnablePlaySound(boolean bass, boolean treble) {
        mEnablePlaySound = SoundRange.getSoundRange(bass, treble);
    }

    public SoundController createSoundController() {
        return new SoundController();
    }

    /**
     * Handle for one sound source, whose track map keeps its notes apart from other controllers'.
     * The quiet variants play or stop without notifying listeners.
     */
    public class SoundController {
        private final int mTrackIndex;

        private SoundController() {
            mTrackIndex = createSoundTrack();
        }

        public void play(Note note) {
            onNoteOn(note, mTrackIndex, false);
        }

        public void play(List<Note> notes) {
            for (Note note : notes) {
                play(note);
            }
        }

        public void playQuiet(Note note) {
            onNoteOn(note, mTrackIndex, true);
        }

        public void stop(Note note) {
            onNoteOff(note, mTrackIndex, false);
        }

        public void stopQuiet(Note note) {
            onNoteOff(note, mTrackIndex, true);
        }
    }
}
