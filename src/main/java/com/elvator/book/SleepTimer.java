/*
 * A sleep timer that is armed by start and polled through checkTimeout, and that pauses speech
 * after a preset number of minutes. A zero setting or cancel leaves it disarmed.
 */
package com.elvator.book;

import android.content.Context;

public class SleepTimer {
	
	private long startTime = -1;
	private int durationMillis = 0;
	
	public SleepTimer(Context context) {
	}
	
	public void start() {
		cancel();
		int nSleepParam = BookApplication.getInstance().getBookReadAutoSleepValue();
		if (nSleepParam != 0) {
			int nMins = 5;
			// Setting 1, and any unlisted nonzero value, gives 5 minutes; 6, for example, gives 45
			// minutes, which is 2,700,000 ms.
			switch (nSleepParam) {
			case 2:
				nMins = 10;
				break;
			case 3:
				nMins = 15;
				break;
			case 4:
				nMins = 20;
				break;
			case 5:
				nMins = 30;
				break;
			case 6:
				nMins = 45;
				break;
			case 7:
				nMins = 60;
				break;
			case 8:
				nMins = 90;
				break;
			case 9:
				nMins = 120;
				break;
			}
			startTime = System.currentTimeMillis();
			durationMillis = nMins * 60 * 1000;
		}
		else {
			startTime = -1;
		}
	}
	
	public void checkTimeout() {
		if (startTime == -1) {
			return;
		}
		// Fires once: startTime goes back to -1, so later polls return early until start runs
		// again.
		if (System.currentTimeMillis() - startTime >= durationMillis) {
			startTime = -1;
			if (BookSpeaker.getInstance().isPlaying()) {
				BookSpeaker.getInstance().pause();
			}
			if (BookApplication.getInstance().isBookPlayBgMusic()) {
				BookSpeaker.getInstance().setMusicPaused(false);
			}
		}
	}
	
	public void cancel() {
		startTime = -1;
	}
}
