/*
 * Lists the parts of one source, either from a list handed in for nested parts or fetched by
 * source id through queryPartList. A fetched list drops its first "KuGouMusicLycSearch" entry and
 * is sorted in place by PartItem's own ordering. It then stays in partItems, so later fills reuse
 * it without asking the server again. A click descends into another part list, opens a keyword
 * input for search parts, or opens a SourceListFragment for the chosen part.
 */
package com.elvator.book.dmlive;

import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import com.elvator.book.entity.PartItem;
import com.elvator.book.post.HttpMethods;
import com.elvator.book.post.QueryResponse;
import com.elvator.book.post.QueryResponseIAsyncPostTask;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PartListFragment extends CommonListFragment {
	/**
	 * Used only when partItems is null; the list constructor leaves it at 0.
	 */
	private int sourceId;
	private final String title;
	private List<PartItem> partItems = null;

	public PartListFragment(CommonListActivity activity, int sourceId, String title) {
		super(activity);
		this.sourceId = sourceId;
		this.title = title;
	}
	
	public PartListFragment(CommonListActivity activity, List<PartItem> partItems, String title) {
		super(activity);
		this.partItems = partItems;
		this.title = title;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (partItems != null) {
			listModel.addAll(partItems);
			return;
		}
		HttpMethods.queryPartList(mActivity, sourceId, new QueryResponseIAsyncPostTask<PartItem>() {

			@Override
			public void onJsonParse(String json) {
				response = JSON.parseObject(json,
						new TypeReference<QueryResponse<PartItem>>() {
						}, new com.alibaba.fastjson.parser.Feature[0]);
			}

			@Override
			public void onComplete() {
				// A server that has no parts may leave the list out; it counts as empty, so the
				// refresh below shows it instead of asking again.
				partItems = response.getItems() != null ? response.getItems() : new ArrayList<PartItem>();
				// 去除该方法类型的item
				for (PartItem item : partItems) {
					if (TextUtils.equals(item.getMethodType(), "KuGouMusicLycSearch")) {
						// Only the first matching item is removed. Breaking right after remove
						// ends the for-each before its iterator sees the changed list.
						partItems.remove(item);
						break;
					}
				}
				
				Collections.sort(partItems);
				
				refreshListView();
			};

			@Override
			public boolean onFail() {
				mActivity.back();
				return super.onFail();
			}
		});
	}

	@Override
	public String getPromptText() {
		return title + "界面";
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		Fusion.syncTTS("[p500]");

		PartItem dataItem = (PartItem) item;
		if (dataItem.isHasNext()) {
			List<PartItem> subItems = dataItem.getPartItemList();
			// Embedded sub-parts are shown directly; with none, the part list is fetched by the
			// sub item's id instead.
			if (subItems != null && subItems.size() > 0) {
				mActivity.enter(new PartListFragment(mActivity, subItems, dataItem.getTitle()));
			} else {
				mActivity.enter(new PartListFragment(mActivity, dataItem.getSubItem().getId(),
						dataItem.getTitle()));
			}
		} else if ("search".equals(dataItem.getFinalType())) {
			// 搜索类型时弹出搜索框
			InputDialog.openInput(mActivity, "请输入搜索关键字", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
				@Override
				public void onInput(String input) {
					// For input "jazz" the item id becomes [{"key":"keyword","value":"jazz"}],
					// sent with layer 1 and the input itself as the title.
					JSONObject obj = new JSONObject();
					obj.put("key", "keyword");
					obj.put("value", input);
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(obj);
					mActivity.enter(new SourceListFragment(mActivity, input, jsonArray.toJSONString(), 1, dataItem.getMethodType()));
				}
			});
		} else {
			// A plain leaf passes its numeric id as a string and a null layer.
			mActivity.enter(new SourceListFragment(mActivity, dataItem.getTitle(),
					String.valueOf(dataItem.getId()), null, dataItem.getMethodType()));
		}
	}
}
