/*
 * Base class for the Robolectric tests. Before each test it destroys the previous SunVox engine
 * and clears the three services' singleton fields by reflection, so a test never sees state left
 * by the one before. The helpers map a note to a screen point on the keyboard, send touches there,
 * draw views into bitmaps to read pixel colours, and read SunVox calls back from the log. Each log
 * read also clears the log. The activity field must be set, usually by start(), before any helper
 * that reads it.
 */
package com.simple.piano;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.simple.piano.model.PianoKey;
import com.simple.piano.model.PianoKeyboard;
import com.simple.piano.services.MidiFileService;
import com.simple.piano.services.PianoService;
import com.simple.piano.services.TeacherService;
import com.simple.piano.tools.SunVox;
import com.simple.piano.ui.PianoKeyboardView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts each test with fresh services and gives the user's means: the song picker, the menu,
 * touches on the keyboard, and what the keys, the sheet and the synth show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PianoTestCase {
    /**
     * Key fill colours as drawn, which keyColor's pixels are compared against.
     */
    static final int KEY_WHITE = 0xFFFFFFFF;
    static final int KEY_BLUE = 0xFF4080FF;
    static final int KEY_RED = 0xFFE02020;
    static final int KEY_GREEN = 0xFF20C040;
    static final int KEY_YELLOW = 0xFFFFD020;

    protected MainActivity activity;

    @Before
    public void resetServices() throws Exception {
        // The last test's engine is closed here, not by a finalizer that would log SunVox calls
        // during this test.
        Field piano = PianoService.class.getDeclaredField("sInstance");
        Field sunVox = PianoService.class.getDeclaredField("mSunVox");
        piano.setAccessible(true);
        sunVox.setAccessible(true);
        // The field is null when no PianoService was made in the previous test, and then there is
        // no engine to destroy.
        if (piano.get(null) != null) {
            ((SunVox) sunVox.get(piano.get(null))).onDestroy();
        }
        // Only the static sInstance fields are reset. The engine's own field is dealt with above,
        // because these assignments drop the reference to the old PianoService.
        for (Class<?> service : new Class<?>[] {MidiFileService.class, TeacherService.class, PianoService.class}) {
            Field instance = service.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Starts the log empty, so the first sunVoxCalls or sounds in a test returns only that
        // test's calls.
        ShadowLog.clear();
    }

    protected MainActivity start() {
        // setupActivity runs the activity through create, start and resume. idle(0) then runs what
        // those steps posted to the main looper.
        activity = Robolectric.setupActivity(MainActivity.class);
        idle(0);
        return activity;
    }

    protected static void idle(long millis) {
        // Advances Robolectric's main looper clock by millis and runs every task due by then. With
        // 0, only tasks already due are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected MidiFileService midi() {
        return MidiFileService.getInstance(activity);
    }

    protected void pick(int index) {
        // Clicks row index on the newest dialog, then allows 50 ms for work posted in response,
        // such as opening the song.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle(50);
    }

    /** The options menu as the framework makes it from MainActivity. */
    protected Menu menu() {
        // The PopupMenu supplies a real Menu to fill. Each call builds a new menu, so check marks
        // read from it come only from what onCreateOptionsMenu sets.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.piano_view)).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    protected void select(int itemId) {
        // Uses a freshly built menu, so the item reflects the activity's current stored marks
        // before it is handled.
        activity.onOptionsItemSelected(menu().findItem(itemId));
        idle(50);
    }

    /** The SunVox calls made since the last look, as logged. */
    protected static List<String> sunVoxCalls() {
        List<String> result = new ArrayList<>();
        // Only entries tagged SunVoxLib are kept, and clearing the log makes the next call return
        // only later calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SunVoxLib")) {
            result.add(item.msg);
        }
        ShadowLog.clear();
        return result;
    }

    /** The SunVox events sent since the last look, as "track=T note=N" (note 128 is a note off). */
    protected static List<String> sounds() {
        List<String> result = new ArrayList<>();
        for (String call : sunVoxCalls()) {
            if (call.startsWith("send_event")) {
                // The regex keeps only the "track=N note=N" part of a send_event line; a line
                // without that part is passed through whole.
                result.add(call.replaceAll(".*(track=\\d+ note=\\d+).*", "$1"));
            }
        }
        return result;
    }

    protected PianoKeyboardView keyboard() {
        return activity.findViewById(R.id.piano_view);
    }

    /** A point on the key: low on a white key, high on a black one. */
    protected float[] keyPoint(int note) {
        View view = keyboard();
        // A fresh model supplies the white keys in order, and the view is taken to share its width
        // evenly among them.
        List<PianoKey> whites = new PianoKeyboard().getWhiteKeys();
        // For example, a 1000-pixel view with 50 white keys gives 20 pixels per key, so the third
        // white key's centre is at x = 50.
        float width = view.getWidth() / (float) whites.size();
        for (int i = 0; i < whites.size(); i++) {
            if (whites.get(i).getNote() == note) {
                return new float[] {(i + 0.5f) * width, view.getHeight() * 0.8f};
            }
            if (whites.get(i).isWhiteWithBlack() && whites.get(i).getBlackKey().getNote() == note) {
                // The point is white key i's left edge, 30% of the way down, where the black key
                // belonging to that white key is looked for.
                return new float[] {i * width, view.getHeight() * 0.3f};
            }
        }
        // Reached for a note that the model's keyboard does not have.
        throw new IllegalArgumentException("no key " + note);
    }

    /** One touch event; pointer i is on the key notes[i], and index names the pointer acting. */
    protected void touch(int action, int index, int... notes) {
        // Pointer ids equal positions in notes, so a finger keeps its id across events as long as
        // the test keeps the notes in the same order.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[notes.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[notes.length];
        for (int i = 0; i < notes.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            float[] point = keyPoint(notes[i]);
            coords[i].x = point[0];
            coords[i].y = point[1];
        }
        // The acting pointer's index is shifted into the action's pointer-index bits. For example,
        // ACTION_POINTER_DOWN with index 1 marks the second pointer as the one going down. The
        // event and down times, meta state and buttons are all 0.
        keyboard().dispatchTouchEvent(MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                notes.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    protected void press(int note) {
        touch(MotionEvent.ACTION_DOWN, 0, note);
    }

    protected void release(int note) {
        touch(MotionEvent.ACTION_UP, 0, note);
    }

    protected static Bitmap draw(View view) {
        // ARGB_8888 under native graphics lets getPixel return the drawn colour for exact
        // comparison.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected int keyColor(int note) {
        float[] point = keyPoint(note);
        return draw(keyboard()).getPixel((int) point[0], (int) point[1]);
    }

    /**
     * The sheet's colour in the band of the note's clef, at the note's place: in the upper half
     * of the band (where a selected note shows) or the lower (where a fake note shows).
     */
    protected int sheetColor(int note, boolean upper) {
        // Gives pending redraws 20 ms to run before the sheet is drawn.
        idle(20);
        Bitmap sheet = draw(activity.findViewById(R.id.sheet_view));
        // The sheet is split into four quarters: notes from 60 up use the top half, and lower
        // notes the bottom. With a height of 400, note 64 in the upper half reads y = 50, and note
        // 48 in the lower half reads y = 350.
        float quarter = sheet.getHeight() / 4f;
        float y = (note >= 60 ? 0 : 2 * quarter) + (upper ? 0.5f : 1.5f) * quarter;
        // Notes 0 to 127 are spread evenly across the width, plus one pixel. With a width of 1280,
        // note 60 reads x = 601.
        return sheet.getPixel((int) (note * sheet.getWidth() / 128f + 1), (int) y);
    }
}
