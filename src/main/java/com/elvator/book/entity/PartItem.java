/*
 * A list node that can hold child PartItems in partItemList and one SubItem, along with paging
 * fields (hasNext, partSize, preId) and a finalType tag. The title serves as both the displayed
 * label and the spoken text. compareTo orders nodes only by whether finalType is "search".
 */
package com.elvator.book.entity;

import com.elvator.common.ListItem;

import java.util.ArrayList;
import java.util.List;

public class PartItem extends ListItem {
	private String finalType;
	private int id;
	private boolean hasNext;
	/**
	 * Starts at 1 rather than 0 until setPartSize changes it.
	 */
	private int partSize = 1;
	private String live91CategoryHtml;
	private String methodType;

	public String getMethodType() {
		return methodType;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public String getLive91CategoryHtml() {
		return live91CategoryHtml;
	}

	public void setLive91CategoryHtml(String live91CategoryHtml) {
		this.live91CategoryHtml = live91CategoryHtml;
	}

	private int preId;
	private String title;
	/**
	 * Starts as an empty list, so getPartItemList returns null only after setPartItemList(null).
	 */
	private List<PartItem> partItemList = new ArrayList<PartItem>();

	private SubItem subItem;
	// 子项内容

	// "search" items sort before the others
	@Override
	public int compareTo(Object o) {
		// A search item weighs 1 and any other weighs 0, so search against non-search gives 0 - 1
		// = -1, placing it first. Two items of the same kind give 0, so a stable sort keeps their
		// order. A non-PartItem argument throws ClassCastException and null throws
		// NullPointerException.
		int selfWeight = "search".equals(this.getFinalType()) ? 1 : 0;
		int oWeight = "search".equals(((PartItem) o).getFinalType()) ? 1 : 0;
		return oWeight - selfWeight;
	}

	public String getFinalType() {
		return finalType;
	}

	public int getId() {
		return id;
	}

	@Override
	protected String getItem() {
		return title;
	}

	public List<PartItem> getPartItemList() {
		return partItemList;
	}

	public int getPartSize() {
		return partSize;
	}

	public int getPreId() {
		return preId;
	}

	@Override
	protected String getSpeakString() {
		return title;
	}

	public SubItem getSubItem() {
		return subItem;
	}

	public String getTitle() {
		return title;
	}

	public boolean isHasNext() {
		return hasNext;
	}

	public void setFinalType(String finalType) {
		this.finalType = finalType;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Stores the given list reference itself, so later changes to that list show through
	 * getPartItemList.
	 */
	public void setPartItemList(List<PartItem> partItemList) {
		this.partItemList = partItemList;
	}

	public void setPartSize(int partSize) {
		this.partSize = partSize;
	}

	public void setPreId(int preId) {
		this.preId = preId;
	}

	public void setSubItem(SubItem subItem) {
		this.subItem = subItem;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
