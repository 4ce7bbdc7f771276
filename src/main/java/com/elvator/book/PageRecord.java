/*
 * Holds a page index; the five-argument constructor keeps only pageIndex.
 */
package com.elvator.book;

public class PageRecord {
	
	private int pageIndex;

	public PageRecord(){};
	
	public PageRecord(int id, String filePath, String extra, int pageIndex, String text) {
		this.pageIndex = pageIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}

}
