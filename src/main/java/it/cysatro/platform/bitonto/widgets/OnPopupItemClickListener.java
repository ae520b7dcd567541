/*
 * One callback shared by both drop-downs.
 */
package it.cysatro.platform.bitonto.widgets;

/** Called by {@link Popup} and {@link PopupSedi} with the id of the clicked item. */
public interface OnPopupItemClickListener {
	void onItemClick(int itemId);
}
