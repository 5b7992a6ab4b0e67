/*
 * Checks the app's rules without an activity: MidiFileService's playback timing and controls, how
 * SchoolRoom routes tasks and key presses between a player and an auto pupil, Note equality and
 * ordering, SoundRange and IntRange set logic, path splitting, BackgroundExecutor,
 * WeakEventDispatcher and the SunVox wrapper. Playback is stepped with the main looper clock from
 * PianoTestCase, and what SunVox was told is read back through sounds and sunVoxCalls. twoQuarters
 * writes a small MIDI file with javax.sound.midi so that tempo edge cases can be tried.
 */
package com.simple.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.midisheetmusic.MidiFile;
import com.simple.piano.interfaces.MidiFileServiceListener;
import com.simple.piano.model.AutoSchoolBoy;
import com.simple.piano.model.Note;
import com.simple.piano.model.SchoolBoy;
import com.simple.piano.model.SchoolRoom;
import com.simple.piano.services.MidiFileService;
import com.simple.piano.services.PianoService;
import com.simple.piano.tools.BackgroundExecutor;
import com.simple.piano.tools.FileUtils;
import com.simple.piano.tools.IntRange;
import com.simple.piano.tools.SoundRange;
import com.simple.piano.tools.SunVox;
import com.simple.piano.tools.SunVoxSlot;
import com.simple.piano.tools.WeakEventDispatcher;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class RulesTest extends PianoTestCase {
    /**
     * The application context stands in for an activity wherever a service needs a Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records each callback as a short string in arrival order, so whole sequences can be compared
     * exactly.
     */
    private static class PlaybackLog implements MidiFileServiceListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onNotesOn(int time, List<Note> next) {
            events.add("on " + time + " " + next);
        }

        @Override
        public void onNoteOff(Note note) {
            events.add("off " + note);
        }

        @Override
        public void onNewCurrentFile(int index, MidiFile newFile) {
            events.add("file " + index);
        }

        @Override
        public void onStopPlay() {
            events.add("stop");
        }

        @Override
        public void onStartPlay() {
            events.add("start");
        }
    }

    @Test
    public void playbackFiresNoteGroupsAtTheFileTimingUnderPlayPauseStopAndJump() throws Exception {
        MidiFileService service = MidiFileService.getInstance(context);
        PlaybackLog log = new PlaybackLog();
        service.addListener(log);
        // With nothing opened yet, play refuses.
        assertFalse(service.play());
        // Index 0 with a null path opens the first bundled song.
        assertTrue(service.openMusic(0, null));
        assertTrue(service.play());
        idle(100);
        // Jingle Bells: E4 over C3, then E4 a quarter (96 pulses, 500 ms at 120 bpm) later.
        assertEquals(Arrays.asList("stop", "file 0", "start", "on 0 [48, 64]"), log.events);
        // At 400 ms nothing new has arrived. By 600 ms the second quarter, due at 500 ms, has
        // fired, with E4's off coming before its new on.
        idle(300);
        assertEquals(4, log.events.size());
        idle(200);
        assertEquals(Arrays.asList("off 64", "on 96 [64]"), log.events.subList(4, 6));

        assertTrue(service.pause());
        assertTrue(service.isPausing());
        // While paused, a full second passes with no events.
        idle(1000);
        assertEquals(6, log.events.size());
        assertTrue(service.play());
        // The jump ends the sounding notes and fires the next group at once. Sorting makes the
        // check independent of the order of the offs.
        service.jumpToFuture();
        assertEquals(Arrays.asList("off 48", "off 64", "on 192 [43, 64]"), sorted(log.events.subList(6, 9)));
        assertEquals(9, log.events.size());

        // After a stop, play starts again from pulse 0 with the first group.
        assertTrue(service.stop(false));
        assertFalse(service.isPlaying() || service.isPausing());
        assertTrue(service.play());
        idle(20);
        assertEquals(Arrays.asList("stop", "start", "on 0 [48, 64]"), log.events.subList(9, 12));
        // Index 5 is past the three bundled songs, so opening fails.
        assertFalse(service.openMusic(5, null));

        // A pulse under half a millisecond (960 a quarter at 150 bpm) keeps the file's tempo.
        assertTrue(service.openMusic(0, twoQuarters(960, 400000)));
        log.events.clear();
        assertTrue(service.play());
        idle(350);
        assertEquals(Arrays.asList("start", "on 0 [60]"), log.events);
        idle(100);
        assertEquals(Arrays.asList("start", "on 0 [60]", "off 60", "on 960 [62]"), log.events);
        // A jump stops at the next group, whatever the pulses a tick.
        assertTrue(service.stop(true));
        assertTrue(service.play());
        idle(10);
        service.jumpToFuture();
        assertEquals(Arrays.asList("off 60", "on 960 [62]"), log.events.subList(7, 9));
        assertEquals(9, log.events.size());
    }

    /** A file of C4 then D4, a quarter each. */
    private static String twoQuarters(int quarter, int tempo) throws Exception {
        // PPQ timing with quarter pulses per quarter note, so i * quarter is the start of the i-th
        // beat.
        Sequence sequence = new Sequence(Sequence.PPQ, quarter);
        Track track = sequence.createTrack();
        // Meta type 0x51 is the standard MIDI set-tempo event, holding microseconds per quarter as
        // three big-endian bytes.
        track.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo}, 3), 0));
        for (int i = 0; i < 2; i++) {
            // Note i starts at i quarters and ends one quarter later: C4 (60) over the first
            // quarter and D4 (62) over the second.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + 2 * i, 100), i * quarter));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + 2 * i, 0), (i + 1) * quarter));
        }
        File file = File.createTempFile("song", ".mid");
        // Written as a type 0 MIDI file to a temporary path, which openMusic then takes.
        MidiSystem.write(sequence, 0, file);
        return file.getPath();
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void schoolRoomRoutesKeysAndTasksByRangeAndAutoPupilPlaysWhenItOwnsTheTask() {
        SchoolBoy player = new SchoolBoy();
        AutoSchoolBoy auto = new AutoSchoolBoy(PianoService.getInstance(context).createSoundController());
        SchoolRoom room = new SchoolRoom();
        // The second argument is the range of notes the pupil is given as tasks: the player takes
        // treble notes and the auto pupil takes bass notes.
        room.addSchoolBoy(player, SoundRange.ONLY_TREBLE, SoundRange.ALL);
        room.addSchoolBoy(auto, SoundRange.ONLY_BASS, SoundRange.NONE);
        // Discards earlier calls, so only sounds caused by the room are seen.
        sounds();

        room.addTask(Arrays.asList(new Note(0, 48, 90, 0), new Note(0, 64, 90, 0)));
        assertTrue(player.isRequired(new Note(64)) && !player.isRequired(new Note(48)));
        // The auto pupil treats its note as already pressed, leaving itself nothing to wait for.
        assertTrue(auto.isRequired(new Note(48)) && auto.isPressed(new Note(48)) && auto.isTaskEmpty());
        assertFalse(room.isTaskEmpty());
        // The batch is shared, so the auto pupil keeps quiet until all is right.
        assertEquals(Collections.emptyList(), sounds());

        // An extra wrong key, D3, pressed with E4 still empties the task. The auto pupil is not
        // marked pressed for it.
        room.onKeyboardNoteOn(Arrays.asList(new Note(64), new Note(50)));
        assertTrue(room.isTaskEmpty());
        assertFalse(auto.isPressed(new Note(50)));
        // Only onAllRight lets the auto pupil sound its C3.
        room.onAllRight();
        assertEquals(Collections.singletonList("track=0 note=48"), sounds());

        // A batch holding only a bass note goes to the auto pupil, which sounds it at once.
        room.addTask(Collections.singletonList(new Note(96, 43, 90, 0)));
        assertEquals(Collections.singletonList("track=1 note=43"), sounds());
        // Removing the task note sends a note off (128) for it.
        room.removeTask(new Note(0, 48, 90, 0));
        assertEquals(Collections.singletonList("track=0 note=128"), sounds());

        room.setTaskSoundRange(player, SoundRange.ALL);
        // updateTasks applies the range change to the tasks already given.
        room.updateTasks();
        assertTrue(player.isRequired(new Note(43)));
        room.setTaskSoundRange(auto, SoundRange.NONE);
        room.updateTasks();
        assertFalse(auto.isRequired(new Note(43)));
        // A pupil not added to the room gets NONE.
        assertEquals(SoundRange.NONE, room.getTaskSoundRange(new SchoolBoy()));
    }

    @Test
    public void schoolBoySelectsRequiredNotesUntilPressedAndAgainOnEarlyRelease() {
        SchoolBoy boy = new SchoolBoy();
        Note c4 = new Note(0, 60, 96, 0);
        boy.addTask(Arrays.asList(c4, new Note(0, 64, 96, 0)), false);
        // Required notes also show as selected until they are pressed.
        assertTrue(boy.isSelected(new Note(60)) && boy.isRequired(new Note(64)));

        boy.onKeyboardNoteOn(new Note(60));
        assertTrue(boy.isPressed(new Note(60)) && !boy.isSelected(new Note(60)));
        // Letting go while the note is still a task selects it again.
        boy.onKeyboardNoteOff(new Note(60));
        assertTrue(boy.isSelected(new Note(60)));

        boy.onKeyboardNoteOn(new Note(60));
        // Once its task is removed, releasing the key selects nothing.
        boy.removeTask(c4);
        boy.onKeyboardNoteOff(new Note(60));
        assertFalse(boy.isSelected(new Note(60)) || boy.isRequired(new Note(60)));

        // A later, lower note is found by its number alone while a higher one still sounds.
        boy.addTask(Collections.singletonList(new Note(48, 55, 48, 0)), false);
        boy.onKeyboardNoteOn(new Note(55));
        assertFalse(boy.isSelected(new Note(55)));
        boy.removeTask(new Note(48, 55, 48, 0));
        boy.onKeyboardNoteOff(new Note(55));

        // A key outside the task selects nothing and leaves the task unchanged.
        boy.onKeyboardNoteOn(new Note(70));
        boy.onKeyboardNoteOff(new Note(70));
        assertFalse(boy.isSelected(new Note(70)));
        assertFalse(boy.isTaskEmpty());
        // The list form presses notes as one batch. E4 completes the task, and keys are still
        // held, so isPressed reports true.
        boy.onKeyboardNoteOn(Collections.singletonList(new Note(64)));
        assertTrue(boy.isTaskEmpty() && boy.isPressed());
        // clear drops both the held keys and the tasks.
        boy.clear();
        assertFalse(boy.isPressed() || boy.isRequired(new Note(64)));
    }

    @Test
    public void noteEqualityTreatsMissingPartsAsWildcardsAndOrdersByStartThenNumber() {
        // Note(60) gives only a number, so it equals any note with that number and shares its
        // hash.
        Note played = new Note(96, 60, 48, 1);
        assertEquals(new Note(60), played);
        assertEquals(new Note(60).hashCode(), played.hashCode());
        // Full notes differ when their first or last part differs.
        assertNotEquals(new Note(0, 60, 48, 1), played);
        assertNotEquals(new Note(96, 60, 48, 2), played);
        assertNotEquals(new Note(61), played);
        // These checks order by note number first and use the first part only on a tie. Number 70
        // ranks above 60 even though it starts earlier, and 59 ranks below 60 even though it
        // starts later.
        assertTrue(new Note(0, 70, 1, 0).compareTo(played) > 0);
        assertTrue(new Note(192, 59, 1, 0).compareTo(played) < 0);
        assertTrue(new Note(0, 60, 1, 0).compareTo(played) < 0);
        assertEquals(0, new Note(60).compareTo(played));
        // Treble starts at note 60.
        assertTrue(played.isTrebleNote() && !new Note(59).isTrebleNote());
    }

    @Test
    public void soundRangesSplitAtMiddleCAndCombineAsSets() {
        // The first flag is bass and the second is treble.
        assertEquals(SoundRange.NONE, SoundRange.getSoundRange(false, false));
        assertEquals(SoundRange.ONLY_BASS, SoundRange.getSoundRange(true, false));
        assertEquals(SoundRange.ONLY_TREBLE, SoundRange.getSoundRange(false, true));
        assertEquals(SoundRange.ALL, SoundRange.getSoundRange(true, true));
        assertTrue(SoundRange.ONLY_BASS.contains(59) && !SoundRange.ONLY_BASS.contains(60));
        assertTrue(SoundRange.ONLY_TREBLE.contains(60) && SoundRange.ALL.contains(0) && !SoundRange.NONE.contains(60));
        for (SoundRange left : SoundRange.values()) {
            assertEquals(left, SoundRange.not(SoundRange.not(left)));
            assertEquals(SoundRange.NONE, SoundRange.and(left, SoundRange.not(left)));
            assertEquals(SoundRange.ALL, SoundRange.or(left, SoundRange.not(left)));
            for (SoundRange right : SoundRange.values()) {
                // The loop runs through 128 inclusive, one past the highest MIDI note, so and and
                // or must match contains there too.
                for (int note = 0; note <= 128; note++) {
                    assertEquals(left.contains(note) && right.contains(note), SoundRange.and(left, right).contains(note));
                    assertEquals(left.contains(note) || right.contains(note), SoundRange.or(left, right).contains(note));
                }
            }
        }
        // getContainsList keeps only the notes inside the range, here dropping 70.
        assertEquals(Collections.singletonList(new Note(40)),
                SoundRange.ONLY_BASS.getContainsList(Arrays.asList(new Note(70), new Note(40))));
    }

    @Test
    public void intRangesIncludeBothBoundsAndAnEmptyRangeHoldsNothing() {
        // Both bounds are inclusive: 0 and 59 are in, while -1 and 60 are out.
        IntRange range = new IntRange(0, 59);
        assertTrue(range.contains(0) && range.contains(59) && !range.contains(60) && !range.contains(-1));
        assertTrue(range.contains(new IntRange(10, 59)) && !range.contains(new IntRange(10, 60)));
        // The no-argument range contains nothing.
        assertFalse(new IntRange().contains(0) || new IntRange().contains(1));
        assertEquals(new IntRange(0, 59), range);
        assertNotEquals(new IntRange(0, 58), range);
        assertEquals("[0, 59]", range.toString());
    }

    @Test
    public void fileUtilsSplitAPathIntoFolderAndName() {
        // The folder comes back without a trailing separator.
        assertEquals("/sdcard/songs", FileUtils.extractFileDir("/sdcard/songs/tune.mid"));
        assertEquals("tune.mid", FileUtils.extractFileName("/sdcard/songs/tune.mid"));
        assertEquals("tune.mid", FileUtils.extractFileName("tune.mid"));
    }

    @Test
    public void backgroundExecutorRunsOffTheCallingThreadOrOnTheExecutorGiven() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Thread caller = Thread.currentThread();
        Thread[] ran = new Thread[1];
        // The default executor runs the task on another thread. The latch waits up to five seconds
        // for it.
        BackgroundExecutor.execute(() -> {
            ran[0] = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotEquals(caller, ran[0]);
        try {
            // Runnable::run as the executor makes execute run the task inline on the caller.
            BackgroundExecutor.setExecutor(Runnable::run);
            BackgroundExecutor.execute(() -> ran[0] = Thread.currentThread());
            assertEquals(caller, ran[0]);
        } finally {
            // Restores a background pool so later tests do not run tasks inline.
            BackgroundExecutor.setExecutor(Executors.newCachedThreadPool());
        }
    }

    /**
     * Exposes the protected getListeners so the test can inspect the set.
     */
    private static class Dispatcher extends WeakEventDispatcher<Object> {
        Set<Object> listeners() {
            return getListeners();
        }
    }

    @Test
    public void weakEventDispatcherDropsRemovedAndUnreachableListeners() throws Exception {
        Dispatcher dispatcher = new Dispatcher();
        Object kept = new Object();
        dispatcher.addListener(kept);
        // This object is held only by the dispatcher, so it becomes unreachable. Adding kept twice
        // still leaves a single entry.
        dispatcher.addListener(new Object());
        dispatcher.addListener(kept);
        // Garbage collection is not guaranteed, so up to 50 collections are requested, 10 ms
        // apart, until the extra entry is gone.
        for (int i = 0; i < 50 && dispatcher.listeners().size() > 1; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertEquals(Collections.singleton(kept), dispatcher.listeners());
        dispatcher.removeListener(kept);
        assertTrue(dispatcher.listeners().isEmpty());
    }

    @Test
    public void sunVoxSlotLoadsSongsPlaysAndClosesWithTheEngine() {
        SunVox sunVox = new SunVox();
        assertEquals("1.9.6", sunVox.getVersionAsString());
        SunVoxSlot slot = sunVox.newSlot();
        // The second logged call names the slot just opened, so its number is taken from there for
        // the later comparisons.
        String number = sunVoxCalls().get(1).replace("open_slot ", "");
        assertTrue(slot.loadSong(R.raw.piano, context));
        assertTrue(slot.loadSong("music/jingle_bells.mid", context));
        assertFalse(slot.loadSong("music/none.mid", context));
        // An empty byte array fails to load.
        assertFalse(slot.loadSong(new byte[0]));
        // Discards the loading calls, so only the calls below are compared.
        sunVoxCalls();
        slot.setVolume(200);
        slot.play();
        slot.stop();
        // Destroying the engine closes its open slot before deinit. After that, isInit is false
        // and newSlot returns null.
        sunVox.onDestroy();
        assertEquals(Arrays.asList("volume slot=" + number + " volume=200", "play_from_beginning " + number,
                "stop " + number, "close_slot " + number, "deinit"), sunVoxCalls());
        assertFalse(sunVox.isInit());
        assertNull(sunVox.newSlot());

        // A slot built directly with 0 logs open_slot 0. Destroying it twice logs only one
        // close_slot.
        SunVoxSlot zero = new SunVoxSlot(0) {
        };
        zero.onDestroy();
        zero.onDestroy();
        assertEquals(Arrays.asList("open_slot 0", "close_slot 0"), sunVoxCalls());
    }
}
