package com.simple.piano.tools;

import java.util.Set;
import java.util.WeakHashMap;

/**
 *
 * Класс, отправляющий события всем слушателям, которыми может быть объект
 * произвольного типа.
 * Класс позволяет хранить слушателей события, используя слабые ссылки. То
 * есть, если в приложении не останется ссылки на слушатель, то он автоматически
 * будет удалён из списка слушателей.
 */
@SuppressWarnings("UnusedDeclaration")
public class WeakEventDispatcher<K> {
	/**
	 * Список зарегистрированных слушателей.
	 */
	private WeakHashMap<K, Object> mListeners = new WeakHashMap<K, Object>();

	/**
	 * Добавляет слушатель события.
	 *
	 * @param listener
	 *            слушатель.
	 */
	public synchronized void addListener(K listener) {
		// Only keys matter, and the value is always null. A listener stays registered until it is
		// removed or nothing else holds a strong reference to it.
		mListeners.put(listener, null);
	}

	/**
	 * Удаляет слушатель события.
	 *
	 * @param listener
	 *            экземпляр слушателя, который необходимо удалить.
	 */
	public synchronized void removeListener(K listener) {
		mListeners.remove(listener);
	}

	/**
	 * Возвращает множество зарегистрированных слушателей.
	 *
	 * @return множество зарегистрированных слушателей.
	 */
	protected synchronized Set<K> getListeners() {
		// keySet returns a live view of the map, not a copy. Entries can disappear from it after
		// garbage collection even after this method returns.
		return mListeners.keySet();
	}
}
