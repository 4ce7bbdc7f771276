/*
 * Deletes a file or a directory tree depth-first, so each directory is already emptied when its
 * own delete runs.
 */
package com.elvator.common;

import java.io.File;

public class FileUtil {
	/** 删除文件或整个目录. */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
