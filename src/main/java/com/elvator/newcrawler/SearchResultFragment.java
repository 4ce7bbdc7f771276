/*
 * Lists the outcome of a keyword search across the book store and every crawled site. The first
 * fillListView starts a SearchTask in the swipe-left dialog. The task fills novels, resultMap and
 * searchItems and then refreshes, after which the same call lists searchItems. Each item opens the
 * results already fetched, so nothing is searched again.
 */
package com.elvator.newcrawler;

import com.elvator.book.R;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.newcrawler.bean.Cate;
import com.elvator.newcrawler.bean.CrawlNovel;
import com.elvator.newcrawler.bean.SourceSite;
import com.elvator.newdmbook.bean.Novel;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SearchResultFragment extends CommonListFragment {
    final SourceSiteListFragment siteList;
    final String keyword;
    /**
     * Book-store records, a different Novel type from the crawler's rule bean.
     */
    List<Novel> novels;
    List<CommandListItem> searchItems;
    final Map<SourceSite, List<CrawlNovel>> resultMap = new HashMap<>();

    SearchResultFragment(SourceSiteListFragment siteList, CommonListActivity mActivity, String keyword) {
        super(mActivity);
        this.siteList = siteList;
        this.keyword = keyword;
    }

    @Override
    public void fillListView(List<ListItem> columns) {
        if (searchItems == null) {
            SwipeBackDialog.open(mActivity, null, "搜索，请稍后，全站搜索可能会耗时较长，您也可以左滑终止搜索！", new SearchTask(this));
        } else {
            columns.addAll(searchItems);
        }
    }

    @Override
    public String getPromptText() {
        return "搜索结果界面";
    }

    @Override
    public void onCmdItemClicked(CmdItem cmdItem) {
        // Every other command id is the site's index in siteList.sites, as SearchTask assigns it,
        // so the crawled first page is handed straight to NovelListFragment.
        if (cmdItem.cmdStrId != R.string.dmbookstore) {
            SourceSite site = siteList.sites.get(cmdItem.cmdStrId);
            List<CrawlNovel> novels = resultMap.get(site);
            Cate cate = CrawlUtils.findSearchCate(site);
            mActivity.enter(new NovelListFragment(mActivity, site, cate, keyword, novels));
        } else {
            mActivity.enter(new app.book.detail.NovelListFragment(mActivity, novels));
        }
    }
}
