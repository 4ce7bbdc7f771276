package com.elvator.common;

/**
 * 列表行的基类：标题、描述、朗读文本和图标。不带字段，也不实现 Serializable，
 * 因为子类会以 Java 序列化和 JSON 的形式保存。
 */
@SuppressWarnings("rawtypes")
public abstract class ListItem implements Comparable {
	public ListItem() {
	}

	/** 行标题. */
	protected String getItem() {
		return "";
	}

	/** 第二行描述，null 或 "" 表示没有. */
	protected String getDescription() {
		return null;
	}

	/** 获得焦点时朗读的文本，可含 [n0] 等朗读标记. */
	protected String getSpeakString() {
		return getItem();
	}

	/** 图标的资源 id，0 表示没有图标. */
	protected int getIconResourceId() {
		return 0;
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}

	// 供其他包的列表控件读取；不以 get/is 开头，JSON 序列化不会带上它们
	public final String itemText() {
		return getItem();
	}

	public final String descriptionText() {
		return getDescription();
	}

	public final String speakText() {
		return getSpeakString();
	}

	public final int iconResourceId() {
		return getIconResourceId();
	}
}
