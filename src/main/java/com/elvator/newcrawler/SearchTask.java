/*
 * Runs the whole-site search for SearchResultFragment. doInBackground first queries the book store
 * for names containing the keyword. It then crawls page 1 of each site's search category and
 * stores non-empty results in resultMap until cancelled. onSuccess turns what was found into
 * command items; onCanceled shows whatever had arrived, or steps back when nothing had.
 */
package com.elvator.newcrawler;

import com.alibaba.fastjson.JSON;

import app.book.detail.BookApi;

import com.elvator.book.R;
import com.elvator.dmbook.SqlConditions;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.newcrawler.bean.Cate;
import com.elvator.newcrawler.bean.CrawlNovel;
import com.elvator.newcrawler.bean.SourceSite;
import com.elvator.newdmbook.bean.Novel;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.github.kevinsawicki.http.HttpRequest;
import com.elvator.support.ui.CommandListItem;

import java.util.ArrayList;
import java.util.List;

class SearchTask implements IAsyncTask {
    final SearchResultFragment fragment;
    /**
     * Written in onCanceled and read by the crawl loop in doInBackground.
     */
    private volatile boolean cancelled;

    SearchTask(SearchResultFragment fragment) {
        this.fragment = fragment;
        this.cancelled = false;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dialog) {
        try {
            String url = BookApi.buildUrl("queryfilelist.do");
            // The keyword is wrapped in % signs, so a name matches when it contains the keyword
            // anywhere.
            String criteria = SqlConditions.likeCondition("name", "%" + fragment.keyword + "%");
            HttpRequest request = HttpRequest.post(url);
            request.form("criteria", criteria);
            // Only a 200 reply is parsed; otherwise, or on any exception, novels keeps its null.
            if (request.ok() && request.code() == 200) {
                QueryResponse<Novel> response = JSON.parseObject(request.body(), new NovelResponseType());
                fragment.novels = response.getItems();
            }
        } catch (Exception e) {
        }
        // Crawling goes on even if the store query failed. The flag is checked before each site,
        // so a cancel lets the site in progress finish, but its result is discarded at the put.
        for (int i = 0; i < fragment.siteList.sites.size() && !cancelled; ++i) {
            SourceSite site = fragment.siteList.sites.get(i);
            Cate cate = CrawlUtils.findSearchCate(site);
            if (cate != null) {
                try {
                    List<CrawlNovel> novels = CrawlUtils.parseNovels(site, cate, fragment.keyword, 1);
                    // Nothing is added once the search is cancelled, so the UI thread reads the map alone.
                    synchronized (fragment.resultMap) {
                        if (novels != null && !novels.isEmpty() && !cancelled) {
                            fragment.resultMap.put(site, novels);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return 200;
    }

    @Override
    public void onCanceled() {
        // Flipping the flag under the map's lock means any put in progress finishes first, and any
        // later one sees the flag and is skipped.
        synchronized (fragment.resultMap) {
            cancelled = true;
        }
        // With no result yet the search screen is left; otherwise the partial results are shown as
        // if the search had finished.
        if (fragment.resultMap.isEmpty()) {
            Fusion.syncForceTTS("取消");
            fragment.mActivity.back();
        } else {
            onSuccess();
            Fusion.syncForceTTS(fragment.getPromptText());
        }
    }

    @Override
    public boolean onFail(int code) {
        return false;
    }

    @Override
    public boolean onSuccess() {
        fragment.searchItems = new ArrayList<>();
        if (fragment.novels != null && !fragment.novels.isEmpty()) {
            CommandListItem storeItem = new CommandListItem(R.string.dmbookstore, fragment.mActivity.getString(R.string.dmbookstore), fragment.novels.size() + "个");
            fragment.searchItems.add(storeItem);
        }
        for (int i = 0; i < fragment.siteList.sites.size(); ++i) {
            SourceSite site = fragment.siteList.sites.get(i);
            List<CrawlNovel> siteNovels = fragment.resultMap.get(site);
            if (siteNovels != null && !siteNovels.isEmpty()) {
                // The item id is the site's index i, which SearchResultFragment uses to find the
                // site again.
                fragment.searchItems.add(new CommandListItem(i, site.getSource().getName(), siteNovels.size() + "个"));
            }
        }
        if (fragment.searchItems.isEmpty()) {
            Fusion.syncTTS("搜索失败，找不到相关小说");
            fragment.mActivity.back();
        } else {
            Fusion.syncTTS("搜索成功，搜索结果列表界面");
            fragment.refreshListView();
        }
        return true;
    }
}
