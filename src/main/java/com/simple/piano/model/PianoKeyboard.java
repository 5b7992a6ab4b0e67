/*
 * Builds a fixed 88-key keyboard once, in the constructor, covering notes 9 to 96: one white key,
 * a black/white pair, seven octave patterns, and a final white key. Each key is stored in the
 * white or black list in ascending order, and also in a map by note number.
 */
package com.simple.piano.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class PianoKeyboard {
    private static final int MIN_NOTE = 9;
    private static final int COUNT_OCTAVIES = 7;
    // whether each white key of an octave is preceded by a black key
    private static final boolean[] DEFAULT_OCTAVA_BLACK = new boolean[]
            {
                    false, true, true, false, true, true, true
            };

    private SparseArray<PianoKey> mAllKeys;
    private List<PianoKey> mWhiteKeys;
    private List<PianoKey> mBlackKeys;

    public PianoKeyboard() {
        mAllKeys = new SparseArray<>(128);
        mWhiteKeys = new ArrayList<>(64);
        mBlackKeys = new ArrayList<>(64);

        int note = MIN_NOTE;

        addWhiteKey(note++);
        // Arguments are evaluated left to right, so the black key takes the lower number: here
        // black is 10 and white is 11.
        addBlackAndWhiteKeys(note++, note++);
        // Each octave adds 12 notes, from two lone white keys and five black/white pairs, so the 7
        // octaves take notes 12 to 95.
        for (int i = 0; i < COUNT_OCTAVIES; i++) {
            for (int j = 0; j < DEFAULT_OCTAVA_BLACK.length; j++) {
                if (DEFAULT_OCTAVA_BLACK[j]) {
                    addBlackAndWhiteKeys(note++, note++);
                }
                else {
                    addWhiteKey(note++);
                }
            }
        }
        addWhiteKey(note++);
    }

    private void addWhiteKey(int note) {
        PianoKey pianoKey = PianoKey.createWhiteKey(note);
        mWhiteKeys.add(pianoKey);
        mAllKeys.put(note, pianoKey);
    }

    private void addBlackAndWhiteKeys(int blackNote, int whiteNote) {
        PianoKey blackKey = PianoKey.createBlackKey(blackNote);
        mBlackKeys.add(blackKey);
        mAllKeys.put(blackNote, blackKey);

        PianoKey whiteWithBlackKey = PianoKey.createWhiteWithBlackKey(whiteNote, blackKey);
        mWhiteKeys.add(whiteWithBlackKey);
        mAllKeys.put(whiteNote, whiteWithBlackKey);
    }

    public List<PianoKey> getWhiteKeys() {
        return mWhiteKeys;
    }

    public List<PianoKey> getBlackKeys() {
        return mBlackKeys;
    }

    public PianoKey getKey(int note) {
        return mAllKeys.get(note);
    }

    public int getMinNote() {
        return MIN_NOTE;
    }

    public int getMaxNote() {
        // 88 keys give 97, which is one above the highest key, 96.
        return MIN_NOTE + mAllKeys.size();
    }
}
