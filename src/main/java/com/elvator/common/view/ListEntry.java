package com.elvator.common.view;

/** 列表适配器中的一项. */
public interface ListEntry {
}
