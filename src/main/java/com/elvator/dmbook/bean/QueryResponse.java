/*
 * Paged query reply that adds a list of items of type T, the pagination, the ordering and a params
 * string to ApiResponse's code and result. ChapterListFragment parses it with a fastjson
 * TypeReference so the type argument is kept and items arrive as Chapter beans, then reads
 * getCode, getResult and getItems.
 */
package com.elvator.dmbook.bean;

import java.util.List;

public class QueryResponse<T> extends ApiResponse {

	private Pagination page;
	private List<T> items;
	private OrderPair order;
	private String params;
	long cn;

	QueryResponse() {

	}

	public QueryResponse(int code, String result, List<T> items) {
		super(code, result);
		this.items = items;
	}

	public QueryResponse(int code, String result) {
		super(code, result);
	}

	public List<T> getItems() {
		return items;
	}

	public OrderPair getOrder() {
		return order;
	}

	public Pagination getPage() {
		return page;
	}
	
	public String getParams() {
		return params;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

	public void setOrder(OrderPair order) {
		this.order = order;
	}

	public void setPage(Pagination page) {
		this.page = page;
	}
	
	public void setParams(String params) {
		this.params = params;
	}
}
