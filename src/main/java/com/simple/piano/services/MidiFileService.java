/*
 * Loads a MIDI song from the app's assets or from a file path, flattens it into groups of notes
 * that share a start time, and replays the groups on a Handler timer, telling listeners when each
 * group starts and each note ends. mTimerObjects maps each pending event to the pulses left before
 * it fires: the service itself marks the next group's onset, each sounding Note marks its release,
 * and a Runnable is simply run. Every tick calls pulse(), which counts all entries down by mDiv
 * and fires those that run out, and jumpToFuture() calls pulse() repeatedly to skip ahead. play()
 * does nothing until openMusic() has loaded a file.
 */
package com.simple.piano.services;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.midisheetmusic.MidiFile;
import com.midisheetmusic.MidiNote;
import com.midisheetmusic.MidiTrack;
import com.simple.piano.R;
import com.simple.piano.interfaces.MidiFileServiceListener;
import com.simple.piano.model.Note;
import com.simple.piano.tools.WeakEventDispatcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MidiFileService extends WeakEventDispatcher<MidiFileServiceListener> {
    private static final String TAG = MidiFileService.class.getSimpleName();
    /**
     * Single instance, created lazily by getInstance.
     */
    private static MidiFileService sInstance;
    /**
     * Timer period in whole milliseconds, set by openMusic and never below 1.
     */
    private long mMsecPerPulses;
    /**
     * True between play() and the next pause() or stop(); the tick callback also reads it to
     * decide whether to repost itself.
     */
    private boolean mPlaying;
    private Context mContext;
    /**
     * mFiles and mTitles are parallel arrays read with the same index, one asset file name and one
     * title per song.
     */
    private String[] mFiles;
    private String[] mTitles;
    private int mCurrentIndex;
    private MidiFile mCurrentMidiFile;
    /**
     * Pulses counted down per tick; see the tempo comment in openMusic.
     */
    private float mDiv;
    /**
     * Index into mNotes of the next group to sound. Zero means not started, and a non-zero value
     * while not playing is how isPausing() tells a pause from a stop.
     */
    private int mCurrentNoteIndex = 0;
    /**
     * Note groups in start-time order; each inner list holds the notes that begin on the same
     * pulse.
     */
    private ArrayList<ArrayList<Note>> mNotes;
    /**
     * Pending events with their remaining pulses. ConcurrentHashMap lets pulse() remove and update
     * entries while it iterates over them.
     */
    private Map<Object, Float> mTimerObjects = new ConcurrentHashMap<Object, Float>();
    private Runnable mTimerCallback = new Runnable() {
        @Override
        public void run() {
            // An empty map means the song has ended: pulse() has then already called stop(false),
            // so the chain of posts ends here.
            boolean pulseChange = pulse();

            if (!mTimerObjects.isEmpty()) {
                if (mPlaying || !pulseChange) {
                    mTimer.postDelayed(this, mMsecPerPulses);
                }
            }
        }
    };
    private Handler mTimer;

    private MidiFileService(Context context) {
        // Keeps the application context, so the singleton does not hold on to whichever context
        // first asked for it.
        mContext = context.getApplicationContext();
        mFiles = context.getResources().getStringArray(R.array.midi_files);
        mTitles = context.getResources().getStringArray(R.array.midi_titles);
        // Handler() binds to the looper of the calling thread, so the first getInstance call must
        // come from a thread with a looper, and all ticks run on that thread.
        mTimer = new Handler();
    }

    public static synchronized MidiFileService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MidiFileService(context);
        }
        return sInstance;
    }

    public String[] getTitles() {
        return mTitles;
    }

    private MidiFile getMidiFile(int index) throws IOException {
        // The buffer is sized from available() and filled by a single read; the song's title is
        // passed to MidiFile.
        InputStream stream = mContext.getAssets().open(String.format("music/%s", mFiles[index]));
        byte[] fileBytes = new byte[stream.available()];
        stream.read(fileBytes);
        stream.close();
        return new MidiFile(fileBytes, mTitles[index]);
    }

    private MidiFile getMidiFile(String fileName) throws IOException {
        // Works like the asset loader, but the path itself serves as the title.
        InputStream stream = new FileInputStream(fileName);
        byte[] fileBytes = new byte[stream.available()];
        stream.read(fileBytes);
        stream.close();
        return new MidiFile(fileBytes, fileName);
    }

    public boolean openMusic(int index, String fileName) {
        try {
            // Stops any current playback first, so the old song's note index and pending events
            // are gone before mNotes is rebuilt.
            stop(true);
            // A non-null fileName wins over index, yet index is still stored below as the current
            // index.
            mCurrentMidiFile = ((fileName != null) ? getMidiFile(fileName) : getMidiFile(index));
            MidiFile.CombineToTwoTracks(mCurrentMidiFile.getTracks(), mCurrentMidiFile.getTime().getMeasure());
            MidiTrack track = MidiFile.CombineToSingleTrack(mCurrentMidiFile.getTracks());
            mNotes = new ArrayList<ArrayList<Note>>();

            // The start value -1 makes the first note open a group. Only consecutive notes sharing
            // a start time are grouped, e.g. starts 0, 0, 96, 96, 96 give a group of two and a
            // group of three.
            int oldTime = -1;
            for (MidiNote note : track.getNotes()) {
                if (oldTime != note.getStartTime()) {
                    if (mNotes.size() > 0) {
                        // A finished group is trimmed once the next one begins; the last group
                        // keeps its spare capacity.
                        mNotes.get(mNotes.size() - 1).trimToSize();
                    }
                    ArrayList<Note> noteArray = new ArrayList<Note>(3);
                    noteArray.add(new Note(note));
                    mNotes.add(noteArray);

                } else {
                    mNotes.get(mNotes.size() - 1).add(new Note(note));
                }
                oldTime = note.getStartTime();
            }


            mCurrentIndex = index;

            // Tempo is microseconds per quarter and quarter is pulses per quarter, so microsec is
            // microseconds per pulse. The timer ticks in whole milliseconds, at least one, and mDiv
            // is the pulses consumed per tick to absorb the rounding. For example, tempo 500000
            // with quarter 96 gives 5208.3 µs, a 5 ms tick and mDiv 0.96.
            double quarter = mCurrentMidiFile.getTime().getQuarter();
            double microsec = mCurrentMidiFile.getTime().getTempo() / quarter;
            mMsecPerPulses = Math.max(1, Math.round(microsec / 1000));
            mDiv = (float) (mMsecPerPulses * 1000.0f / microsec);
            // Listeners hear about the new file only when loading and timing both succeeded.
            onNewCurrentFile(mCurrentIndex, mCurrentMidiFile);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public int getCurrentMusicIndex() {
        return mCurrentIndex;
    }

    public MidiFile getCurrentMidiFile() {
        return mCurrentMidiFile;
    }

    private void onNewCurrentFile(int currentIndex, MidiFile currentMidiFile) {
        for (MidiFileServiceListener listener : getListeners()) {
            listener.onNewCurrentFile(currentIndex, currentMidiFile);
        }
    }

    private void onNotesOn(int currentPulseTime, List<Note> note) {
        for (MidiFileServiceListener listener : getListeners()) {
            listener.onNotesOn(currentPulseTime, note);
        }
    }

    private void onNoteOff(Note note) {
        for (MidiFileServiceListener listener : getListeners()) {
            listener.onNoteOff(note);
        }
    }

    private void onStartPlay() {
        for (MidiFileServiceListener listener : getListeners()) {
            listener.onStartPlay();
        }
    }

    private void onStopPlay() {
        for (MidiFileServiceListener listener : getListeners()) {
            listener.onStopPlay();
        }
    }

    /**
     * Resuming after pause() only reposts the tick, because mTimerObjects still holds the
     * countdowns. From a stop, it announces the start and schedules the first group's onset after
     * that group's start time in pulses.
     */
    public boolean play() {
        if ((mCurrentMidiFile != null) && !mPlaying) {
            if (!isPausing()) { // not resuming a pause: schedule the current notes
                onStartPlay();
                mTimerObjects.put(this, (float) mNotes.get(mCurrentNoteIndex).get(0).getStartTime());
            }
            mTimer.postDelayed(mTimerCallback, mMsecPerPulses);
            mPlaying = true;
            return true;
        }
        return false;
    }

    /**
     * pause() is evaluated first even when forceStop is true. A forced stop resets the state and
     * notifies listeners even when nothing was playing, which openMusic relies on.
     */
    public boolean stop(boolean forceStop) {
        if (pause() || forceStop) {
            mCurrentNoteIndex = 0;
            mTimerObjects.clear();
            onStopPlay();
            return true;
        }
        return false;
    }

    public boolean pause() {
        if (mPlaying) {
            mTimer.removeCallbacks(mTimerCallback);
            mPlaying = false;
            return true;
        }
        return false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isPausing() {
        // True only after at least one group has sounded and playback is halted; stop() zeroes the
        // index, so a stopped song does not count as pausing.
        return !mPlaying && (mCurrentNoteIndex > 0);
    }

    /**
     * Fires each entry whose remaining value is already below mDiv and counts the rest down, e.g.
     * with mDiv 0.96 an entry at 1.5 drops to 0.54 and fires on the next call. Firing can add
     * entries, since an onset schedules its notes and the next onset. Returns whether anything
     * fired; a map left empty means the song is over, and stop(false) resets it.
     */
    public boolean pulse() {

        boolean resultChange = false;

        for (Map.Entry<Object, Float> entry : mTimerObjects.entrySet()) {
            if (entry.getValue() < mDiv) {

                Object key = entry.getKey();
                // Removed before firing, so a handler that puts the same key again keeps its new
                // countdown.
                mTimerObjects.remove(key);
                pulseTimeOut(key);

                resultChange = true;
            } else {
                entry.setValue(entry.getValue() - mDiv);
            }
        }

        if (mTimerObjects.isEmpty()) {
            stop(false);
        }

        return resultChange;
    }

    private void pulseTimeOut(Object pulseObject) {
        // The service itself is the key for the next onset; map keys are unique, so at most one
        // such entry exists.
        if (pulseObject == this) {
            pulseNoteOn();
        } else if (pulseObject instanceof Note) {
            pulseNoteOff((Note) pulseObject);
        } else if (pulseObject instanceof Runnable) {
            ((Runnable) pulseObject).run();
        } else {
            Log.w(TAG, "Unknown class object");
        }
    }

    private void pulseNoteOn() {
        if (mCurrentNoteIndex < mNotes.size()) {

            ArrayList<Note> notes = mNotes.get(mCurrentNoteIndex++);

            for (Note note : notes) {
                // Each note's release countdown is its duration in pulses.
                mTimerObjects.put(note, (float) note.getDuration());
            }

            if (mCurrentNoteIndex < mNotes.size()) {
                // The next onset is counted from this group's start, e.g. groups at pulse 96 and
                // 144 give 48. After the last group no onset is scheduled, so the map empties once
                // the last notes are released.
                mTimerObjects.put(this, (float) (mNotes.get(mCurrentNoteIndex).get(0).getStartTime() - notes.get(0).getStartTime()));
            }

            onNotesOn(notes.get(0).getStartTime(), notes);
        }
    }

    private void pulseNoteOff(Note note) {
        onNoteOff(note);
    }

    /**
     * Skips ahead by calling pulse() directly instead of waiting for ticks, counting the ticks
     * (pulses / mDiv) left. With the next group 2.0 pulses away and mDiv 1.0, the <= loop makes
     * three calls: 2.0, then 1.0, then 0.0 fires.
     */
    public void jumpToFuture() {
        // Searches for the entry keyed by the service itself, i.e. the next onset.
        Map.Entry<Object, Float> minEntry = null;
        for (Map.Entry<Object, Float> entry : mTimerObjects.entrySet()) {
            if (entry.getKey() == this) {
                if ((minEntry == null) || (minEntry.getValue() > entry.getValue())) {
                    minEntry = entry;
                }
            }
        }

        if (minEntry != null) {
            float count = minEntry.getValue() / mDiv;

            for (int i = 0; i <= count; i++) {
                pulse();
                Log.d("test", "skip pulse");
            }
        } else {
            // no next note scheduled: skip to the end of the longest remaining timer
            for (Map.Entry<Object, Float> entry : mTimerObjects.entrySet()) {
                if ((minEntry == null) || (minEntry.getValue() < entry.getValue())) {
                    minEntry = entry;
                }
            }

            if (minEntry != null) {
                float count = minEntry.getValue() / mDiv;

                // Strict < here: a remaining 2.5 with mDiv 1.0 makes three calls (2.5, 1.5, then
                // 0.5 fires). Smaller entries fire on the way, so pulse() then finds the map empty
                // and stops the song.
                for (int i = 0; i < count; i++) {
                    pulse();
                    Log.d("test", "skip pulse [end]");
                }
            }
        }
    }
}
