/*
 * Shows the message as a short Toast in the given context, using the default placement.
 */
package dz.geocontact.logistics.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastShow {

	public static void toastBottom(Context context, CharSequence message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}
}
