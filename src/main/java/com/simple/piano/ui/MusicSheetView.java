package com.simple.piano.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.midisheetmusic.Clef;
import com.midisheetmusic.ClefSymbol;
import com.midisheetmusic.MidiFile;
import com.midisheetmusic.MidiOptions;
import com.midisheetmusic.SheetMusic;
import com.midisheetmusic.TimeSigSymbol;
import com.simple.piano.interfaces.MidiFileServiceListener;
import com.simple.piano.model.Note;
import com.simple.piano.services.MidiFileService;

import java.util.List;

/**
 *
 * Представление нотного стана.
 */
public class MusicSheetView extends FrameLayout implements MidiFileServiceListener {
	/**
	 * Время метки, с которой активный уровень не отображается.
	 */
	private static final int START_PULSE_TIME = -10;

	/**
	 * Цвет подсветки правой руки по умолчанию.
	 */
	private static final int DEFAULT_SHADE_COLOR1 = 0xFF00FFFF;

	/**
	 * Цвет подсветки левой руки по умолчанию.
	 */
	private static final int DEFAULT_SHADE_COLOR2 = 0xFF00FFFF;

	/**
	 * Обработчик для выполнения задач в потоке пользовательского интерфейса.
	 */
	private Handler mHandler;

	/**
	 * Флаг, указывающий, что изображения ключей и размеров уже загружены.
	 */
	private static boolean sInitView = false;

	/**
	 * Отображается ли басовый ключ.
	 */
	private boolean mBassVisible = true;

	/**
	 * Отображается ли скрипичный ключ.
	 */
	private boolean mTrebleVisible = true;

	/**
	 * Экземпляр класса SheetMusic.
	 */
	private SheetMusic mSheetMusic;

	/**
	 * Предыдущее значение метки времени.
	 */
	private int mPrevPulseTime = START_PULSE_TIME;

	/**
	 * Последняя отложенная задача обновления, которую можно отменить.
	 */
	private Runnable mOldRunnable;

	/**
	 * Индекс имени файла.
	 */
	private int mIndexFileName;

	/**
	 * Инициализирует экземпляр класса MusicSheetView.
	 *
	 * @param context
	 *            текущий контекст.
	 */
	public MusicSheetView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Инициализирует экземпляр класса MusicSheetView.
	 *
	 * @param context
	 *            текущий контекст.
	 * @param attrs
	 *            an AttributeSet.
	 */
	public MusicSheetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Инициализирует экземпляр класса MusicSheetView.
	 *
	 * @param context
	 *            текущий контекст.
	 * @param attrs
	 *            an AttributeSet.
	 * @param defStyle
	 *            стиль по умолчанию.
	 */
	public MusicSheetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Инициализация представления.
	 *
	 * @param context
	 *            текущий контекст.
	 */
	private void init(Context context) {
		// new Handler() binds to the looper of the constructing thread, so the view must be built
		// on the UI thread for posted updates to run there.
		mHandler = new Handler();

		// The flag is static, so clef and time-signature images load once per process and later
		// views reuse them.
		if (!sInitView) {
			ClefSymbol.LoadImages(context);
			TimeSigSymbol.LoadImages(context);
			sInitView = true;
		}

		// Service callbacks can arrive off the UI thread, so every redraw below goes through
		// mHandler.
		MidiFileService.getInstance(context).addListener(this);
	}

	/**
	 * Выполняет указанный запущенный поток в потоке пользовательского
	 * интерфейса.
	 *
	 * @param run
	 *            запускаемый поток.
	 * @param necessarily
	 *            флаг, указывающий, что запускаемый поток необходимо
	 *            выполнить в любом случае.
	 */
	private synchronized void runUiThread(Runnable run, boolean necessarily) {
		// Only unforced runnables are remembered. A newer update cancels a pending ordinary one
		// but never a forced redraw. Synchronized because callers may be on different threads.
		if (mOldRunnable != null) {
			mHandler.removeCallbacks(mOldRunnable);
		}
		// The 10 ms delay lets a burst of calls collapse into the last unforced draw.
		mHandler.postDelayed(run, 10);
		mOldRunnable = necessarily ? null : run;
	}

	/**
	 * Обновляет нотный стан.
	 *
	 * @param pulseTime
	 *            текущее значение метки времени.
	 * @param prevPulseTime
	 *            предыдущее значение метки времени.
	 * @param forceRedrawBuffer
	 *            указывает, необходимо ли всегда обновлять перерисовывать
	 *            нотный стан.
	 */
	private void updateView(int pulseTime, int prevPulseTime, boolean forceRedrawBuffer) {
		mSheetMusic.ShadeNotes(pulseTime, prevPulseTime, 1, forceRedrawBuffer);
	}

	/**
	 * Обновляет вид в потоке пользовательского интерфейса, при условии, что
	 * экземпляр класса SheetMusic был инициализирован.
	 *
	 * @param pulseTime
	 *            текущее значение метки времени.
	 * @param prevPulseTime
	 *            предыдущее значение метки времени.
	 * @param forceRedrawBuffer
	 *            указывает, необходимо ли всегда обновлять перерисовывать
	 *            нотный стан.
	 */
	private void update(final int pulseTime, final int prevPulseTime, final boolean forceRedrawBuffer) {
		runUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked when the runnable runs, because the sheet is created in a separately
				// posted task in onNewCurrentFile.
				if (mSheetMusic != null) {
					updateView(pulseTime, prevPulseTime, forceRedrawBuffer);
				}
			}
		}, forceRedrawBuffer);
	}

	/**
	 * Обновляет вид в потоке пользовательского интерфейса.
	 *
	 * @param pulseTime
	 *            текущее значение метки времени.
	 * @param prevPulseTime
	 *            предыдущее значение метки времени.
	 */
	private void update(final int pulseTime, final int prevPulseTime) {
		update(pulseTime, prevPulseTime, false);
	}

	/**
	 * Обновляет вид в потоке пользовательского интерфейса.
	 */
	private void update() {
		// Redraws at the stored pulse time, for example after a colour or selection change,
		// without moving the position.
		update(mPrevPulseTime, START_PULSE_TIME, false);
	}

	/**
	 * Обновляет вид в потоке пользовательского интерфейса.
	 *
	 * @param forceRedrawBuffer
	 *            указывает, необходимо ли всегда обновлять перерисовывать
	 *            нотный стан.
	 */
	private void update(boolean forceRedrawBuffer) {
		update(mPrevPulseTime, START_PULSE_TIME, forceRedrawBuffer);
	}

	/*
	 * ================= Реализуемые методы интерфейса MidiFileServiceListener
	 * ===========
	 */

	/**
	 * Позволяет активировать загруженный MIDI-файл для соответствующих нот и
	 * подсветки нот, которые необходимо зажать.
	 *
	 * @param indexFileName
	 *            индекс имени файла.
	 * @param file
	 *            экземпляр MIDI-файла, который был загружен.
	 */
	@Override
	public void onNewCurrentFile(final int indexFileName, final MidiFile file) {
		mIndexFileName = indexFileName;
		// Reset before the rebuild so the first onNotesOn of the new file always counts as a
		// change.
		mPrevPulseTime = START_PULSE_TIME;
		// View hierarchy changes must run on the UI thread. Posting also queues the rebuild after
		// updates that are already pending.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				removeAllViews();

				mSheetMusic = new SheetMusic(getContext());
				MidiOptions options = new MidiOptions(file);
				options.scrollVert = false;
				options.showPiano = false;
				options.twoStaffs = true;
				options.shade1Color = DEFAULT_SHADE_COLOR1;
				options.shade2Color = DEFAULT_SHADE_COLOR2;
				mSheetMusic.init(file, options);
				addView(mSheetMusic);

				// The visibility flags survive file changes and are reapplied to each new sheet.
				setVisible(mBassVisible, Clef.Bass);
				setVisible(mTrebleVisible, Clef.Treble);
			}
		});
	}

	/**
	 * Позволяет использовать ноты, воспроизводимые в синтезаторе, чтобы
	 * отобразить указанную метку времени.
	 *
	 * @param pulseTime
	 *            текущее значение метки времени.
	 * @param notes
	 *            список воспроизводимых нот, к которым относится указанное
	 *            значение метки времени.
	 */
	@Override
	public void onNotesOn(int pulseTime, List<Note> notes) {
		// A repeated pulse time is ignored, so several notes starting together cause one redraw.
		if (mPrevPulseTime != pulseTime) {
			int prevtime = mPrevPulseTime;
			mPrevPulseTime = pulseTime;
			update(pulseTime, prevtime);
		}
	}

	/**
	 * Выключение ноты на нотном стане не отображается.
	 *
	 * @param note
	 *            выключенная нота.
	 */
	@Override
	public void onNoteOff(Note note) {
		// Do nothing
	}

	/**
	 * Позволяет обработать ситуацию, когда начинается проигрывание MIDI-файла.
	 */
	@Override
	public void onStartPlay() {
		// The old time is captured before being overwritten so it can be passed as the previous
		// time.
		int prevTime = mPrevPulseTime;
		mPrevPulseTime = 0;
		if (mSheetMusic != null) {
			mSheetMusic.clearFakeNotes();
		}
		update(0, prevTime);
	}

	/**
	 * Позволяет обрабатывать ситуацию, когда воспроизведение MIDI-файла
	 * останавливается.
	 */
	@Override
	public void onStopPlay() {
		int prevTime = mPrevPulseTime;
		// Returning to START_PULSE_TIME makes the next onNotesOn or onStartPlay differ from the
		// stored time.
		mPrevPulseTime = START_PULSE_TIME;
		if (mSheetMusic != null) {
			mSheetMusic.clearFakeNotes();
		}
		update(START_PULSE_TIME, prevTime);
	}

	/*
	 * ================================== Пользовательские методы
	 * ========================
	 */

	/**
	 * Устанавливает цвет фона для активного уровня. Используется правой рукой.
	 *
	 * @param color
	 *            новый цвет.
	 */
	public void setShade1Color(int color) {
		// An unchanged colour skips the redraw. Before a file is loaded the colour is not stored,
		// so the call has no lasting effect.
		if ((mSheetMusic != null) && (color != mSheetMusic.getShade1())) {
			mSheetMusic.setColors(null, color, mSheetMusic.getShade2());
			update();
		}
	}

	/**
	 * Устанавливает цвет фона для активного уровня. Используется левой рукой.
	 *
	 * @param color
	 *            новый цвет.
	 */
	public void setShade2Color(int color) {
		if ((mSheetMusic != null) && (color != mSheetMusic.getShade2())) {
			mSheetMusic.setColors(null, mSheetMusic.getShade1(), color);
			update();
		}
	}

	/**
	 * Устанавливает цвет фона для активного уровня, используемый правой рукой по
	 * умолчанию.
	 */
	public void setShade1DefaultColor() {
		setShade1Color(DEFAULT_SHADE_COLOR1);
	}

	/**
	 * Устанавливает цвет фона для активной левой руки по умолчанию.
	 */
	public void setShade2DefaultColor() {
		setShade2Color(DEFAULT_SHADE_COLOR2);
	}

	/**
	 * Устанавливает один и тот же цвет обеих сторон фона - и левой, и правой
	 * рукой.
	 *
	 * @param color
	 *            новый цвет.
	 */
	public void setShadeColor(int color) {
		setShade1Color(color);
		setShade2Color(color);
	}

	/**
	 * Возвращает цвет фона для активной правой руки.
	 *
	 * @return цвет фона для активной правой руки.
	 */
	public int getShade1Color() {
		// Returns 0 while no file has been loaded.
		return mSheetMusic != null ? mSheetMusic.getShade1() : 0;
	}

	/**
	 * Возвращает цвет фона для активной левой руки.
	 *
	 * @return цвет фона для активной левой руки.
	 */
	public int getShade2Color() {
		return mSheetMusic != null ? mSheetMusic.getShade2() : 0;
	}

	private int getColorFromState(SheetShadeState state, int defolt) {
		// NORMAL, and any state without a case, falls back to the given hand's default colour.
		switch (state) {
		case WRONG:
			return Color.RED;
		case RIGHT:
			return Color.GREEN;
		}
		return defolt;
	}

	/**
	 * Устанавливает новый цвет фона для активной левой руки в соотв. с заданным
	 * состоянием.
	 * 
	 * @param state
	 *            состояние.
	 */
	public void setShadeStateLeft(SheetShadeState state) {
		setShade2Color(getColorFromState(state, DEFAULT_SHADE_COLOR2));
	}

	/**
	 * Устанавливает новый цвет фона для активной правой руки в соотв. с
	 * заданным состоянием.
	 *
	 * @param state
	 *            состояние.
	 */
	public void setShadeStateRight(SheetShadeState state) {
		setShade1Color(getColorFromState(state, DEFAULT_SHADE_COLOR1));
	}

	/**
	 * Позволяет установить нужный набор выбранных нот.
	 *
	 * @param notes
	 *            набор выбранных нот.
	 */
	public void setSelection(Note notes[]) {
		if (mSheetMusic != null) {
			// The selection is replaced, not merged; null or an empty array just clears it.
			mSheetMusic.unselectAllMidiNote();
			if (notes != null) {
				for (Note note : notes) {
					mSheetMusic.selectMidiNote(note.getMidiNote());
				}
			}
			update();
		}
	}

	/**
	 * Добавляет поддельную ноту и подсвечивает её на нотном стане.
	 *
	 * @param note
	 *            добавляемая поддельная нота
	 * @param isLeftHand
	 *            true если левая рука, иначе правая.
	 * @see #setShade1Color(int)
	 * @see #setShade2Color(int)
	 */
	public void addFakeNote(int note, boolean isLeftHand) {
		if (mSheetMusic != null) {
			mSheetMusic.addFakeNote(note, isLeftHand);
			// Adding uses an unforced update, while removing and clearing force a buffer redraw.
			update(false);
		}
	}

	/**
	 * Убирает поддельную ноту и перерисовывает нотный стан.
	 *
	 * @param note
	 *            убираемая поддельная нота.
	 */
	public void removeFakeNote(int note) {
		if (mSheetMusic != null) {
			mSheetMusic.removeFakeNote(note);
			update(true);
		}
	}

	/**
	 * Убирает все поддельные ноты и перерисовывает нотный стан.
	 */
	public void clearFakeNotes() {
		if (mSheetMusic != null) {
			mSheetMusic.clearFakeNotes();
			update(true);
		}
	}

	/**
	 * Позволяет скрыть один из двух ключей, отображаемых на нотном стане.
	 *
	 * @param clef
	 *            музыкальный ключ.
	 */
	public void hideClef(Clef clef) {
		if (mSheetMusic != null) {
			mSheetMusic.hideClef(clef);
			update(true);
		}
		// The flags are set even without a sheet, so a choice made before loading takes effect
		// when onNewCurrentFile builds the sheet.
		switch (clef) {
		case Bass:
			mBassVisible = false;
			break;
		case Treble:
			mTrebleVisible = false;
			break;
		}
	}

	/**
	 * Позволяет включить отображение того или иного музыкального ключа.
	 *
	 * @param clef
	 *            музыкальный ключ.
	 */
	public void showClef(Clef clef) {
		if (mSheetMusic != null) {
			mSheetMusic.showClef(clef);
			update(true);
		}
		switch (clef) {
		case Bass:
			mBassVisible = true;
			break;
		case Treble:
			mTrebleVisible = true;
			break;
		}
	}

	/**
	 * Устанавливает видимость музыкального ключа, указанного в аргументе.
	 *
	 * @param visible
	 *            видимость ключа.
	 * @param clef
	 *            музыкальный ключ.
	 */
	public void setVisible(boolean visible, Clef clef) {
		// Also called from onNewCurrentFile with the stored flags; showClef and hideClef then
		// reassign the same value.
		if (visible) {
			showClef(clef);
		} else {
			hideClef(clef);
		}
	}

	/**
	 * Состояние отображения нотного стана.
	 */
	public enum SheetShadeState {
		/**
		 * Обычное состояние.
		 *
		 * @see #setShadeStateLeft(SheetShadeState)
		 * @see #setShadeStateRight(SheetShadeState)
		 */
		NORMAL,

		/**
		 * Состояние правильной игры.
		 *
		 * @see #setShadeStateLeft(SheetShadeState)
		 * @see #setShadeStateRight(SheetShadeState)
		 */
		RIGHT,

		/**
		 * Состояние неправильной игры.
		 *
		 * @see #setShadeStateLeft(SheetShadeState)
		 * @see #setShadeStateRight(SheetShadeState)
		 */
		WRONG
	}
}
