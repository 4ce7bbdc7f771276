/*
 * Holds a parsed API reply: the code and result from ApiResponse, plus a list of items of type T
 * and pagination data. The no-argument constructor and the setters let fastjson fill it through a
 * TypeReference, as HttpMethods does.
 */
package com.elvator.book.post;

import com.alibaba.fastjson.JSON;

import com.elvator.push.ApiResponse;

import java.util.List;

public class QueryResponse<T> extends ApiResponse {
	QueryResponse() {}

	public QueryResponse(int code, String result) {
		super(code, result);
	}

	private List<T> items;
	private Pagination page;

	public List<T> getItems() {
		return items;
	}

	public Pagination getPage() {
		return page;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

	public void setPage(Pagination page) {
		this.page = page;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
