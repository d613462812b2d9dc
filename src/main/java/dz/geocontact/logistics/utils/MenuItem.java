package dz.geocontact.logistics.utils;

import android.content.Intent;

public class MenuItem {

	public String id;
	public String name;
	public int color;
	public int icon;
	public Intent intent;

	/**
	 * Fields are public and set once here. A non-null intent is only available through this
	 * constructor.
	 */
	public MenuItem(
	// The identifier of this menu item.
			String id,
			// The display name for this menu item.
			String name,
			// The color for this menu item
			int color,

			// The icon res
			int icon,

			// The intent for this menu item.
			Intent intent

			) {
		this.id = id;
		this.name = name;
		this.color = color;
		this.intent=intent;
		
		this.icon = icon;
	}public MenuItem(
	// The identifier of this menu item.
			String id,
			// The display name for this menu item.
			String name,
			// The color for this menu item
			int color,

			// The icon res
			int icon

			) {
		this.id = id;
		this.name = name;
		this.color = color;
		this.intent=intent;
		
		this.icon = icon;
	}
}
