/*
 * Wraps one command row, made of an id, a name and an optional description, which ListItem shows
 * as the title and second line and speaks on focus.
 */
package com.elvator.common;

/**
 * 命令行：cmdStrId 为命令 id（多为字符串资源 id），cmdStr 为名称，cmdDes 为描述或当前值，
 * detailedIntro 为获得焦点时接着朗读的详细说明。
 */
public class CmdItem extends ListItem {
	public int cmdStrId;
	public String cmdStr;
	public String cmdDes;
	public String detailedIntro;

	public CmdItem() {
	}

	public CmdItem(int cmdStrId, String cmdStr) {
		this(cmdStrId, cmdStr, null);
	}

	public CmdItem(int cmdStrId, String cmdStr, String cmdDes) {
		this.cmdStrId = cmdStrId;
		this.cmdStr = cmdStr;
		this.cmdDes = cmdDes;
	}

	@Override
	protected String getItem() {
		return cmdStr;
	}

	@Override
	protected String getDescription() {
		return cmdDes;
	}

	@Override
	protected String getSpeakString() {
		// A null or empty description speaks only the name. Otherwise the name and description are
		// joined by a comma, for example "Speed,50".
		if (cmdDes == null || cmdDes.length() == 0) {
			return cmdStr;
		}
		return cmdStr + "," + cmdDes;
	}
}
