/*
 * Collapse and expand happen only at measure time. A click flips expanded and requests layout, and
 * onMeasure then gives the content either its natural height or the summed height of its first
 * rows. Handle and content are taken by child position once inflation ends, so the layout needs at
 * least two children in that order.
 */
package it.cysatro.platform.bitonto.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * LinearLayout whose first child is the handle and second child the content. While collapsed the
 * content is cut to the height of its first three children; a click on the handle switches
 * between that and the full height and tells the listener.
 */
public class ExpandablePanel extends LinearLayout {

	private static final int COLLAPSED_ROWS = 3;

	private View handle;
	private View content;
	private boolean expanded = false;
	private OnExpandListener listener;

	public interface OnExpandListener {
		void onExpand(View handle, View content);
		void onCollapse(View handle, View content);
	}

	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnExpandListener(OnExpandListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = getChildAt(0);
		content = getChildAt(1);
		handle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded = !expanded;
				requestLayout();
				if (expanded)
					listener.onExpand(handle, content);
				else
					listener.onCollapse(handle, content);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reset first, so the first pass measures the content at its full natural height rather
		// than the height left from a collapsed pass.
		content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!expanded && content instanceof ViewGroup) {
			ViewGroup rows = (ViewGroup) content;
			int h = rows.getPaddingTop() + rows.getPaddingBottom();
			for (int i = 0; i < rows.getChildCount() && i < COLLAPSED_ROWS; i++)
				h += rows.getChildAt(i).getMeasuredHeight();
			// Collapses only when it would shrink the content. With four rows of 40 px and 5 px
			// top and bottom padding, h is 130 against a full 170, so the height becomes 130 and
			// the panel is measured again.
			if (h < content.getMeasuredHeight()) {
				content.getLayoutParams().height = h;
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
