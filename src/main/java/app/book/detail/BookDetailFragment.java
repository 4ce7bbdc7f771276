/*
 * Shows the details of one novel as a command list and ties its last row to the state of the
 * book's download. With no download URI yet, fillListView posts a request carrying the book id
 * instead of adding rows. handleResponse stores the URI from the reply, and onSuccess then calls
 * refreshDownloadState. That method looks the URI up in the download table, observes the matching
 * row and rebuilds the list, so each change to the row redraws it as download, read or a progress
 * percentage.
 */
package app.book.detail;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;

import com.elvator.book.BookContentRead;
import com.elvator.book.BookStoreListActivity;
import com.elvator.book.R;
import com.elvator.book.download.BookDownloadQueue;
import com.elvator.book.download.DownloadTable;
import com.elvator.book.command.BookCommandItem;
import com.elvator.common.CmdItem;
import com.elvator.common.ContentDetailView;
import com.elvator.common.ListItem;
import com.elvator.dmbook.bean.DataResponse;
import com.elvator.newdmbook.bean.Novel;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * 书籍详情
 */
public class BookDetailFragment extends CommonListFragment implements AsyncPostDialog.IAsyncPostTask {
	private final Novel novel;
	private final ContentResolver cr;
	public BookDetailFragment(CommonListActivity activity, Novel novel) {
		super(activity);
		this.novel = novel;
		cr = activity.getContentResolver();
	}
	
	/** 该书的下载id */
	private int downloadId = -1;
	/**
	 * Set from the server reply in handleResponse; while it is empty, fillListView sends the load
	 * request instead of adding rows.
	 */
	private String downloadUri;
	/**
	 * Value of the hint column; on a successful download it is parsed as a file URI giving the
	 * saved book.
	 */
	private String hint;
	private long totalBytes;
	private long currentBytes;
	/** 下载状态 */
	private int status;
	/**
	 * The order here fixes the cursor indexes 0 to 4 read in refreshDownloadState.
	 */
	private final String[] queryColumns = new String[] {
			"_id",
			"status",
			"total_bytes",
			"current_bytes",
			"hint",
	};
	/**
	 * Null while nothing is registered; the null checks keep at most one observer.
	 */
	private ContentObserver contentObserver;

	/**
	 * Only the first row whose uri equals downloadUri is read; with no match the fields keep their
	 * earlier values, so downloadId stays -1 until a row exists.
	 */
	private void refreshDownloadState() {
		Cursor c = cr.query(
				DownloadTable.CONTENT_URI, queryColumns, 
				"uri=?", 
				new String[]{ downloadUri }, 
				null);
		if (c != null) {
			if (c.moveToFirst()) {
				downloadId = c.getInt(0);
				status = c.getInt(1);
				totalBytes = c.getLong(2);
				currentBytes = c.getLong(3);
				hint = c.getString(4);
			}
			c.close();
		}
		
		if (downloadId != -1 && contentObserver == null) {
			// The Handler is created on the calling thread, so onChange is delivered through that
			// thread's looper.
			contentObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					refreshDownloadState();
				}
			};
			// Watches only this row, for example CONTENT_URI/7 for id 7; false leaves descendant
			// URIs unobserved.
			Uri uri = Uri.withAppendedPath(DownloadTable.CONTENT_URI, String.valueOf(downloadId));
			cr.registerContentObserver(uri, false, contentObserver);
		}
		
		List<ListItem> listModel = getListModel();
		// Cleared first so rows from the previous state don't pile up when the list is filled
		// again.
		listModel.clear();
		fillListView(listModel);
		refreshModel();
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (TextUtils.isEmpty(downloadUri)) {
			// 加载
			AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "加载");
			// The book id goes out as a request header named id, and this fragment receives the
			// reply through the dialog's callbacks.
			dialog.setHeader("id", String.valueOf(novel.getId()));
			dialog.request(BookApi.buildUrl("download.do"), this);
		} else {
			String author = novel.getAuthor();
			if (!TextUtils.isEmpty(author)) {
				listModel.add(new BookCommandItem(R.string.author, mActivity, author));
			}
			
			String remark = novel.getRemark();
			if (TextUtils.isEmpty(remark)) {
				remark = "尚未添加";
			}
			listModel.add(new BookCommandItem(R.string.introduction, mActivity, remark));
			
			if (downloadId == -1) {
				listModel.add(new BookCommandItem(R.string.download, mActivity));
				return;
			}
			// 状态为 HTTP 码：200 成功，400~599 失败，其余视为下载中
			if (status == DownloadTable.STATUS_SUCCESS) {
				File file = new File(URI.create(hint));
				// A finished download whose file is gone offers download again rather than read.
				if (file.exists()) {
					listModel.add(new BookCommandItem(R.string.read, mActivity));
				} else {
					listModel.add(new BookCommandItem(R.string.download, mActivity));
				}
			} else if (status >= 400 && status < 600) {
				listModel.add(new BookCommandItem(R.string.download, mActivity));
			} else {
				String prog;
				if (totalBytes > 0) {
					// Multiplies before dividing in long arithmetic: 512 of 2048 bytes gives 51200
					// / 2048 = 25%; a total of zero or less shows 0%.
					prog = (int)(currentBytes * 100 / totalBytes) + "%";
				} else {
					prog = "0%";
				}
				listModel.add(new BookCommandItem(R.string.download_ing, mActivity, prog));
			}
		}
	}

	@Override
	public String getPromptText() {
		return "小说：" + novel.getName() + "详细信息列表";
	}

	@Override
	public int handleResponse(String json) {
		// The reply is read as a DataResponse whose object is the download URI string.
		DataResponse<String> response = com.alibaba.fastjson.JSON.parseObject(json, new TypeReference<DataResponse<String>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
		downloadUri = response.getObject();
		// An empty URI is reported as -1; otherwise the server's code goes back to the dialog.
		if (TextUtils.isEmpty(downloadUri)) {
			return -1;
		} else {
			return response.getCode();
		}
	}

	@Override
	public boolean onFail() {
		// Without a download URI the page has nothing to list, so a failed load leaves it.
		mActivity.back();
		return false;
	}
	@Override
	public boolean onSuccess() {
		refreshDownloadState();
		refreshListView();
		return true;
	}
	
	@Override
	public boolean isBackConfirm() {
		// Detaches the observer on leaving so row changes no longer rebuild this list.
		if (contentObserver != null) {
			cr.unregisterContentObserver(contentObserver);
		}
		return super.isBackConfirm();
	}

	@Override
	public void onCmdItemClicked(CmdItem item) {
		switch (item.cmdStrId) {
		case R.string.download:
			// Any earlier download entry for this book is removed before a new one starts, and its
			// observer with it. refreshDownloadState then reads the first row that matches the URI
			// and registers an observer on the new row.
			if (downloadId != -1) {
				BookDownloadQueue queue = new BookDownloadQueue(cr, mActivity.getPackageName());
				queue.remove(new long[]{ downloadId });
				if (contentObserver != null) {
					cr.unregisterContentObserver(contentObserver);
					contentObserver = null;
				}
			}
			// The novel's name is used both as the title and, with .txt added, as the file name.
			BookStoreListActivity.addBookToDownloads(
					mActivity, 
					downloadUri, 
					novel.getName(), 
					novel.getName() + ".txt", 
					"示例书店"
					);
			refreshDownloadState();
			break;
		case R.string.introduction:
			// Opens the full remark in ContentDetailView unless the novel's own remark equals the
			// placeholder text.
			if (!TextUtils.equals("尚未添加", novel.getRemark())) {
				Intent intent = new Intent(mActivity, ContentDetailView.class);
				intent.putExtra("ContentDetail", novel.getRemark());
				mActivity.startActivity(intent);
			}
			break;
		case R.string.read:
			// hint holds a file URI; it is turned into an absolute path for the reader.
			File file = new File(URI.create(hint));
			BookContentRead.openBook(mActivity, file.getAbsolutePath());
			break;
		}
	}
}
