/*
 * Shows a full-screen dialog that lists a ListPage's items and moves between pages with a simple
 * back stack. Each page supplies its title and fills the shared items list, which the list view's
 * adapter displays. navigateTo and refresh reload that list and notify the adapter. Item clicks
 * are passed to the current page, which can call navigateTo or refresh on the dialog. Back pops to
 * the previous page and speaks its title, and the dialog is dismissed once only the starting page
 * is left.
 */
package com.elvator.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.TipManager;
import com.elvator.common.gesture.GestureState;
import com.elvator.common.gesture.GestureManager;
import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.List;

public class ChapterListDialog extends Dialog implements AdapterView.OnItemClickListener {
    public ChapterListDialog(Context context, ListPage listPage) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        currentPage = listPage;
        // The starting page sits at the bottom of the back stack, and onBackPressed dismisses the
        // dialog rather than popping it.
        backStack.add(currentPage);
    }

    public static void show2(Activity activity, String quickNavigation, ListPage listPage) {
        // The quickNavigation text is queued for speech before the dialog is built and shown.
        TipManager.getInstance().speak(quickNavigation);
        new ChapterListDialog(activity, listPage).show();
    }

    /**
     * Stays null until onCreate reads it from the list view.
     */
    private BaseAdapter adapter;
    /**
     * This same list instance is handed to the list view in onCreate, so clearing and reloading it
     * in place is what changes the rows on screen.
     */
    private final List<ListItem> items = new ArrayList<ListItem>();

    /**
     * Reloads the current page's items without touching the back stack or speaking the title.
     */
    public void refresh() {
        items.clear();
        currentPage.loadItems(items);
        // A page with nothing to show is left at once, as if back had been pressed.
        if (items.isEmpty()) {
            this.onBackPressed();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void navigateTo(ListPage listPage) {
        currentPage = listPage;
        // A page already on the stack is not added again. Example: with stack [A, B], back pops B
        // and navigateTo(A) finds A present, leaving [A].
        if (!backStack.contains(currentPage)) {
            backStack.add(currentPage);
        }
        TipManager.getInstance().speak(currentPage.getTitle());
        items.clear();
        currentPage.loadItems(items);
        if (items.isEmpty()) {
            this.onBackPressed();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private ListPage currentPage;
    private final List<ListPage> backStack = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Only the starting page remains, so back closes the dialog instead of popping.
        if (backStack.size() <= 1) {
            TipManager.getInstance().speakNow("返回");
            dismiss();
        } else {
            // Pops the current page and reopens the one beneath it. If that page now loads no
            // items, navigateTo calls back again and keeps unwinding.
            backStack.remove(backStack.size() - 1);
            ListPage listPage1 = backStack.get(backStack.size() - 1);
            TipManager.getInstance().speak("返回，" + listPage1.getTitle());
            navigateTo(listPage1);
        }
    }

    /**
     * Subclasses supply the title and the items; the three hooks do nothing unless overridden.
     */
    public abstract static class ListPage {
        public abstract String getTitle();
        public abstract void loadItems(List<ListItem> items);

        public void onSpecialItemClick(ChapterListDialog chapterListDialog, CmdItem cmdItem) {
        }

        public void onBack() {
        }

        public void onItemClick(ChapterListDialog chapterListDialog, ListItem listItem) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        final Context context = getContext();
        CommonGestureListView listView = findViewById(R.id.list);
        //获取背景色
        int style = TipManager.getInstance().getInt("ListTouchFormSet", -1);
        // -1 means TipManager held no stored value, so the system setting is read next, defaulting
        // to the first theme. Any style other than the two known themes keeps the layout's own
        // background and divider.
        if (style == -1) {
            style = Settings.System.getInt(getContext().getContentResolver(), "ListTouchFormSet", ListTouchFormActivity.LISTTOUCHFORMTHEME_1);
        }
        if (style == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            listView.setBackgroundResource(R.color.common_list_bg);
            listView.setDivider(context.getResources().getDrawable(R.color.common_list_divider));
            listView.setDividerHeight(1);
        } else if (style == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            listView.setBackgroundResource(R.color.common_list_bg_2);
            listView.setDivider(context.getResources().getDrawable(R.color.common_list_divider_2));
            listView.setDividerHeight(1);
        }

        // Gesture 4 lets the current page react through onBack, while gesture 3 acts like the back
        // key.
        listView.setGestureHandler(4, new GestureManager.GestureHandler() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureState.GestureEvent action) {
                currentPage.onBack();
            }
        });
        listView.setGestureHandler(3, new GestureManager.GestureHandler() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureState.GestureEvent action) {
                ChapterListDialog.this.onBackPressed();
            }
        });
        // The first page's items are loaded before setItemsData so the view starts filled. The
        // adapter is read back afterwards so later reloads can notify it.
        currentPage.loadItems(items);
        listView.setExtendsTouchFormActivity(false);
        listView.setItemsData(items);
        adapter = (BaseAdapter) listView.getAdapter();
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same items list the view shows, because that list was passed to
        // setItemsData.
        final ListItem item = items.get(position);
        // CmdItem entries go to onSpecialItemClick, and all other items go to the page's onItemClick.
        if (item instanceof CmdItem) {
            final CmdItem cmdItem = (CmdItem) item;
            currentPage.onSpecialItemClick(this, cmdItem);
        } else {
            currentPage.onItemClick(this, item);
        }
    }
}
