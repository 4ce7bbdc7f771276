/*
 * Contract for a reader that steps through chapters and tracks encoding, page, start position and
 * font size, with bookmarks and cancellation. next reports results to an optional ChapterHandler.
 */
package com.elvator.book.interfaces;

import android.content.Context;

public interface BookReader {

    String getEncode();
    void updateEncode(String newEncode);

	/**
	 * 下一节。
	 * 
	 * @param context
	 * @param handler
	 *            处理结果，可以为空
	 */
	void next(Context context, ChapterHandler handler);

	boolean hasNext(Context context);

	void onComplete(Context context, int fontSize);

	void addBookMark(Context context, int startPos, int page, String text);

	/**
	 * 获取当前播放的章节名称
	 */
	String currentChapterName();

	int getFontSize();
	void cancel();
	int getStartPos();
	int getPage();
	void onPageChange(Context context,int page,int startPos,int fontSize);
	

}
