/*
 * Shows items fetched page by page through querySourceList for an item id, layer and method type.
 * Each page is appended to the items list, and a load-more command is added while the pagination
 * reports a next page. Every fetched item is stamped with this fragment's method type. A click on
 * an item with a layer opens a deeper SourceListFragment; otherwise an item without a download URL
 * is filled in through querySourceDetail.
 */
package com.elvator.book.dmlive;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import com.elvator.book.R;
import com.elvator.book.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.book.post.HttpMethods;
import com.elvator.book.post.Pagination;
import com.elvator.book.post.QueryResponse;
import com.elvator.book.post.QueryResponseIAsyncPostTask;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class SourceListFragment extends CommonListFragment {
	
	private final String title;
	/**
	 * Either an id in string form or, for a keyword search, a JSON array of key/value pairs.
	 */
	private final String itemId;
	private final Integer layer;
	private final String methodType;
	
	private boolean searchMode = false;
	/**
	 * Null until a page arrives; onFail uses this to tell a failed first load from a failed
	 * load-more.
	 */
	private Pagination pagination;
	/**
	 * 因为可能有翻页，所以这里使用独立的缓存
	 */
	private final List<BaseItem> items = new ArrayList<BaseItem>();

	public SourceListFragment(CommonListActivity activity, String title, String itemId, Integer layer, String methodType) {
		this(activity, title, itemId, layer, methodType, false);
	}
	
	public SourceListFragment(CommonListActivity activity, String title, String itemId, Integer layer, String methodType, boolean isSearchMode) {
		super(activity);
		this.title = title;
		this.itemId = itemId;
		this.layer = layer;
		this.methodType = methodType;
		this.searchMode = isSearchMode;
	}
	
	private void loadPage(int page) {
		HttpMethods.querySourceList(mActivity, itemId, page, layer, methodType, new QueryResponseIAsyncPostTask<BaseItem>() {

			@Override
			public void onJsonParse(String json) {
				response = JSON.parseObject(json,
							new TypeReference<QueryResponse<BaseItem>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
			}

			@Override
			public void onComplete() {
				List<BaseItem> items = response.getItems();
				for (BaseItem item : items) {
					item.setMethod(methodType);
				}
				// Pages accumulate: after two pages of 20 items the list holds 40.
				SourceListFragment.this.items.addAll(items);
				// 翻页信息
				pagination = response.getPage();
				
				// 未返回数据直接退出
				if (SourceListFragment.this.items.isEmpty()) {
					Fusion.syncForceTTS("没有相关内容!");
					mActivity.back();
					return;
				}
				
				// Rebuilding from scratch shows all pages and re-evaluates the load-more entry
				// from the new pagination.
				getListModel().clear();
				fillListView(getListModel());
				refreshModel();
			};

			@Override
			public boolean onFail() {
				if (pagination == null) {
					mActivity.back();
				}
				return super.onFail();
			}
		});
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.addAll(items);
		if (items.isEmpty()) {
			// Items are empty only before the first page lands, so this fill adds nothing. That
			// page's completion refills with items present, so the load is not started again.
			loadPage(1);
		}
		if (pagination != null && pagination.isHasNext()) {
			listModel.add(new CmdItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
		}
	}

	@Override
	public String getPromptText() {
		return searchMode ? "搜索结果列表界面" : title + "界面";
	}

	@Override
	public void onCmdItemClicked(CmdItem cmdItem) {
		//加载更多
		loadPage(pagination.getPage() + 1);
	}
	
	@Override
	public void onDataItemClicked(ListItem listItem) {
		Fusion.syncTTS("[p500]");
		BaseItem item = (BaseItem) listItem;
		if (item.getLayer() != null) {
			// Items with a layer open another level, passing the item's id and layer on with this
			// fragment's method type.
			mActivity.enter(new SourceListFragment(mActivity, item.getTitle(),
					item.getId(), item.getLayer(), methodType));
		} else {
			String downloadUrl = item.getDownloadUrl();
			Log.e("Util_", "=========downloadUrl:" + downloadUrl);
			Log.e("Util_", "=========json:" + JSON.toJSON(item));

			if (TextUtils.isEmpty(downloadUrl)) {
				HttpMethods.querySourceDetail(mActivity, item,
						new QueryResponseIAsyncPostTask<LiveUrlData>() {

							@Override
							public void onJsonParse(String json) {
								response = JSON.parseObject(json,
										new TypeReference<QueryResponse<LiveUrlData>>() {
										}, new com.alibaba.fastjson.parser.Feature[0]);
							}

							@Override
							public void onComplete() {
								item.setDatas(response.getItems());
								
								// The URL is read again after the fetched data is stored on the
								// item; if it is still empty, the failure is spoken.
								String downloadUrl = item.getDownloadUrl();
								Log.e("Util_", "====1=====downloadUrl:" + downloadUrl);

								if (TextUtils.isEmpty(downloadUrl)) {
									Fusion.syncTTS("获取链接失败");
								}
							};

						});
			}
		}
	}
}
