/*
 * Hosts NetNovelListFragment for bookmarks when the key is 1 and for the bookshelf otherwise. The
 * static entry point speaks a message instead of opening the activity when the chosen table is
 * empty.
 */
package com.elvator.book.records;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.book.BookVoiceConfig;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

public class RecordsListActivity extends CommonListActivity {

	/**
	 * Keys 1 and 2 first check their table and only speak a message when it has no rows; any other
	 * key opens the activity without a check.
	 */
	public static void startRecordsList(Context context, int key) {
		if (key == 1 && !RecordProvider.hasEntries(context, RecordProvider.myRecordsUri)) {
			Fusion.syncTTS("您没有保留任何网络书签");
		} else if (key == 2 && !RecordProvider.hasEntries(context, RecordProvider.myBooksUri)) {
			Fusion.syncTTS("您的网络书架没有任何小说");
		} else {
			Intent intent = new Intent(context, RecordsListActivity.class);
			intent.putExtra("start_key", key);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra defaults to 2, the bookshelf.
		int key = getIntent().getIntExtra("start_key", 2);
		enter(new NetNovelListFragment(this, key == 1));
	}

	@Override
	protected void onResume() {
		// Refreshed from BookVoiceConfig on every resume, before the base class resumes.
		ifPlayEnterStringOnResume = BookVoiceConfig.openBookContent(this);
		super.onResume();
	}
}
