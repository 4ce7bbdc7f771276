/*
 * Reacts to three broadcasts. Boot completion starts NovelmakeService, and a connectivity change
 * starts it only when BookVoiceConfig reports a connection. The custom download wake-up action
 * asks the service to run a check through requestCheck.
 */
package com.elvator.book.novelmake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elvator.book.BookVoiceConfig;

public class NovelmakeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			startNovelmakeService(context);
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if(BookVoiceConfig.isNetworkConnected(context))
			{
				startNovelmakeService(context);
			}
		} else if (action.equals("com.elvator.book.DOWNLOAD_WAKEUP")) {
			// The wake-up goes through requestCheck instead of a plain service start.
			NovelmakeService.requestCheck(context);
		}
	}

	private void startNovelmakeService(Context context) {
		// An explicit intent with no extras, so the service starts with default behaviour.
		Intent intentService = new Intent(context, NovelmakeService.class);
		context.startService(intentService);
	}
}
