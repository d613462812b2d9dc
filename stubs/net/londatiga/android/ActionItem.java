// Plain stand-in for the map host application (not the host itself).
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;

/** An entry of a QuickAction: icon, title and what a click does. */
public class ActionItem {
	private Drawable icon;
	private String title;
	private View.OnClickListener listener;

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public View.OnClickListener getOnClickListener() {
		return listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
