/*
 * Robolectric tests that drive the piano's sound path from screen touches, the USB MIDI driver,
 * the MIDI debug service and PianoService's sound controllers. Each test compares the sound events
 * these cause, written as "track=N note=M" strings in which note 128 is a note off. The expected
 * lists fix how tracks are handed out: each held key takes its own track from one shared pool and
 * returns it only when that note stops.
 */
package com.simple.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.MotionEvent;

import com.simple.piano.model.Note;
import com.simple.piano.services.PianoService;
import com.simple.piano.tools.SimpleUsbMidiDriver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SoundTest extends PianoTestCase {
    private static boolean driverOpen() {
        return !shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).isEmpty();
    }

    @Test
    public void screenKeysSoundOnATrackPerHeldKey() {
        start();
        // The result of this first call is dropped, so the list asserted below holds only the
        // events of the touches that follow.
        sounds();
        touch(MotionEvent.ACTION_DOWN, 0, 60);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 60, 61);
        // The first finger slides from 60 to 62, so track 0 sends 60's note off and then 62. A
        // moving finger keeps its track rather than taking a free one.
        touch(MotionEvent.ACTION_MOVE, 0, 62, 61);
        touch(MotionEvent.ACTION_POINTER_UP, 1, 62, 61);
        touch(MotionEvent.ACTION_UP, 0, 62);
        assertEquals(Arrays.asList("track=0 note=60", "track=1 note=61",
                "track=0 note=128", "track=0 note=62", "track=1 note=128", "track=0 note=128"), sounds());
    }

    @Test
    public void usbKeyboardSoundsAndFeedsTheTeacherWhileTheActivityLives() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(driverOpen());
        pick(0);
        // mMidiKeyboard is private, so it is read by reflection. Renaming that field in
        // PianoService makes getDeclaredField throw NoSuchFieldException here.
        Field field = PianoService.class.getDeclaredField("mMidiKeyboard");
        field.setAccessible(true);
        SimpleUsbMidiDriver driver = (SimpleUsbMidiDriver) field.get(PianoService.getInstance(activity));
        sounds();
        driver.onMidiNoteOn(null, 0, 0, 64, 100);
        assertEquals(KEY_GREEN, keyColor(64));
        driver.onMidiNoteOn(null, 0, 0, 48, 100);
        assertTrue(midi().isPlaying());
        driver.onMidiNoteOff(null, 0, 0, 64, 0);
        assertEquals(Arrays.asList("track=0 note=64", "track=1 note=48", "track=0 note=128"), sounds());
        controller.destroy();
        assertFalse(driverOpen());
    }

    @Test
    public void midiDebugDriverPlaysIncomingNotesInSlotZeroAndSwitchesModuleOnPedal() {
        MidiDebugService debug = new MidiDebugService(RuntimeEnvironment.getApplication());
        idle(0);
        assertTrue(ShadowToast.showedToast("SunVox lib version: 1.9.6"));
        assertTrue(ShadowToast.showedToast("Song loaded"));
        assertTrue(sunVoxCalls().containsAll(Arrays.asList("open_slot 0", "volume slot=0 volume=256",
                "load_from_memory slot=0 bytes=8 result=0")));

        // The velocity of 30 sent in comes out as 80 in every send_event below, so the service
        // does not pass the key's velocity on.
        debug.onMidiNoteOn(null, 0, 0, 60, 30);
        debug.onMidiControlChange(null, 0, 0, 64, 0);
        debug.onMidiNoteOff(null, 0, 0, 60, 0);
        // Controller 64 at 127 switches to module 1, which the next note on 62 carries. At 0 it
        // changed nothing.
        debug.onMidiControlChange(null, 0, 0, 64, 127);
        debug.onMidiNoteOn(null, 0, 0, 62, 30);
        debug.onMidiPitchWheel(null, 0, 0, 5);
        debug.onMidiProgramChange(null, 0, 0, 7);
        String rest = " ctl=0 value=0";
        // This exact list lacks the open_slot, volume and load_from_memory calls matched above, so
        // sunVoxCalls() gives only the calls made since its last read.
        assertEquals(Arrays.asList("send_event slot=0 track=60 note=60 velocity=80 module=0" + rest,
                "send_event slot=0 track=60 note=128 velocity=80 module=0" + rest,
                "send_event slot=0 track=62 note=62 velocity=80 module=1" + rest), sunVoxCalls());
        idle(0);
        assertTrue(ShadowToast.showedToast("module = 1"));
        assertTrue(ShadowToast.showedToast("onMidiPitchWheel: amount=5"));
        assertTrue(ShadowToast.showedToast("onMidiProgramChange: program=7"));

        debug.onDestroy();
        assertEquals(Arrays.asList("close_slot 0", "deinit"), sunVoxCalls());
    }

    @Test
    public void tracksComeFromOnePoolAndReturnOnlyWhenTheNoteStops() {
        start();
        PianoService service = PianoService.getInstance(activity);
        PianoService.SoundController first = service.createSoundController();
        PianoService.SoundController second = service.createSoundController();
        sounds();
        first.play(new Note(60));
        // Playing 60 again on the same controller sounds again on track 0 instead of taking a
        // second track.
        first.play(new Note(60));
        // The second controller's 60 takes track 1, since the first controller still holds track
        // 0.
        second.play(new Note(60));
        second.stop(new Note(64));
        first.stop(new Note(60));
        // Track 0 is free again after first.stop(60), so 64 takes it while track 1 still holds 60.
        second.play(new Note(64));
        second.stopQuiet(new Note(60));
        assertEquals(Arrays.asList("track=0 note=60", "track=0 note=60", "track=1 note=60",
                "track=0 note=128", "track=0 note=64", "track=1 note=128"), sounds());
    }

    @Test
    public void notesOutsideTheAudioRangeStaySilentButStillReachTheTeacher() {
        start();
        PianoService service = PianoService.getInstance(activity);
        service.setRangeEnablePlaySound(false, true);
        List<Note> heard = new ArrayList<>();
        com.simple.piano.interfaces.PianoServiceListener listener = new com.simple.piano.interfaces.PianoServiceListener() {
            @Override
            public void onKeyboardNoteOn(Note note) {
                heard.add(note);
            }

            // Kept empty. The expected heard list shows that play(List) delivers each note through
            // the single-note callback above.
            @Override
            public void onKeyboardNoteOn(List<Note> notes) {
            }

            @Override
            public void onKeyboardNoteOff(Note note) {
                heard.add(note);
            }
        };
        service.addListener(listener);
        PianoService.SoundController controller = service.createSoundController();
        sounds();
        controller.play(Arrays.asList(new Note(59), new Note(60)));
        // 59 never sounded, so no note off is sent, but the listener still gets
        // onKeyboardNoteOff(59).
        controller.stop(new Note(59));
        controller.playQuiet(new Note(40));
        assertEquals(Collections.singletonList("track=0 note=60"), sounds());
        assertEquals(Arrays.asList(new Note(59), new Note(60), new Note(59)), heard);
    }

    @Test
    public void touchesHitBlackKeysAboveWhiteOnesAndNothingOffTheKeys() {
        start();
        sounds();
        float[] black = keyPoint(61);
        float[] white = keyPoint(62);
        // Low at the black key's x lies on D4's white key, whose left edge the black key straddles.
        keyboard().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, black[0], white[1], 0));
        // At the black key's own height the same x hits 61, so where keys overlap the black key
        // wins and track 0 turns 62 off before playing 61.
        keyboard().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, black[0], black[1], 0));
        // Five pixels below the view lies on no key, so 61 stops, and the ACTION_UP at that point
        // adds nothing.
        keyboard().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, black[0], keyboard().getHeight() + 5, 0));
        keyboard().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, black[0], keyboard().getHeight() + 5, 0));
        assertEquals(Arrays.asList("track=0 note=62", "track=0 note=128", "track=0 note=61", "track=0 note=128"), sounds());
    }
}
