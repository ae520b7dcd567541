/*
 * Holds one venue category as package-visible fields set once by the constructor; only the
 * category id has a getter, so other classes in this package read the remaining fields directly.
 */
package it.cysatro.platform.bitonto.widgets;

/**
 * An entry of {@link PopupSedi}: a venue category with its name, icon and id. The pin id belongs
 * to the map markers and is not used by the popup.
 */
public class PopupSediItem {
	int id;
	String name;
	String iconUrl;
	String catId;
	boolean selected;

	public PopupSediItem(int id, String name, String iconUrl, int pinId, String catId, boolean selected) {
		this.id = id;
		this.name = name;
		this.iconUrl = iconUrl;
		this.catId = catId;
		this.selected = selected;
	}

	public String getCatId() {
		return catId;
	}
}
