package com.elvator.book.post;

/**
 * Paging of a query answer: the current page number and whether a further page exists.
 */
public class Pagination {
	private int page;
	private boolean hasNext;

	public int getPage() {
		return page;
	}

	public boolean isHasNext() {
		return hasNext;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
