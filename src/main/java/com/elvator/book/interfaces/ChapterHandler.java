package com.elvator.book.interfaces;

/**
 * Receives a chapter either as a saved file path or as its name plus text.
 */
public interface ChapterHandler {
	void onChapterFileReady(String file);

	void onChapterContentReady(String chapterName, String chapterContent);
}
