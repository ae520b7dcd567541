/*
 * Unlike Popup, selection changes do not rebuild the window. rows holds the row views of the open
 * window, each tagged with its item, and paintRows recolours them from the items' selected flags,
 * so setAllItem and setSelectedItem show on screen at once. Id 0 is the "all" entry and excludes
 * the others. Nothing here locks, unlike Popup.
 */
package it.cysatro.platform.bitonto.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Drop-down list of venue categories in a PopupWindow built in code. Several categories can be
 * selected, so it stays open after a click; the caller changes the selection with setAllItem and
 * setSelectedItem and closes it with noShow. An item with the id of an existing one replaces it.
 */
public class PopupSedi {

	private Context context;
	private ArrayList<PopupSediItem> items = new ArrayList<PopupSediItem>();
	/**
	 * Filled by show and emptied by noShow, so it only holds rows of the open window. With none
	 * open, paintRows does nothing.
	 */
	private ArrayList<View> rows = new ArrayList<View>();
	private PopupWindow window;
	private OnPopupItemClickListener listener;

	public PopupSedi(Context context) {
		this.context = context;
	}

	public void addItem(PopupSediItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).id == item.id) {
				items.set(i, item);
				return;
			}
		}
		items.add(item);
	}

	public void removeAll() {
		// Rows of an open window keep their tags, so they still repaint from the removed items
		// until the next show.
		items.clear();
	}

	public PopupSediItem getItem(int itemId) {
		for (PopupSediItem item : items) {
			if (item.id == itemId)
				return item;
		}
		return null;
	}

	/** Selects item 0 ("all") and clears every other item. */
	public void setAllItem() {
		for (PopupSediItem item : items)
			item.selected = item.id == 0;
		paintRows();
	}

	/** Toggles the item and clears item 0 ("all"). */
	public void setSelectedItem(int itemId) {
		// With item 0 selected plus items 3 and 5, setSelectedItem(3) leaves 0 off, 3 on and 5
		// unchanged. Calling it again with 3 turns 3 off, leaving nothing selected.
		for (PopupSediItem item : items) {
			if (item.id == 0)
				item.selected = false;
			else if (item.id == itemId)
				item.selected = !item.selected;
		}
		paintRows();
	}

	public void setOnItemClickListener(OnPopupItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		noShow();
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		for (final PopupSediItem item : items) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			row.setMinimumWidth(pad * 18);
			row.setTag(item);
			// A row gets an icon only when iconUrl is not empty; the shared ImageLoader puts the
			// image into a square three paddings wide.
			if (item.iconUrl.length() > 0) {
				ImageView icon = new ImageView(context);
				row.addView(icon, new LinearLayout.LayoutParams(pad * 3, pad * 3));
				ImageLoader.getInstance().displayImage(item.iconUrl, icon);
			}
			TextView name = new TextView(context);
			name.setText(item.name);
			name.setTextSize(16);
			name.setTextColor(Color.BLACK);
			name.setPadding(pad, 0, 0, 0);
			row.addView(name);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click only reports the id; the selection changes when the listener calls
					// setSelectedItem or setAllItem.
					listener.onItemClick(item.id);
				}
			});
			list.addView(row, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rows.add(row);
		}
		// Colours the new rows before the window appears, and also uses Popup's window
		// construction next.
		paintRows();
		window = Popup.dropDown(context, list, anchor);
	}

	public void noShow() {
		if (window != null) {
			window.dismiss();
			window = null;
		}
		rows.clear();
	}

	/** Gives the rows on screen the colour of their item's selected state. */
	private void paintRows() {
		for (View row : rows)
			row.setBackgroundColor(((PopupSediItem) row.getTag()).selected ? 0xFFB3D4FC : Color.WHITE);
	}
}
