/*
 * Shows a list of book categories fetched from the server, either the top level or the children of
 * one category, and lets the user drill down or search. The first fillListView call finds no
 * response and starts an AsyncPostDialog request. handleResponse then parses the JSON into the
 * response field, onSuccess or onFail react to it, and a later fill pass lists the parsed
 * categories. Choosing a category opens either a novel list or another instance of this fragment,
 * so deeper levels form a stack of fragments entered through the activity.
 */
package app.book.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import com.elvator.book.R;
import com.elvator.book.command.BookCommandItem;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.newdmbook.bean.Cate;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class CategoryListFragment extends CommonListFragment implements AsyncPostDialog.IAsyncPostTask {
    /**
     * Null until handleResponse parses a reply; fillListView uses null to decide between
     * requesting and listing, and onSuccess assumes it is set.
     */
    private QueryResponse<Cate> response;
    /**
     * Null for the top level; otherwise the parent whose id is sent as the oid header.
     */
    private Cate category = null;
    
    public CategoryListFragment(CommonListActivity activity) {
        super(activity);
    }
    
    public CategoryListFragment(CommonListActivity activity, Cate category) {
        super(activity);
        this.category = category;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (response == null) {
            AsyncPostDialog postDialog = new AsyncPostDialog(mActivity, null, "加载分类列表");
            if (category != null) {
                postDialog.setHeader("oid", String.valueOf(category.getId()));
            }
            postDialog.request(BookApi.buildUrl("querycategorylist.do"), this);
        } else {
            // Only the top level gets the search command, placed ahead of the categories.
            if (category == null) {
                listModel.add(new BookCommandItem(R.string.search, mActivity));
            }
            listModel.addAll(response.getItems());
        }
    }
    
    @Override
    public String getPromptText() {
        return "小说分类界面";
    }

    @Override
    public int handleResponse(String result) {
        // The anonymous TypeReference subclass keeps the generic type QueryResponse<Cate> so
        // fastjson builds Cate items for the list.
        response = JSON.parseObject(result, new TypeReference<QueryResponse<Cate>>(){}, new Feature[0]);
        return response.getCode();
    }

    @Override
    public void onCmdItemClicked(CmdItem cmd) {
        if (cmd.cmdStrId == R.string.search) {
            InputDialog.openInput(CategoryListFragment.this, mActivity.getString(R.string.input_search_word), null, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                @Override
                public void onInput(String value) {
                    mActivity.enter(new NovelListFragment(mActivity, value));
                }
            });
        }
    }
    
    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof Cate) {
            Cate category = (Cate) item;
            CommonListFragment fragment;
            // Type 1 marks a category whose novels are listed directly; any other value is treated
            // as having subcategories, so for example type 0 opens another CategoryListFragment
            // with the clicked category as parent.
            if (category.getCategoryType() == 1) {
                fragment = new NovelListFragment(mActivity, category);
            } else {
                fragment = new CategoryListFragment(mActivity, category);
            }
            mActivity.enter(fragment);
        }
    }

    @Override
    public boolean onFail() {
        boolean isDone = false;
        try {
            // The early return still runs the finally block, so the fragment backs out even when
            // no reply was parsed, and false is returned.
            if (response == null) {
                return isDone;
            }
            Fusion.syncTTS(response.getResult());
            isDone = true;
        } finally {
            mActivity.back();
        }
        return isDone;
    }

    @Override
    public boolean onSuccess() {
        List<Cate> categories = response.getItems();
        // A null or empty list leaves nothing to browse, so the user is told and returned to the
        // previous screen; true is returned either way.
        if (categories == null || categories.isEmpty()) {
            Fusion.syncTTS("内容为空");
            mActivity.back();
        } else {
            Fusion.syncTTS("加载成功");
            refreshListView();
        }
        return true;
    }
}
