package com.simple.piano.tools;

/**
 *
 * Класс для работы со значениями типа «Integer», которые находятся в пределах
 * диапазона, границы которого можно указать.
 */
public class IntRange {
	/**
	 * Нижняя граница диапазона.
	 */
	private final int mLower;

	/**
	 * Верхняя граница диапазона.
	 */
	private final int mUpper;

	/**
	 * Инициализирует экземпляр класса {@link IntRange}.
	 * 
	 * @param lower
	 *            нижняя граница диапазона.
	 * @param upper
	 *            верхняя граница диапазона.
	 */
	public IntRange(int lower, int upper) {
		mLower = lower;
		mUpper = upper;
	}

	/**
	 * Инициализирует экземпляр класса {@link IntRange} для создания пустого
	 * диапазона.
	 */
	public IntRange() {
		// Lower above upper means contains is false for every value, which is how an empty range
		// is represented.
		mLower = 1;
		mUpper = 0;
	}

	/**
	 * Возвращает нижнюю границу диапазона.
	 * 
	 * @return нижняя граница диапазона.
	 */
	public int getLower() {
		return mLower;
	}

	/**
	 * Возвращает верхнюю границу диапазона.
	 * 
	 * @return верхняя граница диапазона.
	 */
	public int getUpper() {
		return mUpper;
	}

	/**
	 * Определяет, входит ли указанное значение в диапазон.
	 * 
	 * @param value
	 *            значение.
	 * 
	 * @return <b>true</b>, если указанное значение входит в диапазон или
	 *         <b>false</b> в противном случае.
	 */
	public boolean contains(int value) {
		// Both bounds are inclusive, so [0, 128] holds 129 values.
		return mLower <= value && value <= mUpper;
	}

	/**
	 * Определяет, входит ли другой диапазон в данный.
	 * 
	 * @param otherRange
	 *            другой диапазон.
	 * 
	 * @return <b>true</b>, если другой диапазон входит в данный, или
	 *         <b>false</b> в противном случае.
	 */
	public boolean contains(IntRange otherRange) {
		// Checking both ends is enough because a range is contiguous. An empty range [1, 0] counts
		// as contained whenever both 0 and 1 lie in this range. A null otherRange throws
		// NullPointerException.
		return contains(otherRange.mLower) && contains(otherRange.mUpper);
	}

	/*
	 * ====================== Переопределяемые методы класса Object
	 * =========================
	 */

	/**
	 * Сравнивает два объекта {@link IntRange}.
	 * 
	 * @param o
	 *            ссылка на объект, с которым сравнивается данный.
	 * @return возвращает <b>true</b>, если объекты одинаковы; <b>false</b> в
	 *         противном случае.
	 */
	@Override
	public boolean equals(Object o) {
		// Equality uses only the two bounds, matching hashCode, so [1, 0] and [5, 2] are unequal
		// even though both are empty.
		boolean result = false;
		if (this == o) {
			result = true;
		} else if ((o == null) || (getClass() != o.getClass())) {
			result = false;
		} else {
			IntRange intRange = (IntRange) o;
			if (mLower != intRange.mLower) {
				result = false;
			} else {
				result = mUpper == intRange.mUpper;
			}
		}
		return result;
	}

	/**
	 * Возвращает хеш-код данного объекта.
	 * 
	 * @return хеш-код данного объекта.
	 */
	@Override
	public int hashCode() {
		int result = mLower;
		// Example: [0, 59] hashes to 31 * 0 + 59 = 59, and [60, 128] to 31 * 60 + 128 = 1988.
		result = 31 * result + mUpper;
		return result;
	}

	/**
	 * Возвращает строковое представление данного объекта.
	 * 
	 * @return строковое представление данного объекта.
	 */
	@Override
	public String toString() {
		return "[" + mLower + ", " + mUpper + "]";
	}
}
