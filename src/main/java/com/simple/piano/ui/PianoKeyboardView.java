/*
 * Draws a piano keyboard from a PianoKeyboard model, turns touches into note-on and note-off
 * events for a PianoServiceListener, and shows per-key highlight states. onSizeChanged runs
 * calcSize, which fills one Rect per white key and per black key. It also records which black keys
 * fall inside the visible white-key range. Both draw and the touch hit test read those rectangles
 * and indices, so they rely on calcSize having run first. Black keys share one index space between
 * mBlackNoteRect and the model's black-key list, and white keys likewise with mWhiteNoteRect.
 */
package com.simple.piano.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.simple.piano.R;
import com.simple.piano.interfaces.PianoServiceListener;
import com.simple.piano.model.Note;
import com.simple.piano.model.PianoKey;
import com.simple.piano.model.PianoKeyboard;

import java.util.ArrayList;
import java.util.List;

public class PianoKeyboardView extends View {
    private PianoKeyboard mPiano = new PianoKeyboard();
    /**
     * Inclusive range of white-key indices shown on screen; the black-key pair below is derived
     * from it in calcSize and stays 0 until then.
     */
    private int mStartWhiteIndex;
    private int mEndWhiteIndex;
    private int mStartBlackIndex;
    private int mEndBlackIndex;
    /**
     * Indexed by PianoKey.SelectType ordinal, so the resource arrays passed in init must follow
     * the enum's declaration order.
     */
    private List<Drawable> mWhiteKeyDrawables = new ArrayList<>(PianoKey.SelectType.values().length);
    private List<Drawable> mBlackKeyDrawables = new ArrayList<>(PianoKey.SelectType.values().length);

    /**
     * One Rect per model key at the same index, created once in init and only mutated afterwards
     * by calcSize.
     */
    private List<Rect> mWhiteNoteRect = new ArrayList<>(mPiano.getWhiteKeys().size());
    private List<Rect> mBlackNoteRect = new ArrayList<>(mPiano.getBlackKeys().size());

    /**
     * Maps a pointer id to the key it currently holds, so a move or release can switch off the
     * right note.
     */
    private SparseArray<PianoKey> mTouchNotes = new SparseArray<>();

    /**
     * Black keys are 90% of a white key's width and 57% of the view's height.
     */
    private static final float BLACK_KEY_WIDTH_PERCENT = 0.9f;
    private static final float BLACK_KEY_HEIGHT_PERCENT = 0.57f;

    private PianoServiceListener mListener;

    public PianoKeyboardView(Context context) {
        super(context);
        init(context);
    }

    public PianoKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PianoKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void initDrawables(Context context, int[] resources, List<Drawable> array)
    {
        for(int res: resources)
            array.add(context.getResources().getDrawable(res));
    }

    private void init(Context context) {
        initDrawables(context,
                new int[] { R.drawable.key, R.drawable.key_pressed, R.drawable.key_pressed_red,
                            R.drawable.key_pressed_green, R.drawable.key_pressed_yellow },
                mWhiteKeyDrawables);

        initDrawables(context,
                new int[] { R.drawable.black_key, R.drawable.black_key_pressed, R.drawable.black_key_red,
                            R.drawable.black_key_green, R.drawable.black_key_yellow },
                mBlackKeyDrawables);

        // The whole keyboard starts visible; the black indices are left for calcSize to derive.
        mStartWhiteIndex = 0;
        mEndWhiteIndex = mPiano.getWhiteKeys().size() - 1;

        for(int i = 0; i < mPiano.getWhiteKeys().size(); i++)
            mWhiteNoteRect.add(new Rect());

        for(int i = 0; i < mPiano.getBlackKeys().size(); i++)
            mBlackNoteRect.add(new Rect());
    }

    private Drawable getDrawableWhiteNote(PianoKey pianoNote) {
        return mWhiteKeyDrawables.get(pianoNote.getSelectType().ordinal());
    }

    private Drawable getDrawableBlackNote(PianoKey pianoNote) {
        return mBlackKeyDrawables.get(pianoNote.getSelectType().ordinal());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        List<PianoKey> notes = mPiano.getWhiteKeys();

        int i = mStartWhiteIndex;
        // idxBlack starts at the first visible black key and advances only when a white key
        // carries one, staying aligned with calcSize's numbering.
        for(int idxBlack = mStartBlackIndex; i <= mEndWhiteIndex; i++) {
            PianoKey pn = notes.get(i);

            Drawable drawable = getDrawableWhiteNote(pn);
            drawDrawable(canvas, drawable, mWhiteNoteRect.get(i));

            // The black key is drawn after both white keys it straddles, so it paints on top of
            // them.
            if(pn.isWhiteWithBlack()) {
                drawable = getDrawableBlackNote(pn.getBlackKey());
                drawDrawable(canvas, drawable, mBlackNoteRect.get(idxBlack++));
            }
        }
    }

    private void calcSize(int width, int height) {
        // Example: 10 visible keys at width 400 give delta 40, widthNoteHalf round(36)/2 = 18, and
        // height 300 gives black height round(171) = 171.
        int count = mEndWhiteIndex - mStartWhiteIndex + 1;
        float delta = (float)width / count;
        float widthNoteHalf = Math.round(BLACK_KEY_WIDTH_PERCENT * delta) / 2f;
        int heightBlackNote = Math.round(height * BLACK_KEY_HEIGHT_PERCENT);

        {
            int i = 0;
            int idxWhite = 0;
            int idxBlack = 0;
            List<PianoKey> notes = mPiano.getWhiteKeys();
            // Walks every white key, not only the visible ones, so idxBlack counts black keys in
            // model order for hidden keys too.
            for(PianoKey pn: notes) {
                Rect rect = mWhiteNoteRect.get(i);

                if(i >= mStartWhiteIndex && i <= mEndWhiteIndex) {
                    // Records where the visible black keys begin and end in mBlackNoteRect; the
                    // end is taken before this key's own black key is counted.
                    if(i == mStartWhiteIndex)
                        mStartBlackIndex = idxBlack;
                    else if(i == mEndWhiteIndex)
                        mEndBlackIndex = idxBlack - 1;

                    // With the numbers above, the third visible key (idxWhite 2) spans x 80 to
                    // 120.
                    rect.set((int)(idxWhite * delta), 0, (int)((idxWhite + 1) * delta), height);

                    if(pn.isWhiteWithBlack()) {
                        // A black key is centred on the left edge of the white key that carries
                        // it; at x 80 it spans 62 to 98 and rows 0 to 171.
                        float x = idxWhite * delta;
                        Rect r = mBlackNoteRect.get(idxBlack++);
                        r.set((int)(x - widthNoteHalf), 0, (int)(x + widthNoteHalf), heightBlackNote);
                    }

                    idxWhite++;
                } else {
                    // Hidden keys get empty rects, so drawing them has no size and contains()
                    // never matches them.
                    rect.set(0, 0, 0, 0);

                    if(pn.isWhiteWithBlack()) {
                        Rect r = mBlackNoteRect.get(idxBlack++);
                        r.set(0, 0, 0, 0);
                    }
                }

                i++;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calcSize(w, h);
    }

    private void drawDrawable(Canvas canvas, Drawable drawable, Rect rect){
        drawable.setBounds(rect);
        drawable.draw(canvas);
    }

    /**
     * Ignores note numbers the model does not resolve; otherwise it changes the key's state and
     * requests a redraw, which picks the drawable for that state.
     */
    public void setSelect(int note, PianoKey.SelectType selectType) {
        PianoKey pn = mPiano.getKey(note);
        if(pn != null ) {
            pn.setSelect(selectType);
            invalidate();
        }
    }

    private PianoKey getToucheKey(int x, int y) {
        PianoKey result = null;

        // Every black rect has the same bottom, so a touch below it can only hit a white key and
        // skips the black search.
        if(y < mBlackNoteRect.get(mStartBlackIndex).bottom) {
            // Black keys are tested before white keys because they lie on top of them.
            for(int i = mStartBlackIndex; i <= mEndBlackIndex; i++) {
                if(mBlackNoteRect.get(i).contains(x, y)) {
                    result = mPiano.getBlackKeys().get(i);
                    break;
                }
            }
        }

        if(result == null) {
            for(int i = mStartWhiteIndex; i <= mEndWhiteIndex; i++) {
                if(mWhiteNoteRect.get(i).contains(x, y)) {
                    result = mPiano.getWhiteKeys().get(i);
                    break;
                }
            }
        }

        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);

        // The key under the pointer that changed; on a move it may be any pointer, so the move
        // case recomputes keys for all pointers.
        PianoKey keyTouch = getToucheKey((int)event.getX(actionIndex), (int)event.getY(actionIndex));
        PianoKey lastKey = mTouchNotes.get(pointerId);

        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if(keyTouch != null) {
                    mTouchNotes.put(pointerId, keyTouch);
                    onNoteOn(keyTouch.getNote());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int count = event.getPointerCount();
                for(int i = 0; i < count; i++) {
                    PianoKey keyMoveTouch = getToucheKey((int)event.getX(i), (int)event.getY(i));
                    PianoKey lastNote = mTouchNotes.get(event.getPointerId(i));

                    // A pointer sliding onto another key sends note-off for the old key and
                    // note-on for the new one. Sliding off the keyboard stores null, so a later
                    // move back sends a fresh note-on.
                    if(keyMoveTouch != lastNote) {
                        mTouchNotes.put(event.getPointerId(i), keyMoveTouch);

                        if(lastNote != null)
                            onNoteOff(lastNote.getNote());

                        if(keyMoveTouch != null)
                            onNoteOn(keyMoveTouch.getNote());
                    }
                }
                break;

            // Up, pointer-up and cancel send note-off for the key this pointer last held and for
            // the key under it, once if they are the same, then forget the pointer.
            default:
                mTouchNotes.remove(pointerId);

                if(lastKey != null)
                    onNoteOff(lastKey.getNote());

                if(keyTouch != null && keyTouch != lastKey)
                    onNoteOff(keyTouch.getNote());
                break;
        }

        // Returning true for every event keeps the whole gesture, including later pointers and
        // moves, coming to this view.
        return true;
    }

    private void onNoteOn(int note) {
        // Without a listener the event is dropped; otherwise a new Note is built for each call.
        if(mListener != null)
            mListener.onKeyboardNoteOn(new Note(note));
    }

    private void onNoteOff(int note) {
        if(mListener != null)
            mListener.onKeyboardNoteOff(new Note(note));
    }

    public void setListener(PianoServiceListener listener) {
        mListener = listener;
    }

}
