/*
 * The fields are package-private so Popup can read them and change the selection directly.
 */
package it.cysatro.platform.bitonto.widgets;

/** An entry of {@link Popup}: an id, the title shown and whether it is the selected entry. */
public class PopupItem {
	int id;
	String title;
	boolean selected;

	public PopupItem(int id, String title, boolean selected) {
		this.id = id;
		this.title = title;
		this.selected = selected;
	}

	public String getTitleText() {
		return title;
	}
}
