/*
 * Reads a novel from a remote API in pages of 20 chapters. next() either fetches the content of
 * the chapter at nextChapterIndex in the held page, or, once that page is used up, posts
 * chapterlist.do for the following page. Both requests run in NovelLoadTask, an AsyncTask that
 * retries each second until it gets a response or is cancelled. Its onPostExecute either installs
 * the new page and starts loading its first chapter, or passes the unzipped chapter text to
 * onChapterContentLoadSuccess. currentPage, nextChapterIndex and chapters together locate the
 * reading position, and syncChapters refreshes the chapter count synchronously.
 */
package com.elvator.dmbook;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.TipManager;
import com.elvator.dmbook.bean.Chapter;
import com.elvator.dmbook.bean.Novel;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DmNovelRead extends NetNovelRead {
	/**
	 * With zipped true, the response is a zip archive whose first entry is chapter text. With
	 * zipped false, it is a JSON chapter-list page.
	 */
	public class NovelLoadTask extends AsyncTask<String, Integer, String> {
		/**
		 * Form fields must be added through addParam before execute, and they are reused on every
		 * retry.
		 */
		private final Map<String, String> params = new HashMap<>();

		private final HttpRequest request;

		private final boolean zipped;

		public NovelLoadTask(HttpRequest request, boolean zipped) {
			this.request = request;
			this.zipped = zipped;
		}

		protected int checkStatus(HttpRequest request) {
			Log.d("[网络]请求URL  " + request.getConnection().getURL().toString());
			// ok() is where the request is actually sent and its status read.
			if (request.ok()) {
				return 200;
			}
			return request.code();
		}

		@Override
		protected String doInBackground(String... params) {
			// Loops until a non-null body is returned or the task is cancelled. Failed statuses,
			// exceptions and bad query codes all wait one second and retry.
			while (!isCancelled()) {
				try {
					// A sent request cannot be sent again, so each attempt uses a fresh one.
					HttpRequest request = new HttpRequest(this.request.url(), this.request.method());
					request.connectTimeout(10000);
					request.readTimeout(10000);
					request.form(this.params);
					int ret;
					if (checkStatus(request) == 200) {
						ret = 200;
					} else {
						ret = -1;
					}

					if (ret == 200) {
						String jsonString = null;
						if (this.zipped) {
							BufferedInputStream bin = request.buffer();
							try (ZipInputStream zin = new ZipInputStream(bin)) {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								byte[] buf = new byte[1024];
								// Only the first entry is read. A missing or directory entry
								// leaves the buffer empty, so "" is returned rather than null.
								ZipEntry entry = zin.getNextEntry();
								if (entry != null && !entry.isDirectory()) {
									int num;
									while ((num = zin.read(buf)) != -1) {
										out.write(buf, 0, num);
									}
								}
								jsonString = out.toString();
								out.close();
							}
						} else {
							jsonString = request.body();
							// Parsed here only to check the query code, so a failing code triggers
							// a retry. onPostExecute parses the body again.
							QueryResponse<Chapter> query = JSON.parseObject(jsonString, new TypeReference<QueryResponse<Chapter>>() {
							}, new Feature[0]);
							if (query.getCode() != 200) {
								throw new Exception(" query error !");
							}
						}
						if (jsonString != null) {
							return jsonString;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(String content) {
			if (!this.zipped) {
				// currentPage advances only once the requested page's list has arrived.
				DmNovelRead.this.currentPage = loadingPage;
				QueryResponse<Chapter> query = JSON.parseObject(content,
						new TypeReference<QueryResponse<Chapter>>() {
						}, new Feature[0]);
				chapters = query.getItems();
				// The index restarts at the new page's first chapter, and an empty page starts no
				// content load.
				nextChapterIndex = 0;
				if (chapters != null && chapters.size() > 0) {
					DmNovelRead.this.loadChapterContent();
				}
			} else {
				DmNovelRead.this.content = content;
				DmNovelRead.this.onChapterContentLoadSuccess();
			}
		}

		public void addParam(String k, String v) {
			params.put(k, v);
		}
	}

	/**
	 * The page a pending chapter-list request is for, which becomes currentPage on success.
	 */
	private int loadingPage;

	private NovelLoadTask chaptersTask;

	private NovelLoadTask contentTask;

	// 章节页面数
	private int chapterPageCount;

	// 多少章
	private int chapterNum;

	// 当前页面位置
	private int currentPage;

	private Novel novel;

	private List<Chapter> chapters;

	public DmNovelRead() {

	}

	public DmNovelRead(Novel novel, int currentPage, List<Chapter> chapters, int currentIndex) {
		this.novel = novel;
		chapterNum = novel.getChapterCount();
		// Page count is the chapter count divided by 20, rounded up: 45 chapters give 3 pages, 40
		// give 2.
		int partialPage = chapterNum % 20 > 0 ? 1 : 0;
		chapterPageCount = chapterNum / 20 + partialPage;
		bookName = novel.getName();
		this.currentPage = currentPage;
		this.chapters = chapters;
		nextChapterIndex = currentIndex;
	}

	@Override
	public void addBookMark(Context context, int startPos, int page,
			String text) {
		// 添加书签
		RecordProvider.addRecord(context, this);
	}

	@Override
	public void cancel() {
		if (chaptersTask != null
				&& !chaptersTask.getStatus()
						.equals(AsyncTask.Status.FINISHED)) {
			// cancel(true) interrupts the worker, which can cut short the retry sleep. The loop
			// then sees isCancelled and exits.
			chaptersTask.cancel(true);
		}
		if (contentTask != null
				&& !contentTask.getStatus()
						.equals(AsyncTask.Status.FINISHED)) {
			contentTask.cancel(true);
		}
	}

	@Override
	public String currentChapterName() {
		return chapters.get(nextChapterIndex).getName();
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public int getChapterPageCount() {
		return chapterPageCount;
	}

	@Override
	public int getChapterTotalCount() {
		return chapterNum;
	}

	public List<Chapter> getChapters() {
		return this.chapters;
	}

	@Override
	public int getCurChapterIndex() {
		// Absolute index is (currentPage - 1) * 20 + nextChapterIndex, floored at 0. Page 3 at
		// index 5 gives 45, and page 0 at index 0 gives 0 instead of -20.
		return Math.max(((currentPage - 1) * 20 + nextChapterIndex), 0);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public String getEncode() {
		return "UTF-8";
	}

	@Override
	public int getFontSize() {
		return 0;
	}

	public int getLoadingPage() {
		return loadingPage;
	}

	public Novel getNovel() {
		return novel;
	}

	@Override
	public int getPage() {
		return 1;
	}

	@Override
	public int getStartPos() {
		return 0;
	}

	@Override
	public boolean hasNext(Context context) {
		// The 1-based position of nextChapterIndex must not exceed the total. With 45 chapters on
		// page 3, index 4 gives 45 (true) and index 5 gives 46 (false).
		int index = (currentPage - 1) * 20 + (nextChapterIndex + 1);
		return chapterNum >= index;
	}

	public boolean isLoading() {
		// && binds tighter than ||, so this is true while either task is unfinished.
		return chaptersTask != null
				&& !chaptersTask.getStatus().equals(AsyncTask.Status.FINISHED)
				|| contentTask != null
				&& !contentTask.getStatus().equals(AsyncTask.Status.FINISHED);
	}

	@Override
	public void next(Context context, ChapterHandler handler) {
		this.context = context;
		this.nextHandler = handler;
		if (isLoading()) {
			TipManager.getInstance().showTip(handler == null ? "正在加载章节内容" : "正在加载下一个章节");
			return;
		}
		// A null list, as right after the no-argument constructor, also leads to requesting page
		// currentPage + 1.
		if (chapters != null && nextChapterIndex < chapters.size()) {
			loadChapterContent();
		} else {
			loadingPage = (currentPage + 1);
			HttpRequest request = HttpRequest.post(ApiUrls.buildUrl("chapterlist.do"));
			chaptersTask = new NovelLoadTask(request, false);
			String criteria = SqlConditions.equalsCondition("novelid", novel.getId());
			chaptersTask.addParam("criteria", criteria);
			chaptersTask.addParam("page", String.valueOf(loadingPage));
			chaptersTask.execute();
		}
	}

	@Override
	public void onComplete(Context context, int fontSize) {

	}

	@Override
	public void onPageChange(Context context, int page,
			int startPos, int fontSize) {

	}

	private void loadChapterContent() {
		Chapter chapter = chapters.get(nextChapterIndex);
		String url = null;
		try {
			// After encoding, '/' and ':' are restored so the URL keeps its structure while other
			// characters stay escaped.
			url = URLEncoder.encode(chapter.getUrl(), "utf-8")
					.replace("%2F", "/").replace("%3A", ":");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpRequest request = HttpRequest.get(url);
		contentTask = new NovelLoadTask(request, true);
		contentTask.execute();
	}

	public void setChapterNum(int chapterNum) {
		this.chapterNum = chapterNum;
	}

	public void setChapterPageCount(int chapterPageCount) {
		this.chapterPageCount = chapterPageCount;
	}

	public void setChapters(List<Chapter> chapters) {
		this.chapters = chapters;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setLoadingPage(int loadingPage) {
		this.loadingPage = loadingPage;
	}

	public void setNovel(Novel novel) {
		this.novel = novel;
	}

	@Override
	public List<Chapter> syncChapters() {
		try {
			HttpRequest request = HttpRequest.post(ApiUrls.buildUrl("novellist.do"));
			// This local shadows the field and stays 0 if the request fails, so the comparison
			// below leaves all state unchanged.
			int chapterNum = 0;
			request.connectTimeout(10000);
			request.readTimeout(10000);
			Map<String, String> params = new HashMap<>();
			
			params.put("id", String.valueOf(novel.getId()));
			request.form(params);
			if (request.ok()) {
				String jsonString = request.body();
				List<Novel> novels = JSON.parseArray(jsonString, Novel.class);
				chapterNum = novels.get(0).getChapterCount();
			}
			
			// The count only grows. The held page's list (currentPage) is refetched only when it is
			// not full.
			if (chapterNum > this.chapterNum) {
				this.chapterNum = chapterNum;
				chapterPageCount = chapterNum % 20 > 0 ? chapterNum / 20 + 1
						: chapterNum / 20;
				// A page with fewer than 20 chapters can gain the newly added ones, so only then
				// is it refetched.
				if (chapters.size() < 20) {
					request = HttpRequest.post(ApiUrls.buildUrl("chapterlist.do"));
					String criteria = SqlConditions.equalsCondition("novelid", novel.getId());
					params = new HashMap<>();
					params.put("criteria", criteria);
					params.put("page", String.valueOf(this.currentPage));
					request.connectTimeout(10000);
					request.readTimeout(10000);
					request.form(params);
					if (request.ok()) {
						String jsonString = request.body();
						QueryResponse<Chapter> query = JSON.parseObject(jsonString, new TypeReference<QueryResponse<Chapter>>() {
						}, new Feature[0]);
						chapters = query.getItems();
					}
				}
			}
		} catch (Exception e) {
			// On failure, whatever was updated so far stays, and the held chapter list is
			// returned.
			e.printStackTrace();
		}
		return chapters;
	}

	@Override
	public void updateEncode(String encode) {

	}

	public void updatePageCount(int page) {
	}

}
