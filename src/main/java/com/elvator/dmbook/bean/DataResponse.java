package com.elvator.dmbook.bean;

/**
 * An answer that carries one object, e.g. the download URI of a book.
 */
public class DataResponse<T> extends ApiResponse {
	private T object;

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}
}
