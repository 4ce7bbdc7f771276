package com.elvator.dmbook.bean;

/**
 * The envelope as QueryResponse of this package names it; the fields live in the push package.
 */
public class ApiResponse extends com.elvator.push.ApiResponse {
	public ApiResponse() {
	}

	public ApiResponse(int code, String result) {
		super(code, result);
	}
}
