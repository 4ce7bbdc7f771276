/*
 * Adapts the dialog's task interface to replies parsed into a QueryResponse. Subclasses parse JSON
 * in onJsonParse and store the result in the public response field, which handleResponse then
 * reads for the status code. On success onComplete runs. On failure, the server's result text,
 * when present, is passed to Fusion.syncForceTTS.
 */
package com.elvator.book.post;

import android.app.Activity;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;

public abstract class QueryResponseIAsyncPostTask<T> implements AsyncPostDialog.IAsyncPostTask {
	protected Activity activity;
	public QueryResponse<T> response;
	
	public QueryResponseIAsyncPostTask() {}
	
	public QueryResponseIAsyncPostTask(Activity activity) {
		this.activity = activity;
	}
	
	public abstract void onComplete();
	
	public abstract void onJsonParse(String jsonString);
	
	@Override
	public int handleResponse(String response) {
		try {
			onJsonParse(response);
			// If onJsonParse threw or left response null, 1000 is returned. Otherwise the server's
			// own code goes back to the dialog.
			return this.response != null ? this.response.getCode() : 1000;
		} catch (Exception e) {
			e.printStackTrace();
			return 1000;
		}
	}

	@Override
	public boolean onFail() {
		// Returns true only when there is a result text to pass on.
		if (response != null && response.getResult() != null) {
			if(response != null && response.getResult() != null) {
				Fusion.syncForceTTS(response.getResult());
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onSuccess() {
		onComplete();
		return true;
	}
}
