/*
 * Replacement for the MidiSheetMusic library (com.midisheetmusic), which no registry serves:
 * reads a Standard MIDI File (format 0 or 1) through javax.sound.midi into tracks of notes.
 */
package com.midisheetmusic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MidiFile {
    private static final int META_TEMPO = 0x51;
    private static final int META_TIME_SIGNATURE = 0x58;
    /** Notes from here up go to the treble track of CombineToTwoTracks. */
    private static final int MIDDLE_C = 60;

    private final String title;
    private final List<MidiTrack> tracks = new ArrayList<>();
    private final TimeSignature time;

    /**
     * Parses the file; the first tempo and time signature found are kept (500000 µs per quarter
     * and 4/4 when the file gives none).
     *
     * @throws IOException when the bytes are not a MIDI file with pulses per quarter
     */
    public MidiFile(byte[] data, String title) throws IOException {
        this.title = title;
        Sequence sequence;
        try {
            sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
        } catch (InvalidMidiDataException e) {
            throw new IOException("Not a MIDI file: " + title, e);
        }
        if (sequence.getDivisionType() != Sequence.PPQ) {
            throw new IOException("Only pulses per quarter are read: " + title);
        }
        int tempo = 0;
        int numerator = 0;
        int denominator = 0;
        for (Track track : sequence.getTracks()) {
            List<MidiNote> notes = new ArrayList<>();
            // The sounding note of each channel and number, until its note off.
            MidiNote[] sounding = new MidiNote[16 * 128];
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                int tick = (int) event.getTick();
                if (event.getMessage() instanceof MetaMessage) {
                    MetaMessage meta = (MetaMessage) event.getMessage();
                    byte[] bytes = meta.getData();
                    if (meta.getType() == META_TEMPO && bytes.length == 3 && tempo == 0) {
                        tempo = ((bytes[0] & 0xff) << 16) | ((bytes[1] & 0xff) << 8) | (bytes[2] & 0xff);
                    } else if (meta.getType() == META_TIME_SIGNATURE && bytes.length >= 2 && numerator == 0) {
                        numerator = bytes[0];
                        denominator = 1 << bytes[1];
                    }
                } else if (event.getMessage() instanceof ShortMessage) {
                    ShortMessage message = (ShortMessage) event.getMessage();
                    int command = message.getCommand();
                    boolean on = command == ShortMessage.NOTE_ON && message.getData2() > 0;
                    if (command == ShortMessage.NOTE_ON || command == ShortMessage.NOTE_OFF) {
                        int key = message.getChannel() * 128 + message.getData1();
                        if (sounding[key] != null) {
                            sounding[key].setDuration(tick - sounding[key].getStartTime());
                            sounding[key] = null;
                        }
                        if (on) {
                            sounding[key] = new MidiNote(tick, message.getChannel(), message.getData1(), 0);
                            notes.add(sounding[key]);
                        }
                    }
                }
            }
            // A note left sounding ends with its track.
            for (MidiNote note : sounding) {
                if (note != null) {
                    note.setDuration((int) track.ticks() - note.getStartTime());
                }
            }
            if (!notes.isEmpty()) {
                tracks.add(new MidiTrack(notes));
            }
        }
        time = new TimeSignature(numerator > 0 ? numerator : 4, numerator > 0 ? denominator : 4,
                sequence.getResolution(), tempo > 0 ? tempo : 500000);
    }

    public String getTitle() {
        return title;
    }

    /** The tracks that hold notes, in file order. */
    public List<MidiTrack> getTracks() {
        return tracks;
    }

    public TimeSignature getTime() {
        return time;
    }

    /** All notes of the tracks in one track. */
    public static MidiTrack CombineToSingleTrack(List<MidiTrack> tracks) {
        List<MidiNote> notes = new ArrayList<>();
        for (MidiTrack track : tracks) {
            notes.addAll(track.getNotes());
        }
        return new MidiTrack(notes);
    }

    /**
     * A treble track (notes from middle C up) and a bass track (the notes below). The measure
     * length is taken as callers give it; this plain split needs none.
     */
    public static List<MidiTrack> CombineToTwoTracks(List<MidiTrack> tracks, int measure) {
        List<MidiNote> treble = new ArrayList<>();
        List<MidiNote> bass = new ArrayList<>();
        for (MidiNote note : CombineToSingleTrack(tracks).getNotes()) {
            (note.getNumber() >= MIDDLE_C ? treble : bass).add(note);
        }
        List<MidiTrack> result = new ArrayList<>(2);
        result.add(new MidiTrack(treble));
        result.add(new MidiTrack(bass));
        return result;
    }
}
