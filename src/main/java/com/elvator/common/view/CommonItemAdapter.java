/*
 * Binds a list of ListItemModel entries to rows built from five layouts, choosing one per entry
 * from what it carries: 0 title only, 1 icon, 2 description, 3 icon plus description, 4 two
 * descriptions. getItemViewType computes that number, and getView reuses a recycled row only when
 * its holder records the same number, otherwise inflating itemLayouts at that index. getView then
 * fills widgets by counting the number down: 4 fills the second description and drops to 3, 2 or
 * more fills the description, and 1 or more fills the icon.
 */
package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.CommonDrawableIds;
import com.elvator.common.CommonLayoutIds;
import com.elvator.common.view.ListItemModel.FontStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * itemLayouts is indexed by the view type from getItemViewType, so its order must stay base, icon,
 * description, icon plus description, two descriptions, matching the 5 returned by
 * getViewTypeCount.
 */
public class CommonItemAdapter extends BaseListAdapter {
	/**
     * 记录所有布局的id。
     */
	protected static final int[] itemLayouts = { CommonLayoutIds.normal_list_item_base,
			CommonLayoutIds.normal_list_item_icon, CommonLayoutIds.normal_list_item_description,
			CommonLayoutIds.normal_list_item_icon_description,
			CommonLayoutIds.common_list_item_icon_description2 };

	/**
     * 列表项。
     */
	protected List<? extends ListItemModel> items = null;
	protected LayoutInflater inflater = null;
	/**
	 * Used for resources and for each item's background, font, icon and size lookups during
	 * binding.
	 */
	private Context context = null;

	/**
     * 构造CommonItemAdapter。
     * 
     * @param context
     *            上下文
     * @param items
     *            列表项
     */
	public CommonItemAdapter(Context context,
			List<? extends ListItemModel> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Builds one entry per string resource id through createItems, each taking the id and its
	 * resolved string as its first two constructor arguments.
	 */
	public CommonItemAdapter(Context context, int[] itemIds) {
		this(context, createItems(context, itemIds));
	}

	/**
     * 应用字体效果。
     * 
     * @param view
     *            控件
     * @param fontStyle
     *            字体效果
     * @return 旧字体
     */
	private FontStyle swapFont(TextView view, FontStyle fontStyle) {
		// Records the view's current size and default color before applying the new style; when
		// either argument is null it changes nothing and returns null. The size is applied in raw
		// pixels, the same unit getTextSize reports, so fontStyle.size must already be in pixels.
		FontStyle oldFont = null;
		if (view != null && fontStyle != null) {
			float textSize = view.getTextSize();
			int textColor = view.getTextColors().getDefaultColor();
			oldFont = new FontStyle(textSize, textColor);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontStyle.size);
			view.setTextColor(fontStyle.color);
		}

		return oldFont;
	}

	/**
	 * An empty array gives an empty list; an id with no string resource makes getString throw
	 * Resources.NotFoundException.
	 */
	private static List<ListItemModel> createItems(Context context,
			int[] itemIds) {
		List<ListItemModel> items = new ArrayList<ListItemModel>();
		for (int i = 0; i < itemIds.length; ++i) {
			items.add(new ListItemModel(itemIds[i], context.getResources()
					.getString(itemIds[i]), null, -1, null));
		}

		return items;
	}

	@Override
	public View getView(int position, boolean highlight, View convertView,
			final ViewGroup parent, boolean softHighlight) {
		View rtn = convertView;
		// Positions at or past the end return convertView unchanged, which may be null.
		if (getCount() <= position) {
			return rtn;
		}

		ItemViewHolder holder = null;

		final ListItemModel item = items.get(position);

		int viewType = getItemViewType(position);
		boolean needInflate = convertView == null;
		if (needInflate) {

		} else {
			holder = (ItemViewHolder) convertView.getTag();
			// A recycled row is kept only if it was built for the same view type, because another
			// layout may lack the widgets this item needs.
			needInflate = (holder.getViewType() != viewType);
		}

		if (needInflate) {// 控件首次加载。
			// attachToRoot is false so the list attaches the row itself while the parent still
			// supplies layout params.
			rtn = inflater.inflate(itemLayouts[viewType], parent, false);
			holder = new ItemViewHolder(rtn);
			holder.setViewType(viewType);
			rtn.setTag(holder);
		}

		// 应用背景。
		Drawable background = item.getBackground(context);
		if (background == null) {
			background = ListItemModel.getDefBackground(context);
		}
		rtn.setBackgroundDrawable(background);

		// 应用标题。
		final Object originalTitle = item.getTransFormedCommonTitle();
		// getTransFormedCommonTitle must return non-null here, since toString is called on it
		// directly.
		holder.getTitle().setText(originalTitle.toString());

		FontStyle font = item.getTitleFont(context);
		if (font == null) {
			font = ListItemModel.getDefTitleFont(context);
		}
		// Fonts are applied on every bind because a recycled row keeps whatever style the previous
		// item set.
		swapFont(holder.getTitle(), font);

		// 控件层数。
		int layerCount = viewType;

		// Type 4 takes its height from getItemHeight2, fills the second description, then
		// continues as type 3 so the description and icon branches also run.
		if (layerCount == 4) {
			rtn.getLayoutParams().height = item.getItemHeight2(context);
			layerCount = 3;
			// 应用附加标题。
			holder.getDescription2().setText(
					item.getCommonDescription2().toString());

			font = item.getDesFont(context);
			if (font == null) {
				font = ListItemModel.getDefDesFont(context);
			}
			swapFont(holder.getDescription2(), font);

		}

		// 增加描述信息控件。
		if (layerCount - 2 >= 0) {
			// Types 2 and 3 (and 4 after becoming 3) have a description; subtracting 2 leaves 1
			// when an icon is also present, e.g. type 3 becomes 1 and the icon branch runs, type 2
			// becomes 0 and it is skipped.
			layerCount -= 2;
			// 应用单行描述信息。 Layout 4 is also used when only the second description is set.
			holder.getDescription().setText(item.getCommonDescription() == null ? ""
					: item.getCommonDescription().toString());

			font = item.getDesFont(context);
			if (font == null) {
				font = ListItemModel.getDefDesFont(context);
			}
			swapFont(holder.getDescription(), font);
		}

		// 增加图标。
		if (layerCount - 1 >= 0) {
			layerCount -= 1;

			Drawable icon = null;
			// 显示图标。
			ImageView imageView = holder.getIcon();

			// A multi-selected item shows the multi_selected drawable in place of its own icon.
			if (item.isMultiSelected()) {
				icon = context.getResources().getDrawable(
						CommonDrawableIds.multi_selected);
			} else {
				icon = item.getCommonIcon(context);
			}

			if (icon == null) {
				// Falls back to the item's icon resource id; an id with no drawable throws
				// NotFoundException, which is caught, and the ImageView is then left as it was.
				try {
					icon = context.getResources().getDrawable(
							item.getCommonIconId());
				} catch (Resources.NotFoundException e) {
				}
			}

			if (icon != null) {
				imageView.setImageDrawable(icon);
			}

			// 图标大小。
			Rect iconSize = item.getIconSize(context);
			if (iconSize == null) {
				iconSize = ListItemModel.getDefIconSize(context);
			}

			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			// Width and height come from the Rect's extent, not its position.
			params.width = iconSize.width();
			params.height = iconSize.height();
		}

		return rtn;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView and getItemId treat every position as out of
		// range.
		return (items != null) ? items.size() : 0;
	}

	@Override
	public ListEntry getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions at or past the end and null entries give -1 instead of an exception.
		if (getCount() <= position || items.get(position) == null) {
			return -1;
		} else {
			return items.get(position).itemId;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// 默认是一个layer。
		int layerCount = 0;
		ListItemModel item = items.get(position);
		// 是否包含两个描述，如果包含则是最后一层。
		if (item.getCommonDescription2() != null
				&& item.getCommonDescription2().toString().length() != 0) {

			// A non-empty second description takes priority and gives 4 whatever the icon or first
			// description.
			layerCount = 4;
			return layerCount;
		}

		// 增加一层图标
		if (item.getCommonIcon(context) != null || item.getCommonIconId() != -1) {
			layerCount += 1;
		}

		// 是否包含描述便是包含两个layer。
		if (item.getCommonDescription() != null
				&& item.getCommonDescription().toString().length() != 0) {
			layerCount += 2;
		}

		// Icon adds 1 and description adds 2, giving 0 to 3; e.g. an item with both an icon and a
		// description gives 3.
		return layerCount;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, 0 to 4.
		return 5;
	}
}
