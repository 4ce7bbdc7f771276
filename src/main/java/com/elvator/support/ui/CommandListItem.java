/*
 * A CmdItem in this package; both constructors pass id, text and the optional description straight
 * to CmdItem.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdItem;

/** 页面中的命令行，点击交给 CommonListFragment.onCmdItemClicked. */
public class CommandListItem extends CmdItem {
	public CommandListItem(int cmdStrId, String cmdStr) {
		super(cmdStrId, cmdStr);
	}

	public CommandListItem(int cmdStrId, String cmdStr, String cmdDes) {
		super(cmdStrId, cmdStr, cmdDes);
	}
}
