/*
 * Top-level screen for choosing where to read from. The first fillListView posts a request for the
 * site list. handleResponse parses the reply into response, and onSuccess keeps its items in sites
 * and refreshes. The next fill lists the whole-site search and book-store commands, followed by
 * the sites. A site opens a list of its categories, where a search category first asks for a
 * keyword; whole-site search opens SearchResultFragment with this fragment, whose sites it reads.
 */
package com.elvator.newcrawler;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import app.book.detail.CategoryListFragment;

import com.elvator.book.R;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.newcrawler.bean.Cate;
import com.elvator.newcrawler.bean.SourceSite;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SourceSiteListFragment extends CommonListFragment implements AsyncPostDialog.IAsyncPostTask {
    private QueryResponse<SourceSite> response;

    /**
     * Package-visible for SearchResultFragment and SearchTask, which index into it; its order
     * gives the ids of the search result items.
     */
    List<SourceSite> sites;
    /**
     * Created with the constructing thread's looper, so delayed runnables run on that thread.
     */
    private Handler handler = new Handler();

    public SourceSiteListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    @Override
    public void fillListView(List<ListItem> columns) {
        if (sites == null) {
            new AsyncPostDialog(mActivity, null, "加载小说站点列表")
                    .request("http://life.example:8080/live/bookstore/querySourceSites.do", this);
        } else {
            columns.add(new CommandListItem(R.string.total_station_search, mActivity.getString(R.string.total_station_search)));
            columns.add(new CommandListItem(R.string.dmbookstore, mActivity.getString(R.string.dmbookstore)));
            columns.addAll(sites);
        }
    }

    @Override
    public String getPromptText() {
        return "网络书城选择界面";
    }

    @Override
    public int handleResponse(String response) {
        this.response = JSON.parseObject(response, new TypeReference<QueryResponse<SourceSite>>() {
        });
        // The returned code is the one inside the reply body, not the HTTP status.
        return this.response.getCode();
    }

    @Override
    public void onCmdItemClicked(CmdItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case R.string.total_station_search:
                InputDialog.openInput(this, mActivity.getString(R.string.input_search_word), null, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(final String keyword) {
                        // The search screen is entered 50 ms after the input callback instead of
                        // inside it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                searchAllSites(keyword);
                            }
                        }, 50);
                    }
                });
                break;
            case R.string.dmbookstore:
                mActivity.enter(new CategoryListFragment(mActivity));
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        SourceSite site = (SourceSite) listItem;
        showCates(site);
    }

    @Override
    public boolean onFail() {
        try {
            // When a reply was parsed, its result text is spoken and true is returned; when none
            // was, false is returned. Either way the finally block leaves this screen.
            if (response != null) {
                Fusion.syncTTS(response.getResult());
            } else {
                return false;
            }
            return true;
        } finally {
            mActivity.back();
        }
    }

    @Override
    public boolean onSuccess() {
        Fusion.syncTTS("加载成功");
        // Setting sites before the refresh makes fillListView take the listing branch instead of
        // requesting again.
        sites = response.getItems();
        refreshListView();
        return true;
    }

    private void showCates(final SourceSite site) {
        final List<Cate> cates = site.getCates();
        // The category screen is an anonymous fragment holding the site and its category list.
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<ListItem> columns) {
                columns.addAll(cates);
            }

            @Override
            public String getPromptText() {
                return "分类列表界面";
            }

            @Override
            public void onDataItemClicked(ListItem listItem) {
                final Cate cate = (Cate) listItem;
                // Search categories ask for a keyword first and enter after the same 50 ms delay;
                // the others open at once with no keyword.
                if (cate.isSearch()) {
                    InputDialog.openInput(mActivity, "请输入搜索关键字", null, null, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {

                        @Override
                        public void onInput(final String keyword) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.enter(new NovelListFragment(mActivity, site, cate, keyword));
                                }
                            }, 50);
                        }
                    });
                } else {
                    mActivity.enter(new NovelListFragment(mActivity, site, cate));
                }

            }
        });
    }

    private void searchAllSites(String keyword) {
        mActivity.enter(new SearchResultFragment(this, mActivity, keyword));
    }
}
