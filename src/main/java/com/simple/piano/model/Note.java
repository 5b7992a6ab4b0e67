/*
 * A MIDI note identified by its number, with an optional start time, duration and channel. A null
 * field means unknown: getters report it as 0, and equals treats it as matching any value, so
 * Note(60) equals a note 60 starting at any time. hashCode uses only the number, which keeps equal
 * notes in one hash bucket; compareTo orders by number and then by start time.
 */
package com.simple.piano.model;

import com.midisheetmusic.MidiNote;
import com.simple.piano.tools.SoundRange;

public class Note implements Comparable<Note> {
    private final Integer mStartTime;
    private final int mNoteNumber;
    private final Integer mDuration;
    private final Integer mChannel;

    public Note(Integer startTime, int noteNumber, Integer duration, Integer channel) {
        mStartTime = startTime;
        mNoteNumber = noteNumber;
        mDuration = duration;
        mChannel = channel;
    }

    public Note(int noteNumber) {
        this(null, noteNumber, null, null);
    }

    public Note(MidiNote midiNote) {
        this(midiNote.getStartTime(), midiNote.getNumber(), midiNote.getDuration(), midiNote.getChannel());
    }

    public int getStartTime() {
        return mStartTime == null ? 0 : mStartTime;
    }

    public int getNoteNumber() {
        return mNoteNumber;
    }

    public int getDuration() {
        return mDuration == null ? 0 : mDuration;
    }

    public Integer getChannel() {
        return mChannel == null ? 0 : mChannel;
    }

    public boolean isTrebleNote() {
        return SoundRange.ONLY_TREBLE.contains(mNoteNumber);
    }

    @Override
    public boolean equals(Object o) {
        // Example: Note(0, 60, 100, null) equals Note(0, 60, 100, 2) because one channel is null,
        // but it does not equal Note(10, 60, 100, 2) because both start times are set and they
        // differ.
        return this == o
                || o instanceof Note
                && mNoteNumber == ((Note) o).mNoteNumber
                && (mStartTime == null || ((Note) o).mStartTime == null || mStartTime.equals(((Note) o).mStartTime))
                && (mChannel == null || ((Note) o).mChannel == null || mChannel.equals(((Note) o).mChannel))
                && (mDuration == null || ((Note) o).mDuration == null || mDuration.equals(((Note) o).mDuration));
    }

    @Override
    public int hashCode() {
        return mNoteNumber + 341;
    }

    @Override
    public String toString() {
        return String.valueOf(mNoteNumber);
    }

    /**
     * Null fields go into the MidiNote as 0 through the getters.
     */
    public MidiNote getMidiNote() {
        return new MidiNote(getStartTime(), getChannel(), getNoteNumber(), getDuration());
    }

    /**
     * Three-way comparison returning -1, 0 or 1.
     */
    private static int compare(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    @Override
    public int compareTo(Note another) {
        // The note number decides the order; start times order notes of one number, when both are
        // set. Sorted sets such as ConcurrentSkipListSet use this, not equals, to find members,
        // so a note without a start time finds a note of its number whatever the others' times.
        int byNumber = compare(mNoteNumber, another.mNoteNumber);
        return byNumber != 0 || mStartTime == null || another.mStartTime == null
                ? byNumber
                : compare(mStartTime, another.mStartTime);
    }
}
