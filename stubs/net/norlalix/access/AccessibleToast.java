// Plain stand-in for the map host application (not the host itself).
package net.norlalix.access;

import android.content.Context;
import android.widget.Toast;

/** Toasts of the host; here plain Android toasts. */
public class AccessibleToast {
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}
}
