/*
 * A list entry holding a title, a description, request details and a list of LiveUrlData. The
 * ListItem hooks for label, description and speech are all served from title and desc. The first
 * two entries of datas are exposed as getDownloadUrl and getLyc.
 */
package com.elvator.book.entity;

import com.elvator.common.ListItem;

import java.util.List;

public class BaseItem extends ListItem {
	private String id;
	private String title;
	private String desc;
	private String requestUrl;
	private String flag;
	private String method;
	private List<LiveUrlData> datas;
	private Integer layer;

	public List<LiveUrlData> getDatas() {
		return datas;
	}

	@Override
	protected String getDescription() {
		return desc;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Returns the URL of the first entry, or null when datas is null or empty.
	 */
	public String getDownloadUrl() {
		if (datas != null && !datas.isEmpty()) {
			return datas.get(0).getUrl();
		}
		return null;
	}

	public String getFlag() {
		return flag;
	}

	public String getId() {
		return id;
	}

	@Override
	protected String getItem() {
		return title;
	}

	public Integer getLayer() {
		return layer;
	}

	/**
	 * Needs at least two entries, so with a single entry this returns null while getDownloadUrl
	 * still has a value.
	 */
	public String getLyc() {
		if (datas != null && datas.size() > 1) {
			return datas.get(1).getUrl();
		}
		return null;
	}

	public String getMethod() {
		return method;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * Joins the two with a comma: title "A" and desc "B" give "A,B". A null desc gives just "A";
	 * an empty desc gives "A,".
	 */
	@Override
	protected String getSpeakString() {
		if (desc == null) return title;
		return title + "," + desc;
	}

	public String getTitle() {
		return title;
	}

	public void setDatas(List<LiveUrlData> datas) {
		this.datas = datas;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLayer(Integer layer) {
		this.layer = layer;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
