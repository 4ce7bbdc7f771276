package com.elvator.book.interfaces;

import android.content.Context;

/**
 * NetNovelRead.next(Context, int) calls next with a null handler, which the javadoc below allows.
 */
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

	void onComplete(Context context, int type);

	void addBookMark(Context context, int lastPlayIndex, int size, String tag);

	/**
	 * 获取当前播放的章节名称
	 */
	String currentChapterName();

	int getFontSize();
	void cancel();
	int getStartPos();
	int getPage();
	void onPageChange(Context context,int startPos,int endPos,int page);
	

}
