// Plain stand-in for the map host application (not the host itself).
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A popup list of actions shown under a view; a click runs the action and closes the popup. */
public class QuickAction {
	private final View anchor;
	private final List<ActionItem> items = new ArrayList<>();

	public QuickAction(View anchor) {
		this.anchor = anchor;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	/**
	 * Unlike the library's popup, which draws a styled bubble whose arrow points at the anchor,
	 * this stub drops a plain white list of text rows below the anchor.
	 */
	public void show() {
		Context ctx = anchor.getContext();
		LinearLayout list = new LinearLayout(ctx);
		list.setOrientation(LinearLayout.VERTICAL);
		final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		int pad = (int) (12 * ctx.getResources().getDisplayMetrics().density);
		for (final ActionItem item : items) {
			TextView t = new TextView(ctx);
			t.setText(item.getTitle());
			t.setTextColor(Color.BLACK);
			t.setPadding(pad, pad, pad, pad);
			t.setCompoundDrawablePadding(pad);
			t.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					if (item.getOnClickListener() != null) {
						item.getOnClickListener().onClick(v);
					}
				}
			});
			list.addView(t);
		}
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor);
	}
}
