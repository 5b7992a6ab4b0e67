/*
 * Stand-in for the SunVox synth engine's Java binding (syrilio.sunvoxlib), native code that no
 * registry serves. It plays no audio: each call is written to the log under the tag "SunVoxLib",
 * so a run can see what would sound. Note 128 in send_event is a note off.
 */
package syrilio.sunvoxlib;

import android.util.Log;

public final class SunVoxLib {
    private static final String TAG = "SunVoxLib";
    /** The version this stand-in answers, one byte per part: 1.9.6. */
    private static final int VERSION = 0x010906;

    private SunVoxLib() {
    }

    /** Answers the packed version. */
    public static int init(int frequency, int channels, int flags) {
        Log.i(TAG, "init frequency=" + frequency + " channels=" + channels + " flags=" + flags);
        return VERSION;
    }

    public static int deinit() {
        Log.i(TAG, "deinit");
        return 0;
    }

    public static int open_slot(int slot) {
        Log.i(TAG, "open_slot " + slot);
        return 0;
    }

    public static int close_slot(int slot) {
        Log.i(TAG, "close_slot " + slot);
        return 0;
    }

    public static int volume(int slot, int volume) {
        Log.i(TAG, "volume slot=" + slot + " volume=" + volume);
        return 0;
    }

    /** Answers 0 for data it got and -1 for none. */
    public static int load_from_memory(int slot, byte[] data) {
        // The bytes are not parsed here, so any non-empty data counts as loaded. The real engine
        // reads the song and answers a negative error code when it cannot.
        int result = data != null && data.length > 0 ? 0 : -1;
        Log.i(TAG, "load_from_memory slot=" + slot + " bytes=" + (data == null ? 0 : data.length) + " result=" + result);
        return result;
    }

    public static int send_event(int slot, int track, int note, int velocity, int module, int ctl, int ctlValue) {
        Log.i(TAG, "send_event slot=" + slot + " track=" + track + " note=" + note + " velocity=" + velocity
                + " module=" + module + " ctl=" + ctl + " value=" + ctlValue);
        return 0;
    }

    public static int play_from_beginning(int slot) {
        Log.i(TAG, "play_from_beginning " + slot);
        return 0;
    }

    public static int stop(int slot) {
        Log.i(TAG, "stop " + slot);
        return 0;
    }
}
