/*
 * Lists saved network novels from RecordProvider, from either the bookmark table or the bookshelf
 * table depending on isRecords, and gives each entry an action menu. fillListView reads every row,
 * rebuilds the reader object from the stored JSON and class name, and wraps it in a list item.
 * Clicking an item opens a sub-fragment that offers read, delete and delete-all. Reading reloads
 * the row by id, so an entry deleted since the list was filled is detected. It then either resumes
 * the bookmark directly or opens the chapter list that matches the reader's concrete type. The
 * isRecords flag, set at construction, picks the URI, the labels and the sort order throughout.
 */
package com.elvator.book.records;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elvator.book.R;
import com.elvator.book.interfaces.BookReader;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.TipManager;
import com.elvator.crawlerbook.NovelChapterReader;
import com.elvator.dmbook.DmNovelRead;
import com.elvator.newcrawler.CrawlNovelReader;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.List;

public class NetNovelListFragment extends CommonListFragment {
	/**
	 * Fixed at construction; true selects RecordProvider.myRecordsUri, false selects myBooksUri,
	 * for both reading and deleting.
	 */
	private final boolean isRecords;

	public NetNovelListFragment(CommonListActivity activity, boolean isRecords) {
		super(activity);
		this.isRecords = isRecords;
	}

	//======= [[ 数据项处理部分

	private class NetNovelListItem extends ListItem {
		/**
		 * Row _id of this entry, used by loadNovel and by the single-row delete.
		 */
		private int id;
		/**
		 * Copy parsed during fillListView; it supplies the labels and the concrete class that
		 * loadNovel parses into.
		 */
		private NetNovelRead read;

		protected NetNovelListItem(int id, NetNovelRead read) {
			this.id = id;
			this.read = read;
		}

		@Override
		protected String getItem() {
			return this.read.getBookName();
		}

		@Override
		protected String getDescription() {
			return this.read.currentChapterName();
		}

		@Override
		protected String getSpeakString() {
			return getItem() + "," + getDescription();
		}

		/**
		 * Re-queries the row by its _id instead of reusing read, so the result reflects the stored
		 * JSON, and a row deleted since the list was filled yields null. The JSON is parsed into
		 * the same concrete class as the cached reader. The id is set again because only the
		 * bookitem column is fetched.
		 */
		public NetNovelRead loadNovel() {
			Cursor cursor = mActivity.getContentResolver().query(getContentUri(), new String[]{"bookitem"}, "_id=" + this.id, null, null);
			if (cursor.moveToNext()) {
				NetNovelRead ret = JSON.parseObject(cursor.getString(0), read.getClass());
				cursor.close();
				ret.setId(this.id);
				return ret;
			}
			cursor.close();
			return null;
		}
	}

	//======= ]] 数据项处理部分

	//======= [[ 功能处理部分

	private void openItemMenu(NetNovelListItem item) {
		// Pushes an anonymous command fragment; item is captured by it, so every command acts on
		// the row chosen in the list.
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public String getPromptText() {
				return getListName() + "操作界面";
			}

			@Override
			public void fillListView(List<ListItem> listItems) {
				listItems.add(new CmdItem(R.string.readcontent, mActivity.getString(R.string.readcontent)));
				listItems.add(new CmdItem(R.string.delete, mActivity.getString(R.string.delete) + (isRecords ? "该网络书签" : "该网络小说")));
				listItems.add(new CmdItem(R.string.deleteall, mActivity.getString(R.string.deleteall) + (isRecords ? "网络书签" : "网络小说")));
			}

			@Override
			public void onCmdItemClicked(CmdItem cmdItem) {
				switch (cmdItem.cmdStrId) {
				case R.string.readcontent: {
					BookReader novel = item.loadNovel();
					if (novel != null) {
						// Bookmarks resume reading at once through next; bookshelf entries instead
						// open a chapter list whose fragment class must match the reader's
						// concrete type.
						if (isRecords) {
							novel.next(mActivity, null);
						} else {
							CommonListFragment target;
							if (novel instanceof DmNovelRead) {
								target = new com.elvator.dmbook.ChapterListFragment(mActivity, (DmNovelRead)novel);
							} else if (novel instanceof NovelChapterReader) {
								target = new com.elvator.crawlerbook.ChapterListFragment(mActivity, (NovelChapterReader)novel);
							} else if (novel instanceof com.elvator.book.zssqbook.NovelChapterReader) {
								target = new com.elvator.book.zssqbook.ChapterListFragment(mActivity, (com.elvator.book.zssqbook.NovelChapterReader)novel);
							} else if (novel instanceof CrawlNovelReader) {
								target = new com.elvator.newcrawler.ChapterListFragment(mActivity, (CrawlNovelReader)novel);
							} else {
								// A reader type with no matching chapter list does nothing and
								// gives no spoken message.
								return;
							}
							mActivity.enter(target);
						}
					} else {
						Fusion.syncForceTTS("资源已经被删除，无法阅读！");
					}
					break;
				}
				case R.string.delete: {
					ConfirmDialog.open(mActivity, MessageFormat.format("您确定要删除该{0}吗？", isRecords ? "网络书签" : "网络小说"), new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								// Removes only this row, with its _id passed as a bound argument.
								mActivity.getContentResolver().delete(getContentUri(), BaseColumns._ID + "=?", new String[]{String.valueOf(item.id)});
								TipManager.getInstance().showTip("删除成功");
								// If rows remain, the user goes back to the list; deleting the
								// last one closes the whole activity.
								if (RecordProvider.hasEntries(mActivity, getContentUri())) {
									mActivity.back();
								} else {
									mActivity.finish();
								}
							}
						}
					});
					break;
				}
				case R.string.deleteall: {
					ConfirmDialog.open(mActivity, MessageFormat.format("您确定要删除所有{0}吗？", isRecords ? "网络书签" : "网络小说"), new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								// A null selection becomes an empty WHERE clause in the provider,
								// so every row of the current table is removed.
								mActivity.getContentResolver().delete(getContentUri(), null, null);
								TipManager.getInstance().showTip("删除成功");
								mActivity.finish();
							}
						}
					});
					break;
				}
				}
			}
		});
	}

	//======= ]] 功能处理部分

	private String getListName() {
		return (isRecords ? "网络书签" : "网络书架");
	}

	private Uri getContentUri() {
		return isRecords ? RecordProvider.myRecordsUri : RecordProvider.myBooksUri;
	}

	@Override
	public String getPromptText() {
		return getListName() + "主界面";
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof NetNovelListItem) {
			openItemMenu((NetNovelListItem)item);
		}
	}

	@Override
	public void fillListView(List<ListItem> listItems) {
		// Bookmarks are ordered newest first by descending _id; the bookshelf uses the table's
		// natural order.
		Cursor cursor = mActivity.getContentResolver().query(getContentUri(), null, null, null, isRecords ? BaseColumns._ID + " desc" : null);
		while (cursor.moveToNext()) {
			try {
				// With a null projection the columns follow the table definition, so in both
				// tables column 0 is _id, 1 is the bookitem JSON and 2 is bookitemclass.
				int id = cursor.getInt(0);
				// If the class name cannot be loaded or the JSON fails to parse, the row throws
				// and only that row is skipped.
				Object read = JSON.parseObject(cursor.getString(1), Class.forName(cursor.getString(2)));
				if (read instanceof NetNovelRead) {
					NetNovelRead netNovel = (NetNovelRead)read;
					// Setting the id lets RecordProvider.saveBook update this row directly instead
					// of searching for it by book name.
					netNovel.setId(id);
					listItems.add(new NetNovelListItem(id, netNovel));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
	}
}
