/*
 * A foreground service that owns the looping background-music player used while reading, and that
 * handles the quick-start and voice intents. It registers itself with BookSpeaker on creation and
 * unregisters on destroy. controlPlayback creates the player lazily from the selected background
 * track and falls back to the bundled track. onStartCommand dispatches by action: toggle reading
 * or open the book list, start a book search, or move reading up or down. The search runs in the
 * background and tries the local bookshelf, then saved network novels, then an online site, and
 * opens the result on the main thread.
 */
package com.elvator.book;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import lib.json.util.JsonUtil;

import com.elvator.book.interfaces.BookReader;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.CommonService;
import com.elvator.crawlerbook.NovelChapterReader;
import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.crawlerbook.parser.DingdianxueStrategy;

import java.io.File;
import java.util.List;

@TargetApi(15)
public class MusicPlayService extends CommonService {
	/**
	 * Null until the first controlPlayback call. releasePlayer sets it back to null, so the next
	 * call recreates the player.
	 */
	private MediaPlayer mediaPlayer = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification id 1 with an empty Notification keeps the service in the foreground.
		startForeground(1, new Notification());
		BookSpeaker.getInstance().setMusicPlayService(this);
	}

	public void controlPlayback(boolean start) {

		// 尚未创建MediaPlayer时，按当前选择的背景音乐创建
		if (mediaPlayer == null) {
			List<BgMusicItemWrap> bgMusicList = BookApplication.getInstance().getBgMusicList();
			BgMusicItemWrap bgMusic = BookApplication.getInstance().getBgMusicPosition();
			// If no track is selected, the bundled raw track is used.
			if (bgMusic != null) {
				// 如果此音乐为sd卡音乐，但卸载了该内存卡，或删除了音乐，导致音乐不可播放，则把本音乐从播放库中删除
				File file = new File(bgMusic.pathName + "/" + bgMusic.BgMusicName);
				if (!bgMusic.isLocal()) {
					// An external track whose file is gone is removed from the list. Only the
					// first entry matching both pathName and BgMusicName is removed.
					if (!file.exists()) {
						for (int i = 0; i < bgMusicList.size(); i++) {
							BgMusicItemWrap bgWrap = bgMusicList.get(i);
							if (bgWrap.pathName.equals(bgMusic.pathName)
									&& bgWrap.BgMusicName.equals(bgMusic.BgMusicName)) {
								bgMusicList.remove(i);
								break;
							}
						}
					}
				}
				// 如果为sdcare中的音乐，先进行判断，看文件是否存在，不存在的话，证明是卸载了该内存卡，或删除了该音乐文件
				if (!bgMusic.isLocal() && file.exists()) {
					mediaPlayer = MediaPlayer.create(this, Uri.parse(bgMusic.pathName + "/" + bgMusic.BgMusicName));
				} else if (bgMusic.isLocal()) {
					// For bundled tracks, pathName holds the raw resource id as a decimal string,
					// which Integer.valueOf turns back into an int.
					mediaPlayer = MediaPlayer.create(this, Integer.valueOf(bgMusic.pathName));
				} else {
					// The missing external track is replaced by the bundled default, and that
					// replacement is saved as the current selection.
					bgMusic.isLocal = true;
					bgMusic.pathName = String.valueOf(R.raw.bgmusic);
					bgMusic.BgMusicName = "默认背景音乐";
					BookApplication.getInstance().setBgMusicPosition(bgMusic);
					mediaPlayer = MediaPlayer.create(this, R.raw.bgmusic);
				}
				// The list is written back even when nothing was removed.
				BookApplication.getInstance().setBgMusicList(bgMusicList);
			} else {
				mediaPlayer = MediaPlayer.create(this, R.raw.bgmusic);
			}
			mediaPlayer.setLooping(true);
		}
		
		// The volume is applied again on every call, so a changed setting reaches a player that
		// already exists.
		float volume = BookApplication.getInstance().getBgMusicVolume();
		mediaPlayer.setVolume(volume, volume);
		if (start) {
			mediaPlayer.start();
		} else {
			// Pause is called only while playing, so a stop request on a player that was created
			// but never started does nothing.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
	}
	
	public boolean isPlaying() {
		// Returns false before the player is created and after it is released.
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public void onDestroy() {
		// BookSpeaker stops referring to this instance once it is destroyed, and the player is
		// released.
		BookSpeaker.getInstance().setMusicPlayService(null);
		releasePlayer();
		super.onDestroy();
	}

	public void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		// A null intent returns the base class's result without handling any action.
		if (intent == null) {
			return ret;
		}
		String action = intent.getAction();
		if ("com.elvator.book.quickstart".equals(action)) {
			BookContentRead contentRead = BookVoiceConfig.getContentRead();
			if (contentRead == null) {
				Intent listIntent = new Intent(this, BookList.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
				// context rather than an activity.
				listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(listIntent);
			} else {
				contentRead.toggleReading();
			}
		} else if ("com.elvator.dmvoice.searchbook".equals(action)) {
			String keyword = intent.getStringExtra("searchkey");
			// An empty or missing keyword is ignored.
			if (TextUtils.isEmpty(keyword)) {
				return ret;
			}
			new BookSearchTask().execute(keyword);
		} else if ("com.elvator.dmvoice.readstatus".equals(action)) {
			BookContentRead contentRead = BookVoiceConfig.getContentRead();
			if (contentRead == null) {
				return ret;
			}
			contentRead.toggleReading();
		} else if ("com.elvator.dmvoice.readUporDown".equals(action)) {
			BookContentRead contentRead = BookVoiceConfig.getContentRead();
			if (contentRead != null) {
				contentRead.readUpOrDown();
			}
		}
		
		return ret;
	}
	
	private final class BookSearchTask extends AsyncTask<String, Integer, BookReader> {

		protected BookReader doInBackground(String... params) {
			try {
				String bookName;
				String path;
				String keyword = params[0];
				BookInSelf bookInSelf = null;
				// 判断本地书架是否存在
				Cursor cursor = BookshelfDbHelper.queryBooksBySetName(MusicPlayService.this, keyword);
				if (cursor.getCount() > 0) {

					while (cursor.moveToNext()) {
						int readprocess = cursor.getInt(cursor.getColumnIndex("readprocess"));
						// 读到一本书，直接跳出
						if (readprocess > 0 || bookInSelf == null) {
							int bookId = cursor.getInt(cursor.getColumnIndex("_id"));
							int pid = cursor.getInt(cursor.getColumnIndex("setid"));
							bookName = cursor.getString(cursor.getColumnIndex("bookname"));
							path = cursor.getString(cursor.getColumnIndex("bookpath"));
							int currentpagenumber = cursor.getInt(cursor.getColumnIndex("currentpagenumber"));
							String encode = cursor.getString(cursor.getColumnIndex("encode"));
							int textsize = cursor.getInt(cursor.getColumnIndex("textsize"));
							bookInSelf = new BookInSelf(pid, bookId, bookName, path, readprocess, currentpagenumber, encode, textsize);
							if (readprocess > 0) {
								break;
							}
						}
					}
					cursor.close();
					return bookInSelf;
				}
				
				cursor.close();
				// With no bookshelf match, saved network novels are searched next.
				cursor = getContentResolver().query(RecordProvider.myBooksUri, null, null, null, null);
				NetNovelRead netNovelRead = null;
				while (cursor.moveToNext()) {
					// Column 1 holds JSON that is deserialized into the class named in column 2.
					// Here bookName holds that JSON, not a title.
					int id = cursor.getInt(0);
					bookName = cursor.getString(1);
					String clz = cursor.getString(2);
					Object obj = null;
					try {
						obj = JsonUtil.fromJson(bookName, Class.forName(clz));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						continue;
					}
					if (!(obj instanceof NetNovelRead)) {
						continue;
					}
					netNovelRead = (NetNovelRead) obj;
					netNovelRead.setId(id);
					// The book name is checked with a substring match, and the first match wins.
					// Non-matching entries are reset to null, so a null after the loop means
					// nothing was found.
					if (netNovelRead.getBookName().contains(keyword)) {
						break;
					}
					netNovelRead = null;
				}
				cursor.close();
				if (netNovelRead != null) {
					if (netNovelRead instanceof NovelChapterReader) {
						NovelChapterReader reader = (NovelChapterReader) netNovelRead;
						// The chapter list is refreshed before the reader is returned.
						reader.setCrawlChapters(reader.syncChapters());
					}
					return netNovelRead;
				}
				
					
				DingdianxueStrategy dingdianxueStrategy = new DingdianxueStrategy();
				dingdianxueStrategy.setKeyword(keyword);
				dingdianxueStrategy.switchCategory(0);
				List<CrawlNovel> novels = dingdianxueStrategy.loadNovels();
				if (novels != null && !novels.isEmpty()) {
					// Only the first online search result is used, and reading starts at chapter
					// index 0.
					CrawlNovel novel = novels.get(0);
					dingdianxueStrategy.switchNovel(novel);
					List<CrawlChapter> mCrawlChapters = dingdianxueStrategy.getChapters();
					return new NovelChapterReader(dingdianxueStrategy, novel, mCrawlChapters, 0);
				}
			} catch (Exception e) {
				// Any failure yields null, and the task then ends without opening anything.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(BookReader bookReader) {
			if (bookReader == null) {
				return;
			}
			if (bookReader instanceof BookInSelf) {
				BookInSelf bookInSelf = (BookInSelf) bookReader;
				// The caches are initialized before the local book is opened for reading.
				bookInSelf.initCaches(MusicPlayService.this);
				BookContentRead.openBook(MusicPlayService.this, bookInSelf.bookpath, bookInSelf);
				return;
			}

			if (bookReader instanceof NetNovelRead) {
				NetNovelRead spiderBookRead = (NetNovelRead) bookReader;
				// Network novels resume at their current chapter index.
				spiderBookRead.next(MusicPlayService.this, spiderBookRead.getCurChapterIndex());
			}
		}
	}
}
