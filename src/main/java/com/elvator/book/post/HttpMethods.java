/*
 * Builds the signed requests for the app's API endpoints. Each call collects its parameters in a
 * map, including the current time as "temp", and signs that map with getSecrectKey. The
 * asynchronous methods then send the same values as headers on a new BookAsyncPostDialog and pass
 * the reply to the caller's task. The synchronous querySourceDetail posts the values as a form,
 * and may follow up with a second request described inside the reply.
 */
package com.elvator.book.post;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import com.elvator.book.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.book.entity.PartItem;
import com.elvator.book.entity.SubItem;
import com.elvator.book.sign.SignatureCipher;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpMethods {
	/**
	 * Every endpoint URL below is this base with a path appended.
	 */
	public static final String BASE_URL = "http://service.example:8080/app/";
	static final String queryIndex_URL = BASE_URL + "api/index.do";
	static final String queryPartList_URL = BASE_URL + "api/queryPartList.do";
	static final String querySourceList_URL = BASE_URL + "api/querySourceList.do";
	static final String searchSomething_URL = BASE_URL + "api/searchSomething.do";
	static final String querySourceDetail_URL = BASE_URL + "api/querySourceDetail.do";
	
	public static final String RANK_LIST_URL = BASE_URL + "music/queryMusicByRank.do";
	
	public static final String MUSIC_KEYWORD_SEARCH_URL = BASE_URL + "music/queryMusicByKeyword.do";

	public static final String MUSIC_PLAY_URL = BASE_URL + "music/queryMusicPlayUrl.do";

	public static final String MAIN_CATEGORY_URL = BASE_URL + "music/queryMusicMainCategory.do";

	public static final String MAIN_CATEGORY_BY_ID_URL = BASE_URL + "music/queryMusicMainCategoryByPreId.do";

	/**
	 * <功能描述> 根据请求参数，得到密钥
	 */
	public static String getSecrectKey(Map<String, String> params) {
		// Keys whose value is Java null or the text "null" are dropped. The rest are sorted, and
		// each adds key=value& to the string, including after the last one. For example,
		// {temp=123, mid=7} becomes "mid=7&temp=123&" before encryption.
		List<String> keyList = new ArrayList<String>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value = param.getValue();
			if (param.getValue() != null && !"null".equals(value)) {
				keyList.add(param.getKey());
			}
		}
		// Sorting makes the string independent of HashMap iteration order, so the same parameters
		// always give the same input to encrypt.
		Collections.sort(keyList);
		StringBuilder sb = new StringBuilder();
		for (String key : keyList) {
			sb.append(key).append("=").append(params.get(key)).append("&");
		}
		String dataStr = sb.toString();
		return SignatureCipher.encrypt(dataStr);
	}

	public static void queryIndex(Activity context, final QueryResponseIAsyncPostTask<SubItem> task) {
		BookAsyncPostDialog dialog = new BookAsyncPostDialog(context, "", "加载中...");
		// The time is read once into a local, so the signed value and the temp header are
		// identical.
		long temp = System.currentTimeMillis();
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("temp", temp + "");
		dialog.setHeader("secret_key", getSecrectKey(parms));
		dialog.setHeader("temp", String.valueOf(temp));
		dialog.request(queryIndex_URL, task);
	}

	public static void queryPartList(Activity context, int mid, final QueryResponseIAsyncPostTask<PartItem> task) {
		BookAsyncPostDialog dialog = new BookAsyncPostDialog(context, "", "加载中...");
		long temp = System.currentTimeMillis();
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("temp", temp + "");
		parms.put("mid", String.valueOf(mid));
		dialog.setHeader("secret_key", getSecrectKey(parms));
		dialog.setHeader("temp", String.valueOf(temp));
		// mid goes into both the signature input and its own header.
		dialog.setHeader("mid", String.valueOf(mid));
		dialog.request(queryPartList_URL, task);
	}

	/**
	 * Synchronous: it blocks the calling thread for up to two network requests, so on Android it
	 * must not run on the main thread.
	 */
	public static List<LiveUrlData> querySourceDetail(BaseItem item) {
		long temp = System.currentTimeMillis();
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("temp", temp + "");
		parms.put("id", item.getId());
		// requestUrl is added only when present, and the header variant below follows the same
		// rule.
		if (item.getRequestUrl() != null) {
			parms.put("requestUrl", item.getRequestUrl());
		}
		parms.put("method", item.getMethod());
		// Here secret_key is put into the same form as the fields it was computed from. It is
		// added after the computation, so it is not part of its own input.
		parms.put("secret_key", getSecrectKey(parms));
		HttpRequest request = HttpRequest.post(querySourceDetail_URL);
		// Connect and read are each limited to 5000 ms.
		request.connectTimeout(5000);
		request.readTimeout(5000);
		request.form(parms);
		// Any status other than OK returns null without reading the body.
		if (request.ok()) {
			String body = request.body();
			try {
				// First attempt: the first item's url field is itself JSON describing a follow-up
				// request. If that request yields data, the data is returned as a one-element
				// list. Any exception here, such as an empty item list or a url that is not such
				// JSON, falls through to the plain parse below.
				LiveUrlData liveUrlData = JSON.parseObject(body, new TypeReference<QueryResponse<LiveUrlData>>() {}).getItems().get(0);
				RequestBean bean = JSON.parseObject(liveUrlData.getUrl(), RequestBean.class);
				LiveUrlData requestedData = bean.requestLiveUrlDatas();
				if (requestedData != null) {
					List<LiveUrlData> dataList = new ArrayList<LiveUrlData>();
					dataList.add(requestedData);
					return dataList;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Fallback reached when the follow-up returned null or threw: the body is parsed again
			// and the server's items are returned unchanged.
			QueryResponse<LiveUrlData> response = JSON.parseObject(body, new TypeReference<QueryResponse<LiveUrlData>>() {});
			return response.getItems();
		} else {
			return null;
		}
	}

	/**
	 * Asynchronous counterpart: the same parameters are signed, but they are sent as headers under
	 * a loading dialog, and the result reaches the task instead of being returned.
	 */
	public static void querySourceDetail(Activity context, BaseItem item, final QueryResponseIAsyncPostTask<LiveUrlData> task) {
		BookAsyncPostDialog dialog = new BookAsyncPostDialog(context, "", "加载中...");
		long temp = System.currentTimeMillis();
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("temp", temp + "");
		parms.put("id", item.getId());
		if (item.getRequestUrl() != null) {
			parms.put("requestUrl", item.getRequestUrl());
		}
		parms.put("method", item.getMethod());
		dialog.setHeader("secret_key", getSecrectKey(parms));
		dialog.setHeader("temp", String.valueOf(temp));
		dialog.setHeader("id", item.getId());
		if (item.getRequestUrl() != null) {
			dialog.setHeader("requestUrl", item.getRequestUrl());
		}
		dialog.setHeader("method", item.getMethod());
		dialog.request(querySourceDetail_URL, task);
	}

	/**
	 * layer is optional: when null it is left out of both the signature and the headers. page is
	 * always sent.
	 */
	public static void querySourceList(Activity context, final String id, final int page, final Integer layer, final String method, final QueryResponseIAsyncPostTask<BaseItem> task) {
		BookAsyncPostDialog dialog = new BookAsyncPostDialog(context, "", "加载中...");
		long temp = System.currentTimeMillis();
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("temp", temp + "");
		parms.put("id", id);
		parms.put("page", String.valueOf(page));
		if (layer != null) {
			parms.put("layer", String.valueOf(layer));
		}
		parms.put("method", method);
		dialog.setHeader("secret_key", getSecrectKey(parms));
		dialog.setHeader("temp", String.valueOf(temp));
		dialog.setHeader("id", id);
		dialog.setHeader("page", String.valueOf(page));
		if (layer != null) {
			dialog.setHeader("layer", String.valueOf(layer));
		}
		dialog.setHeader("method", method);
		dialog.request(querySourceList_URL, task);
	}
}
