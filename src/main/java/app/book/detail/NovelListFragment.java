/*
 * Lists novels for a category, for a search keyword, or from a list handed in, loading them page
 * by page from the server. While no list is held, fillListView calls loadPage, which sends the
 * page number plus a category id or a LIKE criteria as headers. handleResponse parses the reply,
 * and onSuccess appends the items, rebuilds the list model and records the page. A load-more
 * command item appears while the last reply reports another page, and clicking it repeats loadPage
 * for the next page. Clicking a novel opens its detail fragment.
 */
package app.book.detail;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import com.elvator.book.R;
import com.elvator.book.command.BookCommandItem;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.dmbook.SqlConditions;
import com.elvator.dmbook.bean.Pagination;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.newdmbook.bean.Cate;
import com.elvator.newdmbook.bean.Novel;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class NovelListFragment extends CommonListFragment implements AsyncPostDialog.IAsyncPostTask {
    private QueryResponse<Novel> response;
    /**
     * page is the page being requested; lastPage is the last one loaded successfully, so a failed
     * request leaves lastPage unchanged and the next attempt asks for the same page.
     */
    private int page;
    private int lastPage = 0;
    private Cate category;
    private String keyword;
    /**
     * Null until the first page arrives, unless a list is passed in; null also tells fillListView
     * to request data instead of listing it.
     */
    private List<Novel> novels;
    
    public NovelListFragment(CommonListActivity activity, Cate category) {
        super(activity);
        this.category = category;
    }
    
    public NovelListFragment(CommonListActivity activity, String keyword) {
        super(activity);
        this.keyword = keyword;
    }
    
    public NovelListFragment(CommonListActivity activity, List<Novel> novels) {
        super(activity);
        this.novels = novels;
    }
    
    private void loadPage() {
        // Example: after pages 1 and 2 succeed lastPage is 2, so load more requests page 3.
        page = lastPage + 1;
        AsyncPostDialog postDialog = new AsyncPostDialog(mActivity, null, "加载小说");
        if (!TextUtils.isEmpty(keyword)) {
            // The keyword is wrapped in % wildcards so names containing it anywhere match; keyword
            // ab gives %ab%.
            String criteria = SqlConditions.likeCondition("name", "%" + keyword + "%");
            Log.e("Util_", "criteria:" + criteria);
            postDialog.setHeader("criteria", criteria);
        }
        if (category != null) {
            postDialog.setHeader("oid", String.valueOf(category.getId()));
        }
        postDialog.setHeader("page", String.valueOf(page));
        Log.e("Util_", "url:" + BookApi.buildUrl("queryfilelist.do"));
        postDialog.request(BookApi.buildUrl("queryfilelist.do"), this);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (novels == null) {
            loadPage();
        } else {
            listModel.addAll(novels);
            // A list passed to the constructor has no response, so it never shows the load-more
            // item.
            if (response != null) {
                Pagination pagination = response.getPage();
                if (pagination != null && pagination.isHasNext()) {
                    listModel.add(new BookCommandItem(R.string.loadmore, mActivity));
                }
            }
        }
    }
    
    @Override
    public String getPromptText() {
        return "小说列表界面";
    }

    @Override
    public int handleResponse(String result) {
        response = JSON.parseObject(result, new TypeReference<QueryResponse<Novel>>(){}, new Feature[0]);
        int code = response.getCode();
        List<Novel> items = response.getItems();
        // An empty page is reported as 9004 in place of the server code, even when the server sent
        // 200.
        if (Fusion.isEmpty(items)) {
            return 9004;
        }
        return code;
    }

    @Override
    public void onCmdItemClicked(CmdItem cmd) {
        if (cmd.cmdStrId == R.string.loadmore) {
            loadPage();
        }
    }
    
    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof Novel) {
            Novel novel = (Novel) item;
            mActivity.enter(new BookDetailFragment(mActivity, novel));
        }
    }

    @Override
    public boolean onFail() {
        try {
            if (response == null) {
                return false;
            }
            // A 200 code alongside a failure can come from the empty-page substitution in
            // handleResponse, so a fixed not-found message is spoken instead of the server's
            // result text.
            String msg = response.getCode() == 200 ? "搜索失败，找不到相关的小说" : response.getResult();
            Fusion.syncForceTTS(msg);
        } finally {
            // Backs out only when nothing has been loaded yet, so a failed load-more keeps the
            // listed novels on screen; this also runs after the null-response early return.
            if (novels == null) {
                mActivity.back();
            }
        }
        return true;
    }

    @Override
    public boolean onSuccess() {
        Fusion.syncTTS("加载成功");
        if (novels == null) {
            // The first page's list becomes the held list, so later pages are appended into it.
            novels = response.getItems();
        } else {
            novels.addAll(response.getItems());
        }
        getListModel().clear();
        // With novels now set, fillListView lists them and adds load more instead of requesting
        // again.
        fillListView(getListModel());
        refreshModel();
        // Recorded only after success so the next loadPage follows the last page actually shown.
        lastPage = page;
        return true;
    }
}
