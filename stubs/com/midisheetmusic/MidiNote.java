/*
 * Replacement for the MidiSheetMusic library (com.midisheetmusic), which no registry serves:
 * one note of a MIDI file, with its times in pulses.
 */
package com.midisheetmusic;

public class MidiNote {
    private final int startTime;
    private final int channel;
    private final int number;
    private int duration;

    public MidiNote(int startTime, int channel, int number, int duration) {
        this.startTime = startTime;
        this.channel = channel;
        this.number = number;
        this.duration = duration;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getChannel() {
        return channel;
    }

    public int getNumber() {
        return number;
    }

    public int getDuration() {
        return duration;
    }

    void setDuration(int duration) {
        this.duration = duration;
    }
}
