// Stand-in for the vendor's cloud sign-in library, which cannot be had here: what runs after a sign-in.
package com.elvator.support.auth;

import android.content.Context;

import com.elvator.support.app.AsyncTaskDialog;

public interface IDAuthTask {
	// Runs in the background after the sign-in; json describes the account. Returns the result code.
	int runAfter(Context context, AsyncTaskDialog dialog, String json);

	// Runs on the UI thread with the code of runAfter; 200 is success, otherwise json is a message.
	void postTask(Context context, int code, String json);
}
