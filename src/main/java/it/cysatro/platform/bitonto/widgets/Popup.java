/*
 * Keeps PopupItem entries behind a lock, so addItem and getItem can run on a worker thread while
 * show reads the list on the UI thread. show rebuilds every row from the list, so changes made
 * while a window is open appear only at the next show. A row click moves the single selection to
 * that row, then calls the listener. Nothing here closes the window on click; noShow does that.
 */
package it.cysatro.platform.bitonto.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Drop-down list of category titles, shown under an anchor view in a PopupWindow built in code.
 * Items are only stored by addItem (it may run on a worker thread); the rows are built on show.
 * An item with the id of an existing one replaces it.
 */
public class Popup {

	private Context context;
	/**
	 * The list object is the lock for every access, including the row click handler.
	 */
	private final ArrayList<PopupItem> items = new ArrayList<PopupItem>();
	private PopupWindow window;
	private OnPopupItemClickListener listener;

	public Popup(Context context) {
		this.context = context;
	}

	public void addItem(PopupItem item) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				// Entries are matched by id, not title: adding id 2 twice keeps one entry, the
				// later one, at the old position.
				if (items.get(i).id == item.id) {
					items.set(i, item);
					return;
				}
			}
			items.add(item);
		}
	}

	public PopupItem getItem(int itemId) {
		synchronized (items) {
			for (PopupItem item : items) {
				if (item.id == itemId)
					return item;
			}
		}
		return null;
	}

	public void setOnItemClickListener(OnPopupItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		// Dismisses any window still open, so at most one is shown and no reference to it is lost.
		noShow();
		// 12 dp in pixels: at density 2.0 the padding is 24 px, and rows are at least 24 * 14 =
		// 336 px wide.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		synchronized (items) {
			for (final PopupItem item : items) {
				TextView row = new TextView(context);
				row.setText(item.title);
				row.setTextSize(16);
				row.setTextColor(Color.BLACK);
				row.setPadding(pad, pad, pad, pad);
				row.setMinWidth(pad * 14);
				row.setBackgroundColor(item.selected ? 0xFFB3D4FC : Color.WHITE);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clicked entry becomes the selected one shown at the next show.
						synchronized (items) {
							// Afterwards exactly the clicked entry is selected.
							for (PopupItem other : items)
								other.selected = other == item;
						}
						listener.onItemClick(item.id);
					}
				});
				list.addView(row, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		window = dropDown(context, list, anchor);
	}

	/** Shows the list of rows, scrollable, in a white PopupWindow under the anchor. */
	static PopupWindow dropDown(Context context, LinearLayout list, View anchor) {
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		PopupWindow window = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.showAsDropDown(anchor);
		return window;
	}

	public void noShow() {
		if (window != null) {
			window.dismiss();
			// Cleared so that a second noShow does nothing.
			window = null;
		}
	}
}
