/*
 * Collects the trimmed texts of visible, non-empty TextViews under a view, depth first in child
 * order. It first runs the main looper's pending tasks, so texts set by posted work are included.
 */
package dz.geocontact.logistics.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the texts a screen shows, once the main looper has run. */
final class Screens {

	private Screens() {
	}

	static List<String> texts(View view) {
		// Idles the main looper before walking, so views filled by tasks posted during setup
		// already hold their text.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE cuts off its whole subtree, so text inside a hidden container
		// is never collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
