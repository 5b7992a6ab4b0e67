package com.simple.piano.tools;

import java.io.File;

/**
 * Класс реализует некоторые функциональные возможности для работы с файлами.
 */
public class FileUtils {
	/**
	 *
	 * Возвращает путь к папке, не включая имя файла.
	 * 
	 * @param fullFileName
	 *            путь к файлу, включая его имя.
	 * 
	 * @return путь к папке, не включая имя файла.
	 */
	public static String extractFileDir(String fullFileName) {
		// A plain file name, with no separator, gives an empty path.
		return fullFileName.substring(0, Math.max(0, fullFileName.lastIndexOf(File.separator)));
	}

	/**
	 *
	 * Возвращает имя файла.
	 * 
	 * @param fullFileName
	 *            путь к файлу, включая его имя.
	 * 
	 * @return имя файла.
	 */
	public static String extractFileName(String fullFileName) {
		// If there is no separator, -1 + 1 = 0 and the whole string is returned; "/a/b.mid" gives
		// "b.mid".
		return fullFileName.substring(fullFileName.lastIndexOf(File.separator) + 1);
	}
}
