/*
 * Drives MainActivity under Robolectric the way a user would: picking from the song dialog,
 * choosing files through FileChooser, toggling option items and touching keys. It then checks the
 * filename label, MidiFileService's playing state and the pixels drawn on the keyboard and the
 * sheet. fileMenu and choose work as a pair: fileMenu captures the intent the activity started,
 * choose runs FileChooser on that intent, and receiveResult feeds the chooser's result back to the
 * activity. PianoTestCase resets the service singletons before each test, so songs and option
 * marks start from their defaults.
 */
package com.simple.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.simple.piano.ui.MusicSheetView;

import br.com.thinkti.android.filechooser.FileChooser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class MainActivityTest extends PianoTestCase {
    /**
     * The sheet's plain background as sheetColor reads it. A column that returns to this value
     * shows that a selected or fake note has gone.
     */
    private static final int SHEET_SHADE = 0xFF00FFFF;

    /**
     * String.valueOf turns the label's CharSequence into a String, so assertEquals compares text
     * rather than object types.
     */
    private String label() {
        return String.valueOf(((TextView) activity.findViewById(R.id.label_filename)).getText());
    }

    @Test
    public void startShowsSheetKeyboardEmptyLabelAndPickerOnlyOnFreshStart() {
        // Built by hand instead of through start() so the controller is kept for the recreate
        // below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
        assertTrue(activity.findViewById(R.id.sheet_view) instanceof MusicSheetView);
        assertNotNull(keyboard());
        assertEquals("", label());
        // The picker appears on a fresh start, listing the three bundled songs in
        // MidiFileService's order.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertEquals("Pick a song", String.valueOf(shadowOf(picker).getTitle()));
        ListView list = picker.getListView();
        assertEquals(3, list.getCount());
        assertEquals(Arrays.asList("Jingle Bells", "Pachelbel: Canon in D", "Beethoven: Moonlight Sonata"),
                Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));

        pick(0);
        MainActivity old = activity;
        // After recreate, no fragment tagged sound_picker exists, so a restored start does not
        // bring the picker back.
        controller.recreate();
        activity = controller.get();
        idle(0);
        assertNull(activity.getFragmentManager().findFragmentByTag("sound_picker"));
        // A wrong key shows on the new screen only: the closed one hears the teacher no more.
        press(50);
        assertEquals(KEY_RED, keyColor(50));
        // Pointing activity back at the old instance makes keyColor draw that instance's keyboard.
        activity = old;
        assertEquals(KEY_WHITE, keyColor(50));
    }

    @Test
    public void pickingASongOpensPlaysAndBuildsItsSheet() {
        start();
        pick(1);
        assertEquals("Pachelbel: Canon in D", label());
        assertEquals("Pachelbel: Canon in D", midi().getCurrentMidiFile().getTitle());
        // The first group, F#5 over D3, is selected on the sheet and waits for the player.
        assertFalse(midi().isPlaying());
        // Notes 78 and 50 belong to the waiting group and are drawn blue. Note 100 is not in it,
        // so its column keeps the plain shade.
        assertEquals(Color.BLUE, sheetColor(78, true));
        assertEquals(Color.BLUE, sheetColor(50, true));
        assertEquals(SHEET_SHADE, sheetColor(100, true));
    }

    @Test
    public void practiceWaitsForTheRequiredKeysAndMarksRightAndWrongPresses() {
        start();
        pick(0);
        // Jingle Bells opens with E4 over C3: treble keys show blue, bass keys yellow.
        assertFalse(midi().isPlaying());
        assertEquals(KEY_BLUE, keyColor(64));
        assertEquals(KEY_YELLOW, keyColor(48));
        assertEquals(KEY_WHITE, keyColor(50));
        MusicSheetView sheet = activity.findViewById(R.id.sheet_view);

        // One finger on E4 turns that key green. C3 is still missing, so playback stays stopped.
        touch(MotionEvent.ACTION_DOWN, 0, 64);
        assertEquals(KEY_GREEN, keyColor(64));
        assertEquals(Color.GREEN, sheet.getShade2Color());
        assertFalse(midi().isPlaying());

        // Pointer 1 goes down on D3, which is not in the group. The key turns red, the lower
        // band's shade turns red, and a black fake note is drawn in D3's column.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 64, 50);
        assertEquals(KEY_RED, keyColor(50));
        assertEquals(Color.RED, sheet.getShade1Color());
        assertEquals(Color.BLACK, sheetColor(50, false));
        // Lifting the wrong key clears the red key, the red shade and the fake note together.
        touch(MotionEvent.ACTION_POINTER_UP, 1, 64, 50);
        assertEquals(KEY_WHITE, keyColor(50));
        assertEquals(SHEET_SHADE, sheet.getShade1Color());
        assertEquals(SHEET_SHADE, sheetColor(50, false));

        // With E4 still held, pressing C3 completes the group, so playback resumes.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 64, 48);
        assertEquals(KEY_GREEN, keyColor(48));
        assertTrue(midi().isPlaying());
        // The press skips ahead to the next group, E4 alone, which waits again, and the key
        // still held for it shows red until it is pressed anew.
        idle(50);
        assertFalse(midi().isPlaying());
        assertEquals(KEY_RED, keyColor(64));
        touch(MotionEvent.ACTION_POINTER_UP, 1, 64, 48);
        touch(MotionEvent.ACTION_UP, 0, 64);
        assertEquals(KEY_BLUE, keyColor(64));
        // C3 is a half note: let go before its end, it is asked for again.
        assertEquals(KEY_YELLOW, keyColor(48));
    }

    /**
     * Parent folders are made first, because Files.copy needs them to exist. Without a replace
     * option, Files.copy also fails if the target file already exists.
     */
    private void putMidi(File file, String asset) throws Exception {
        file.getParentFile().mkdirs();
        try (InputStream in = activity.getAssets().open("music/" + asset)) {
            Files.copy(in, file.toPath());
        }
    }

    /** Runs FileChooser on the intent, clicks the entries named, and returns its result. */
    private Intent choose(Intent intent, String... entries) {
        // For each entry, the list is scanned until a row's text matches. The loop has no other
        // exit, so every name passed must be listed.
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
        for (String entry : entries) {
            ListView list = chooser.getListView();
            int position = 0;
            while (!entry.equals(list.getItemAtPosition(position))) {
                position++;
            }
            shadowOf(list).performItemClick(position);
        }
        // Clicking a file rather than a folder finishes the chooser with RESULT_OK and the chosen
        // path.
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        return shadowOf(chooser).getResultIntent();
    }

    /**
     * Checks that the activity started FileChooser filtered to .mid files, then returns that
     * intent so the test can answer it.
     */
    private Intent fileMenu() {
        select(R.id.action_file);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileChooser.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList(".mid"), intent.getStringArrayListExtra("filterFileExtension"));
        return intent;
    }

    @Test
    public void fileMenuOpensTheChosenFileAndStartsNextTimeInItsFolder() throws Exception {
        start();
        File folder = new File(Environment.getExternalStorageDirectory(), "songs");
        putMidi(new File(folder, "moon.mid"), "moonlight_sonata.mid");
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {1});

        Intent intent = fileMenu();
        // No folder has been remembered yet, so the chooser opens without a start directory.
        assertFalse(intent.hasExtra("currentDirExtension"));
        Intent result = choose(intent, "songs/", "moon.mid");
        // Hands the chooser's result back as if it had returned to the activity.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
        String path = new File(folder, "moon.mid").getAbsolutePath();
        assertEquals(path, result.getStringExtra("fileSelected"));
        assertEquals("moon.mid", label());
        assertEquals(path, ShadowToast.getTextOfLatestToast());
        assertTrue(midi().isPlaying());
        // Its first notes, C#2 with C#3 and G#3, are selected on the sheet.
        assertEquals(Color.BLUE, sheetColor(37, true));

        // Opening the menu again starts the chooser in the folder of the last file that loaded.
        assertEquals(folder.getAbsolutePath(), fileMenu().getStringExtra("currentDirExtension"));
    }

    @Test
    public void fileThatIsNotMidiIsNotPlayedNorItsFolderRemembered() throws Exception {
        start();
        File bad = new File(Environment.getExternalStorageDirectory(), "bad.mid");
        // Text bytes under a .mid name pass the chooser's filter but cannot be read as MIDI.
        Files.write(bad.toPath(), "not a MIDI file".getBytes());

        Intent intent = fileMenu();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, choose(intent, "bad.mid"));
        assertFalse(midi().isPlaying());
        assertNull(midi().getCurrentMidiFile());
        // A folder is remembered only when its file loads successfully.
        assertFalse(fileMenu().hasExtra("currentDirExtension"));
    }

    @Test
    public void changeMenuShowsThePickerAgain() {
        start();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(0);
        // Picking a song closed the first dialog, so the change item must show a new one.
        assertFalse(first.isShowing());
        select(R.id.action_change);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != first && again.isShowing());
        pick(2);
        assertEquals("Beethoven: Moonlight Sonata", label());
    }

    @Test
    public void optionItemsFlipTheirStoredMarksAndDisplayLimitsSheetAndHighlights() {
        start();
        int[] items = {R.id.action_treble_display, R.id.action_treble_audio, R.id.action_treble_autoplay,
                R.id.action_bass_display, R.id.action_bass_audio, R.id.action_bass_autoplay};
        // Paired by index with items: display and audio start on for both hands, and autoplay
        // starts off.
        boolean[] defaults = {true, true, false, true, true, false};
        for (int i = 0; i < items.length; i++) {
            assertEquals(defaults[i], menu().findItem(items[i]).isChecked());
            // The first toggle is checked on the same menu object and also on a freshly built
            // menu. This shows that the mark is stored, not just set on the item.
            Menu menu = menu();
            activity.onOptionsItemSelected(menu.findItem(items[i]));
            assertEquals(!defaults[i], menu.findItem(items[i]).isChecked());
            assertEquals(!defaults[i], menu().findItem(items[i]).isChecked());
            activity.onOptionsItemSelected(menu.findItem(items[i]));
            assertEquals(defaults[i], menu().findItem(items[i]).isChecked());
        }

        // With treble display off, the upper clef band (note 100) draws transparent while the bass
        // band (note 30) keeps its shade.
        select(R.id.action_treble_display);
        pick(0);
        assertEquals(Color.TRANSPARENT, sheetColor(100, true));
        assertEquals(SHEET_SHADE, sheetColor(30, true));
        // Only the bass note of the first group is asked for.
        assertEquals(KEY_WHITE, keyColor(64));
        assertEquals(KEY_YELLOW, keyColor(48));
        // Only C3 is asked for, so pressing it alone restarts playback.
        press(48);
        assertTrue(midi().isPlaying());
        select(R.id.action_treble_display);
        assertEquals(SHEET_SHADE, sheetColor(100, true));
    }

    @Test
    public void audioOptionSilencesAHandAndAutoplayPlaysItForThePlayer() {
        start();
        // With treble audio off, pressing E4 sends nothing. C3 sends a note on and a note off
        // (128) on track 0.
        select(R.id.action_treble_audio);
        // Discards the calls logged so far, so only the presses below are counted.
        sounds();
        press(64);
        release(64);
        press(48);
        release(48);
        assertEquals(Arrays.asList("track=0 note=48", "track=0 note=128"), sounds());

        select(R.id.action_treble_audio);
        // Treble audio is switched back on and bass autoplay turned on. The song is then picked
        // again so the first group is asked for under the new settings.
        select(R.id.action_bass_autoplay);
        pick(0);
        // The first group waits for E4 alone; C3 is the app's to play once E4 is pressed.
        assertEquals(KEY_BLUE, keyColor(64));
        assertFalse(midi().isPlaying());
        sounds();
        press(64);
        assertTrue(midi().isPlaying());
        // The player's E4 goes out on track 0, and the autoplayed C3 goes out on track 1.
        assertEquals(Arrays.asList("track=0 note=64", "track=1 note=48"), sounds());
    }
}
