// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The items of a menu that plug-ins fill: id, label, checkbox state (-1 none), icon and listener. */
public class ContextMenuAdapter {

	public interface OnContextMenuClick {
		void onContextMenuClick(int itemId, int pos, boolean isChecked, DialogInterface dialog);
	}

	private final Context ctx;
	private final List<Integer> ids = new ArrayList<>();
	private final List<String> names = new ArrayList<>();
	private final List<Integer> selections = new ArrayList<>();
	private final List<Integer> icons = new ArrayList<>();
	private final List<OnContextMenuClick> listeners = new ArrayList<>();

	public ContextMenuAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void registerSelectedItemWithStringName(int id, String name, int selected, int iconRes, OnContextMenuClick l, int pos) {
		ids.add(id);
		names.add(name);
		selections.add(selected);
		icons.add(iconRes);
		listeners.add(l);
	}

	public void registerSelectedItem(int resId, int selected, int iconRes, OnContextMenuClick l, int pos) {
		registerSelectedItemWithStringName(resId, ctx.getString(resId), selected, iconRes, l, pos);
	}

	public int length() {
		return ids.size();
	}

	public int getItemId(int position) {
		return ids.get(position);
	}

	public String getItemName(int position) {
		return names.get(position);
	}

	/** 1 checked, 0 unchecked, -1 no checkbox. */
	public int getSelection(int position) {
		return selections.get(position);
	}

	public OnContextMenuClick getClickAdapter(int position) {
		return listeners.get(position);
	}

	/** The labels, each after its icon, in a list whose rows are the given layout (a TextView). */
	public ListAdapter createListAdapter(Activity a, int layoutResId) {
		return new ArrayAdapter<String>(a, layoutResId, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), 0, 0, 0);
				return v;
			}
		};
	}
}
