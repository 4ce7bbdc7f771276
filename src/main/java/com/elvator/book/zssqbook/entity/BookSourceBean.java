package com.elvator.book.zssqbook.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One more source of a book; its id stands in for the book id when that source's chapter list is
 * fetched. Mapped from "_id" like NovelBean's id.
 */
public class BookSourceBean {
	@JSONField(name = "_id")
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
