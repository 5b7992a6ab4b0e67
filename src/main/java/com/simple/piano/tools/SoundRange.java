package com.simple.piano.tools;

import com.simple.piano.model.Note;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Перечисление определяет помимо диапазона функциональные возможности.
 */
public enum SoundRange {
	/**
	 * Все диапазоны.
	 */
	ALL(0, 128),

	/**
	 * Только басовый диапазон.
	 */
	ONLY_BASS(0, 59),

	/**
	 * Только высокий диапазон.
	 */
	ONLY_TREBLE(60, 128),

	/**
	 * Пустой диапазон.
	 */
	NONE();

	/**
	 * Диапазон.
	 */
	private final IntRange mRange;

	/**
	 * Инициализирует экземпляр {@link SoundRange}.
	 * 
	 * @param lower
	 *            нижняя граница диапазона.
	 * @param upper
	 *            верхняя граница диапазона.
	 */
	SoundRange(int lower, int upper) {
		// Bounds are inclusive, so bass ends at 59 and treble starts at 60, with no gap or overlap
		// between them.
		mRange = new IntRange(lower, upper);
	}

	/**
	 * Инициализирует экземпляр {@link SoundRange} для создания пустого
	 * диапазона.
	 */
	SoundRange() {
		// The empty range makes contains return false for every note number.
		mRange = new IntRange();
	}

	/**
	 * Определяет, находится ли номер ноты в диапазоне
	 * 
	 * @param note
	 *            номер ноты.
	 * @return true если номер ноты находится в диапазоне, иначе false.
	 */
	public boolean contains(int note) {
		return mRange.contains(note);
	}

	/**
	 * Определяет, находится ли нота в диапазоне.
	 * 
	 * @param note
	 *            нота.
	 * @return true если нота находится в диапазоне, иначе false.
	 * @see Note#getNoteNumber()
	 */
	public boolean contains(Note note) {
		// A null note throws NullPointerException.
		return contains(note.getNoteNumber());
	}

	/**
	 * Возвращает список, содержащий ноты из переданного списка, которые
	 * находятся в диапазоне.
	 * 
	 * @param list
	 *            список нот.
	 * @return список нот, которые находятся в диапазоне.
	 */
	public List<Note> getContainsList(List<Note> list) {
		// Always returns a new list that keeps input order; an empty input gives an empty list.
		List<Note> listContains = new ArrayList<Note>();
		for (Note obj : list) {
			if (contains(obj)) {
				listContains.add(obj);
			}
		}
		return listContains;
	}

	/**
	 * Возвращает диапазон на основании переданных данных.
	 * 
	 * @param containBass
	 *            true если необходимо включить басовый диапазон.
	 * @param containTreble
	 *            true если необходимо включить высокий диапазон.
	 * @return диапазон.
	 */
	public static SoundRange getSoundRange(boolean containBass, boolean containTreble) {
		// Neither flag gives NONE, and both give ALL.
		return containBass ? (containTreble ? ALL : ONLY_BASS) : (containTreble ? ONLY_TREBLE : NONE);
	}

	/**
	 * Возвращает логического НЕ.
	 */
	public static SoundRange not(SoundRange left) {
		// The complement within ALL swaps the bass and treble halves. The final return runs only
		// if a constant is added without a case.
		switch (left) {
		case ALL:
			return NONE;
		case NONE:
			return ALL;
		case ONLY_BASS:
			return ONLY_TREBLE;
		case ONLY_TREBLE:
			return ONLY_BASS;
		}
		return NONE;
	}

	/**
	 * Возвращает логического И.
	 */
	public static SoundRange and(SoundRange left, SoundRange right) {
		// Intersection: ALL leaves right unchanged, and different halves give NONE, e.g.
		// and(ONLY_BASS, ONLY_TREBLE) = NONE.
		switch (left) {
		case ALL:
			return right;
		case NONE:
		case ONLY_BASS:
		case ONLY_TREBLE:
			if (right == ALL || right == left)
				return left;
		}
		return NONE;
	}

	/**
	 * Возвращает логического ИЛИ.
	 */
	public static SoundRange or(SoundRange left, SoundRange right) {
		// Union: NONE leaves right unchanged, and the two halves together give ALL, e.g.
		// or(ONLY_BASS, ONLY_TREBLE) = ALL.
		switch (left) {
		case ALL:
			return ALL;
		case NONE:
			return right;
		case ONLY_BASS:
		case ONLY_TREBLE:
			if (right == ALL)
				return ALL;
			if (right == NONE || right == left)
				return left;
			return ALL;
		}
		return NONE;
	}
}
