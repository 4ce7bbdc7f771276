/*
 * Opens the online book store screen and adds books to the download queue. launchWithNotice shows
 * a one-time reading notice, tracked by a flag in the default shared preferences, and starts this
 * activity only after the user confirms. Later calls start the activity directly.
 * addBookToDownloads works out the save folder, queues the URL only if the download table does not
 * already hold it, and then speaks a tip.
 */
package com.elvator.book;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elvator.book.download.BookDownloadQueue;
import com.elvator.book.download.DownloadTable;
import com.elvator.common.TipManager;
import com.elvator.newcrawler.SourceSiteListFragment;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;

/**
 * 书籍商店界面类
 */
public class BookStoreListActivity extends CommonListActivity {
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The screen's content is a single fragment that lists the source sites.
		enter(new SourceSiteListFragment(this));
	}

	@Override
	protected void onResume() {
		// Assigned before super.onResume() runs, so the value is already in place when the base
		// class's resume logic executes.
		ifPlayEnterStringOnResume = BookVoiceConfig.openBookContent(this);
		super.onResume();
	}
	
	public static void launchWithNotice(final Activity activity){
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// The key defaults to true, so the notice appears on the very first launch.
		boolean firstTime = sp.getBoolean("BookStoreListActivity_firsttime", true);
		if(firstTime){
			String notice = 
					"网络书城阅读提醒\n\n" +
            		"1、网络书城所提供的小说站点和书籍都是网络抓取的免费资源，目的是免费给视障残疾用户提供一个书籍阅读平台，丰富视障朋友的业余生活。\n" +
                    "2、任何第三方如果发现我们提供的免费书籍涉及版权或所有权问题，请及时联系我们，我们会立刻下架相关书籍，联系电话400-000-0000，感谢大家对视障残疾朋友的支持！\n" +
                    "3、我们无法保障所提供小说站点和书籍的稳定性和持续性，如果某些书籍出现阅读或下载问题，我们会尽快调整，同时有权随时关闭相关站点和书籍。";
			
			ConfirmDialog.open(activity, notice, new FullScreenDialog.onResultListener() {
				
				@Override
				public void onResult(boolean isConfirmed) {
					if(isConfirmed){
						// The flag is cleared only on confirmation. If the user cancels, the flag
						// stays true, the activity is not opened, and the notice shows again on
						// the next call.
						sp.edit().putBoolean("BookStoreListActivity_firsttime", false).commit();
						Intent intent = new Intent(activity, BookStoreListActivity.class);
						activity.startActivity(intent);
					}
					
				}
			});
		}else{
			activity.startActivity(new Intent(activity, BookStoreListActivity.class));
		}
	}
	
	public static void addBookToDownloads(Context context, String bookUrl, String bookName, String origin, String bookPathName) {
		String packageName = context.getPackageName();
		ContentResolver resolver = context.getContentResolver();
		BookDownloadQueue downloadQueue = new BookDownloadQueue(resolver, packageName);
		BookDownloadQueue.BookDownloadItem downloadItem = new BookDownloadQueue.BookDownloadItem(Uri.parse(bookUrl));
		downloadItem.setTitle(bookName);
		// The destination is either origin alone or bookPathName + "/" + origin. For example,
		// "books" and "site" give "books/site".
		if (TextUtils.isEmpty(bookPathName)) {
			downloadItem.setDestination(context, origin, packageName);
		} else {
			downloadItem.setDestination(context, bookPathName + "/" + origin, packageName);
		}
		// 只有下载列表中尚无该地址时才加入
		Cursor cursor = resolver.query(DownloadTable.CONTENT_URI, null, "uri=?", new String[] {bookUrl}, null);
		if (cursor.getCount() == 0) {
			downloadQueue.enqueue(downloadItem);
		}
		cursor.close();
		
		// The tip is spoken even when the URL was already queued and nothing new was enqueued.
		TipManager.getInstance().speak("书籍已加入下载列表");
	}
}
