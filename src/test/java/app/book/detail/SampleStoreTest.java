/*
 * Drives the bookstore activity under Robolectric against a local replacement server, using swipes
 * and taps on the list as a user would. Tests check the shown rows, spoken text, the download
 * table and the saved file. Helper methods walk down the category tree and each waits for the
 * expected rows before returning. waitFor pumps the main looper, so background loads and their
 * list updates finish during the wait.
 */
package app.book.detail;

import static com.elvator.Gestures.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvator.Gestures;
import com.elvator.book.BookContentRead;
import com.elvator.book.BookStoreListActivity;
import com.elvator.book.download.DownloadTable;
import com.elvator.common.ListItem;
import com.elvator.stubs.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** 示例书店 as the online bookstore's "示例书店" command opens it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SampleStoreTest {
	/**
	 * JUnit makes a new instance per test, so each start pairs with one stop.
	 */
	private final ReplacementServer server = new ReplacementServer();
	private BookStoreListActivity store;

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 seconds, each running queued main-thread work before
		// checking again.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checks once more so a timeout fails here rather than at a later assertion.
		assertTrue(done.getAsBoolean());
	}

	/** The rows the list shows. */
	private List<ListItem> rows() {
		// Throws NullPointerException if the current level is not a page.
		return store.getCurrentLevel().getCurrentPage().getListModel();
	}

	private List<String> items() {
		List<String> list = new ArrayList<>();
		for (ListItem item : rows()) {
			list.add(item.itemText());
		}
		return list;
	}

	private void waitForItems(String... expected) throws InterruptedException {
		// Order and count must match exactly; a list with one extra row never passes.
		waitFor(() -> items().equals(Arrays.asList(expected)));
	}

	/** Moves to row index of a freshly shown list (the first swipe reads row 0) and taps it. */
	private void open(int index) {
		// index + 1 swipes: the first lands on row 0 and each further one moves down a row, so
		// open(2) swipes three times.
		for (int i = 0; i <= index; i++) {
			Gestures.swipe(store.mListView, 0, 300);
		}
		Gestures.tap(store.mListView);
	}

	private void back() {
		Gestures.swipe(store.mListView, -500, 0);
	}

	/** The sample store's 武侠 › 古典武侠, up to its first page of novels. */
	private void openClassicWuxiaList() throws InterruptedException {
		openSampleStore();
		// Row 1 is 武侠, row 0 being 搜索.
		open(1);
		waitForItems("古典武侠", "新派武侠");
		open(0);
		// The fourth row loads more novels rather than opening a book.
		waitForItems("青锋剑", "雪夜行", "江湖旧梦", "加载更多");
	}

	/** The sample store's 武侠 › 古典武侠 › 青锋剑, up to its details with 下载. */
	private void openQingfengDetails() throws InterruptedException {
		openClassicWuxiaList();
		open(0);
		// Row 2 of the details is the download command.
		waitForItems("作者", "简介", "下载");
	}

	/** Starts the online bookstore and takes its "示例书店" command. */
	private void openSampleStore() throws InterruptedException {
		store = Robolectric.buildActivity(BookStoreListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BookStoreListActivity.class)).setup().get();
		// The list needs at least three rows before row 1 can be checked.
		waitFor(() -> items().size() > 2);
		assertEquals("示例书店", items().get(1));
		open(1);
		waitForItems("搜索", "武侠", "都市", "历史");
	}

	/** Takes the top level's 搜索 command, types the keyword (the input dialog: title, field, buttons) and confirms by swiping right. */
	private void search(String keyword) {
		open(0);
		// The dialog's content view holds the layout FullScreenDialog built; child 1 is the field
		// because a titled dialog puts the title first.
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		LinearLayout layout = (LinearLayout) content.getChildAt(0);
		((EditText) layout.getChildAt(1)).setText(keyword);
		// The text is set first so the validator sees it; the right swipe over the layout confirms
		// through FullScreenDialog's gestures.
		Gestures.swipe(layout, 500, 0);
	}

	@Test
	public void categoryTreeSubCategorySearchAndEmptyCategory() throws Exception {
		openSampleStore();
		// The store's top level speaks its prompt on entry.
		assertTrue(spoken().contains("小说分类界面"));
		open(1);
		waitForItems("古典武侠", "新派武侠");
		back();
		waitForItems("搜索", "武侠", "都市", "历史");
		// Row 3, 历史, is an empty category: the list stays at the top level and the empty notice is
		// spoken.
		open(3);
		waitFor(() -> spoken().contains("内容为空"));
		waitForItems("搜索", "武侠", "都市", "历史");
		search("剑");
		// The hits include 断剑山庄, which the 古典武侠 list only shows after 加载更多.
		waitForItems("青锋剑", "断剑山庄");
	}

	@Test
	public void novelListNextPageAndSearchWithoutHit() throws Exception {
		openClassicWuxiaList();
		assertEquals("青锋剑，作者：林远舟，下载量：32", rows().get(0).speakText());
		// Tapping 加载更多, row 3, adds the next novel, and the expected rows show the command is not
		// offered again.
		open(3);
		waitForItems("青锋剑", "雪夜行", "江湖旧梦", "断剑山庄");
		back();
		// Two backs: from the novels to the sub-categories, then to the top level.
		back();
		waitForItems("搜索", "武侠", "都市", "历史");
		search("龙");
		// A search without hits is spoken and leaves the top level in place.
		waitFor(() -> spoken().contains("搜索失败，找不到相关的小说"));
		waitForItems("搜索", "武侠", "都市", "历史");
	}

	@Test
	public void novelDetailsDownloadProgressAndRead() throws Exception {
		openQingfengDetails();
		assertEquals("林远舟", rows().get(0).descriptionText());
		assertEquals("少年拾得一柄旧剑，离开小镇去寻铸剑的老人。", rows().get(1).descriptionText());
		List<String> shown = new ArrayList<>();
		// Records the last row, the download command, at each adapter change, so progress texts
		// shown in between are kept.
		store.mListAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				ListItem last = rows().get(rows().size() - 1);
				shown.add(last.itemText() + " " + last.descriptionText());
			}
		});
		open(2);
		// Asserted right after the tap, before any waiting, so the notice comes from the tap
		// itself.
		assertTrue(spoken().contains("书籍已加入下载列表"));
		waitForItems("作者", "简介", "阅读");
		// The first change shows 0 percent; later progress values are not checked.
		assertEquals("正在下载 0%", shown.get(0));
		// The row is keyed by the source URL; hint holds the file URI of the saved copy.
		Cursor row = store.getContentResolver().query(DownloadTable.CONTENT_URI, new String[] {"title", "status", "hint"},
				"uri=?", new String[] {"http://market.example/site/files/101.txt"}, null);
		assertTrue(row.moveToFirst());
		assertEquals("青锋剑", row.getString(0));
		assertEquals(200, row.getInt(1));
		File file = new File(URI.create(row.getString(2)));
		row.close();
		// Books of this store are saved in a folder named after it.
		assertEquals("示例书店", file.getParentFile().getName());
		assertEquals(new String(Files.readAllBytes(new File("stubs/data/market.example/books/101.txt").toPath()), "UTF-8"),
				new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// The tap acts on the row last moved to, row 2, which now reads 阅读.
		Gestures.tap(store.mListView);
		Intent reader = shadowOf(store).getNextStartedActivity();
		assertEquals(BookContentRead.class.getName(), reader.getComponent().getClassName());
		assertEquals(file.getAbsolutePath(), reader.getStringExtra("BookPathName"));
		// Robolectric only records the started intent, so the reader is built from it here.
		Robolectric.buildActivity(BookContentRead.class, reader).setup();
		waitFor(() -> spoken().contains("书目阅读界面"));
		assertTrue(BookContentRead.getPageView().getContentDescription().toString().contains("阿远在炉灰里找到一柄生锈的剑"));
	}

	@Test
	public void downloadAgainAfterTheFileWasDeletedShowsItsProgress() throws Exception {
		// Downloads once, deletes the saved file, then checks that the details offer 下载 again and
		// a second download completes.
		openQingfengDetails();
		open(2);
		waitForItems("作者", "简介", "阅读");
		Cursor row = store.getContentResolver().query(DownloadTable.CONTENT_URI, new String[] {"hint"},
				"uri=?", new String[] {"http://market.example/site/files/101.txt"}, null);
		assertTrue(row.moveToFirst());
		// Only the file is deleted, so the table still holds a finished download whose file is
		// gone.
		assertTrue(new File(URI.create(row.getString(0))).delete());
		row.close();
		back();
		waitForItems("青锋剑", "雪夜行", "江湖旧梦", "加载更多");
		// Reopening the book rebuilds its details, which show 下载 again while the file is missing.
		open(0);
		waitForItems("作者", "简介", "下载");
		open(2);
		waitForItems("作者", "简介", "阅读");
	}
}
