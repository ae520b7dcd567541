/*
 * A marquee runs only in a focused or selected TextView. Overriding isFocused makes every instance
 * qualify whatever its real focus.
 */
package it.cysatro.platform.bitonto.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports focus, so a layout with ellipsize="marquee" scrolls its text
 * without the view having to be focused.
 */
public class AutoScrollingTextView extends TextView {

	public AutoScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
