package com.elvator.support.app;

/**
 * A task run by AsyncTaskDialog: doInBackground off the UI thread, the rest on it.
 * Code 200 means success.
 */
public interface IAsyncTask {
	Integer doInBackground(AsyncTaskDialog dialog);

	void onCanceled();

	// Returns true when the task has already told the user.
	boolean onFail(int code);

	boolean onSuccess();
}
