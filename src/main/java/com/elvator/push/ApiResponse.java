package com.elvator.push;

/**
 * Envelope of every server answer: code 200 means success, result carries the message spoken on
 * failure.
 */
public class ApiResponse {
	private int code;
	private String result;

	public ApiResponse() {
	}

	public ApiResponse(int code, String result) {
		this.code = code;
		this.result = result;
	}

	public int getCode() {
		return code;
	}

	public String getResult() {
		return result;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
