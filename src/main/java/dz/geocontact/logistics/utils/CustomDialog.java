package dz.geocontact.logistics.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class CustomDialog {

	/**
	 * Tells the user that the record is saved. OK closes the activity, so the same sale or
	 * delivery cannot be saved twice; the dialog cannot be dismissed any other way.
	 */
	public static void alertDialog(final Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				})
				.show();
	}
}
