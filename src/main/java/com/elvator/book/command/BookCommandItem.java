/*
 * Command item whose text is given directly or read from a string resource whose id doubles as the
 * key, with an optional description.
 */
package com.elvator.book.command;

import android.content.Context;

import com.elvator.common.CmdItem;
import com.elvator.support.Fusion;

/**
 * 命令Item
 */

public class BookCommandItem extends CmdItem {
  public BookCommandItem(int key, Context context) {
    super(key, null);
    this.cmdStr = context.getString(key);
  }

  public BookCommandItem(int key, Context context, String desc) {
    super(key, null, desc);
    this.cmdStr = context.getString(key);
  }

  public BookCommandItem(int key, String cmd) {
    super(key, cmd);
  }

  public BookCommandItem(int key, String cmd, String desc) {
    super(key, cmd, desc);
  }

  @Override protected String getDescription() {
    return cmdDes;
  }

  @Override protected String getItem() {
    return cmdStr;
  }

  /**
   * Empty when both parts are empty; otherwise "[n0]" plus whichever part exists, or both joined
   * by a comma, e.g. "[n0]open,shelf".
   */
  @Override protected String getSpeakString() {
    if (Fusion.isEmpty(cmdStr) && Fusion.isEmpty(cmdDes)) return "";
    return Fusion.isEmpty(cmdStr) ? "[n0]" + cmdDes : Fusion.isEmpty(cmdDes) ? "[n0]" + cmdStr
        : "[n0]" + cmdStr + "," + cmdDes;
  }
}
