/*
 * IAsyncTask defaults: cancel does nothing, failures are not reported here, success returns true.
 */
package com.elvator.support.app;

public abstract class DefaultAsyncTask implements IAsyncTask {
	@Override
	public void onCanceled() {
	}

	@Override
	public boolean onFail(int code) {
		return false;
	}

	@Override
	public boolean onSuccess() {
		return true;
	}
}
