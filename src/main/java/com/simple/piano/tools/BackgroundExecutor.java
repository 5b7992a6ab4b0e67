package com.simple.piano.tools;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Класс предоставляет сервис для асинхронного выполнения runnable в фоновом
 * потоке.
 */
public class BackgroundExecutor {
	/**
	 * Исполнитель задач в другом потоке.
	 */
	private static Executor sExecutor = Executors.newCachedThreadPool();

	/**
	 * Выполняет runnable в фоновом потоке.
	 * 
	 * @param runnable
	 *            исполняемый Runnable объект.
	 */
	public static void execute(Runnable runnable) {
		// With the default cached pool each task gets an idle or a new thread, so tasks do not
		// wait behind one another.
		sExecutor.execute(runnable);
	}

	/**
	 * Устанавливает пользовательский исполнитель задач.
	 * 
	 * @param executor
	 *            исполнитель задач.
	 */
	public static void setExecutor(Executor executor) {
		// Affects only tasks submitted afterwards; tasks already handed to the previous executor
		// stay with it.
		sExecutor = executor;
	}
}
