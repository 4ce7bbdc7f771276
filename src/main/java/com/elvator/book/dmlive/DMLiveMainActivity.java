/*
 * Opens one of two lists. When the launch intent carries a "station" extra, its JSON is read as a
 * SubItem and that station's PartListFragment is entered at once. Otherwise an inline list
 * fragment fetches the index, keeps only entries whose source type is "FM", and caches them.
 * Choosing a station from that list enters its PartListFragment by id and title.
 */
package com.elvator.book.dmlive;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import com.elvator.book.entity.SubItem;
import com.elvator.book.post.HttpMethods;
import com.elvator.book.post.QueryResponse;
import com.elvator.book.post.QueryResponseIAsyncPostTask;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class DMLiveMainActivity extends CommonListActivity {

	private void showStationList() {
		enter(new CommonListFragment(this) {
        	
        	// Null until the index query completes; it tells fillListView whether to fetch or to
        	// fill from the cache.
        	private List<SubItem> cachedItems = null;
        	
    		@Override
    		public String getPromptText() {
    			return "网络电台界面";
    		}

    		@Override
    		public void fillListView(List<ListItem> listModel) {
    			// The first fill starts the query and adds nothing. onComplete then sets the cache
    			// and refreshes, and later fills take the else branch.
    			if (cachedItems == null) {
    				HttpMethods.queryIndex(mActivity, new QueryResponseIAsyncPostTask<SubItem>() {

    					@Override
    					public void onJsonParse(String json) {
    						response = JSON.parseObject(json,
    								new TypeReference<QueryResponse<SubItem>>() {
    								}, new com.alibaba.fastjson.parser.Feature[0]);
    					}

    					@Override
    					public void onComplete() {
    						List<SubItem> items = response.getItems();

    						cachedItems = new ArrayList<SubItem>();
    						for (SubItem item : items) {
    							// TextUtils.equals treats a null source type as not matching, so
    							// such items are dropped.
    							if (TextUtils.equals(item.getSourceType(), "FM")) {
    								cachedItems.add(item);
    							}
    						}
    						
    						refreshListView();
    					};

    					@Override
    					public boolean onFail() {
    						// A failed index query leaves this screen instead of showing an empty
    						// list.
    						mActivity.back();
    						return false;
    					}
    				});
    			} else {
    				listModel.addAll(cachedItems);
    			}
    		};

    		@Override
    		public void onDataItemClicked(ListItem item) {
                SubItem dataItem = (SubItem) item;
                DMLiveMainActivity.this.enter(new PartListFragment(mActivity, dataItem.getId(), dataItem.getTitle()));
    		}
        });
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        if (getIntent().hasExtra("station")) {
        	SubItem item = JSON.parseObject(getIntent().getStringExtra("station"), SubItem.class);
        	PartListFragment fg = new PartListFragment(this, item.getId(), item.getTitle());
        	// The part list's prompt text goes to Fusion.syncForceTTS before the fragment is
        	// entered.
        	Fusion.syncForceTTS(fg.getPromptText());
        	this.enter(fg);
        } else {
        	showStationList();
        }
    }
}
