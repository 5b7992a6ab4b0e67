/*
 * One piano key: its note number, whether it is black, white, or white with an adjoining black
 * key, and the colour it is currently highlighted with. Instances come only from the three static
 * factories, which fix the type.
 */
package com.simple.piano.model;

public class PianoKey {
    /**
     * Key kinds stored in mType; only isBlack and isWhiteWithBlack read them.
     */
    private static final int TYPE_BLACK = 0;
    private static final int TYPE_WHITE = 1;
    private static final int TYPE_WHITE_WITH_BLACK = 2;

    public enum SelectType {
        NONE,
        BLUE,
        RED,
        GREEN,
        YELLOW,
    }

    private int mNote;
    private int mType;
    /**
     * Set only for white-with-black keys; null otherwise.
     */
    private PianoKey mBlackKey;

    /**
     * Highlight colour; it stays NONE until setSelect changes it.
     */
    private SelectType mSelectType = SelectType.NONE;

    private PianoKey(int note, int type) {
        this.mNote = note;
        this.mType = type;
    }

    private PianoKey(int note, PianoKey blackKey) {
        this.mNote = note;
        this.mType = TYPE_WHITE_WITH_BLACK;
        this.mBlackKey = blackKey;
    }

    public static PianoKey createBlackKey(int note) {
        return new PianoKey(note, TYPE_BLACK);
    }

    public static PianoKey createWhiteKey(int note) {
        return new PianoKey(note, TYPE_WHITE);
    }

    public static PianoKey createWhiteWithBlackKey(int note, PianoKey blackKey) {
        return new PianoKey(note, blackKey);
    }

    public boolean isBlack() {
        return mType == TYPE_BLACK;
    }

    public boolean isWhiteWithBlack() {
        return mType == TYPE_WHITE_WITH_BLACK;
    }

    public int getNote() {
        return mNote;
    }

    public PianoKey getBlackKey() {
        return mBlackKey;
    }

    public void setSelect(SelectType selectType) {
        this.mSelectType = selectType;
    }

    public SelectType getSelectType() {
        return mSelectType;
    }
}
