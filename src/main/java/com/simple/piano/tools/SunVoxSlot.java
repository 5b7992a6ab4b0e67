/*
 * Wraps one numbered SunVox slot, which is opened on construction and closed by onDestroy. The
 * loadSong overloads turn bytes, a stream, a raw resource or an asset into a song in that slot.
 * play, stop and the note methods then drive it.
 */
package com.simple.piano.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import syrilio.sunvoxlib.SunVoxLib;

public class SunVoxSlot {
    public static final int DEFAULT_VELOCITY = 80;
    private static final int NOTECMD_NOTE_OFF = 128;

    private int mSlot;

    /**
     * Shared counter for the no-argument constructor, handing out numbers from 0 upward; it never
     * decreases, so closed numbers are not reused.
     */
    private static int MAX_SLOT = 0;

    protected SunVoxSlot(int newSlot) {
        SunVoxLib.open_slot(newSlot);
        mSlot = newSlot;
    }

    protected SunVoxSlot() {
        this(MAX_SLOT++);
    }

    public void onDestroy() {
        // Setting -1 after closing makes a repeat call, such as the one from finalize, skip the
        // close.
        if (mSlot >= 0) {
            SunVoxLib.close_slot(mSlot);
            mSlot = -1;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        onDestroy();
        super.finalize();
    }

    public void setVolume(int volume) {
        SunVoxLib.volume(mSlot, volume);
    }

    public boolean loadSong(byte[] data) {
        int rv = SunVoxLib.load_from_memory(mSlot, data);
        // Only a zero return from the library counts as success.
        return rv == 0;
    }

    private byte[] convertStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[10240];
        int i;
        // Copies in 10240-byte chunks until read returns 0 or -1, leaving the stream open.
        while ((i = is.read(buff, 0, buff.length)) > 0)
            baos.write(buff, 0, i);
        return baos.toByteArray(); // be sure to close InputStream in caller
    }

    public boolean loadSong(InputStream inputStream) {
        try {
            return loadSong(convertStreamToByteArray(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean loadSong(int rawId, Context context) {
        // try-with-resources closes the stream whether loading succeeds or fails.
        try (InputStream is = context.getResources().openRawResource(rawId)) {
            return loadSong(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean loadSong(String rawId, Context context) {
        try (InputStream is = context.getResources().getAssets().open(rawId)) {
            return loadSong(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void play() {
        SunVoxLib.play_from_beginning(mSlot);
    }

    public void stop() {
        SunVoxLib.stop(mSlot);
    }

    public void playNote(int midiNumber, int channel, int track_num, int velocity) {
        SunVoxLib.send_event(mSlot, track_num, midiNumber, velocity, channel, 0, 0);
    }

    public void stopNote(int midiNumber, int channel, int track_num, int velocity) {
        SunVoxLib.send_event(mSlot, track_num, NOTECMD_NOTE_OFF, velocity, channel, 0, 0);

    }
}
