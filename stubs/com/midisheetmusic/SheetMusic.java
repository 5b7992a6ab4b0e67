/*
 * Stand-in for the MidiSheetMusic library's sheet renderer (com.midisheetmusic): it engraves no
 * notation. It keeps what it is told and draws it plainly: a band per visible clef (treble on
 * top, bass below) in its shade colour, a grey line at the shaded time, and a mark per selected
 * note (blue, upper half) and per fake note (black, lower half) in its clef's band, placed left to right by note number.
 * As MusicSheetView's callers use the colours, shade 2 colours the treble band and shade 1 the
 * bass band.
 */
package com.midisheetmusic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

public class SheetMusic extends View {
    private static final int SELECTED_COLOR = Color.BLUE;
    private static final int FAKE_COLOR = Color.BLACK;
    private static final int TIME_COLOR = Color.GRAY;

    private final Paint paint = new Paint();
    private final Set<Clef> hiddenClefs = EnumSet.noneOf(Clef.class);
    private final Set<Integer> selectedNotes = new TreeSet<>();
    private final Set<Integer> fakeNotes = new TreeSet<>();
    /** The pulse at which the file's last note ends, so the time line spans the width. */
    private int endPulseTime = 1;
    private int shade1;
    private int shade2;
    private int shadedPulseTime = -1;

    public SheetMusic(Context context) {
        super(context);
    }

    public void init(MidiFile file, MidiOptions options) {
        for (MidiTrack track : file.getTracks()) {
            for (MidiNote note : track.getNotes()) {
                endPulseTime = Math.max(endPulseTime, note.getStartTime() + note.getDuration());
            }
        }
        shade1 = options.shade1Color;
        shade2 = options.shade2Color;
        invalidate();
    }

    /** Marks currentPulseTime on the sheet; the scroll and redraw hints change nothing here. */
    public void ShadeNotes(int currentPulseTime, int prevPulseTime, int scroll, boolean redraw) {
        shadedPulseTime = currentPulseTime;
        invalidate();
    }

    /** The note colours are not drawn by this stand-in; the shades are. */
    public void setColors(int[] noteColors, int shade1, int shade2) {
        this.shade1 = shade1;
        this.shade2 = shade2;
        invalidate();
    }

    public int getShade1() {
        return shade1;
    }

    public int getShade2() {
        return shade2;
    }

    public void selectMidiNote(MidiNote note) {
        selectedNotes.add(note.getNumber());
        invalidate();
    }

    public void unselectAllMidiNote() {
        selectedNotes.clear();
        invalidate();
    }

    /** The mark goes to the band of the note's own clef; the hand flag is not needed for that. */
    public void addFakeNote(int number, boolean leftHand) {
        fakeNotes.add(number);
        invalidate();
    }

    public void removeFakeNote(int number) {
        fakeNotes.remove(number);
        invalidate();
    }

    public void clearFakeNotes() {
        fakeNotes.clear();
        invalidate();
    }

    public void hideClef(Clef clef) {
        hiddenClefs.add(clef);
        invalidate();
    }

    public void showClef(Clef clef) {
        hiddenClefs.remove(clef);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int half = getHeight() / 2;
        drawBand(canvas, Clef.Treble, 0, half, shade2);
        drawBand(canvas, Clef.Bass, half, getHeight(), shade1);
    }

    private void drawBand(Canvas canvas, Clef clef, int top, int bottom, int shade) {
        if (hiddenClefs.contains(clef)) {
            return;
        }
        paint.setColor(shade);
        canvas.drawRect(0, top, getWidth(), bottom, paint);
        if (shadedPulseTime >= 0) {
            paint.setColor(TIME_COLOR);
            float x = (float) getWidth() * Math.min(shadedPulseTime, endPulseTime) / endPulseTime;
            canvas.drawRect(x, top, x + 2, bottom, paint);
        }
        drawMarks(canvas, clef, selectedNotes, top, top + (bottom - top) / 2, SELECTED_COLOR);
        drawMarks(canvas, clef, fakeNotes, top + (bottom - top) / 2, bottom, FAKE_COLOR);
    }

    private void drawMarks(Canvas canvas, Clef clef, Set<Integer> numbers, int top, int bottom, int color) {
        paint.setColor(color);
        float width = Math.max(2f, getWidth() / 128f);
        for (int number : numbers) {
            if ((number >= 60) == (clef == Clef.Treble)) {
                float x = number * getWidth() / 128f;
                canvas.drawRect(x, top, x + width, bottom, paint);
            }
        }
    }
}
