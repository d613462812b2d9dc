package dz.geocontact.logistics.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import dz.geocontact.util.SimpleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner-like field to pick several items: a click shows them (by toString) in a multi-choice
 * dialog; OK keeps the choice, shows it in the field and tells the listener.
 */
public class SpinnerMulti<T> extends TextView {

	private List<T> items = new ArrayList<T>();
	private boolean[] selected = new boolean[0];
	private SimpleListener listener;

	public SpinnerMulti(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.spinnerStyle);
		setClickable(true);
	}

	/**
	 * Replaces the items; none of them is selected.
	 */
	public void setItems(List<T> items) {
		this.items = new ArrayList<T>(items);
		this.selected = new boolean[items.size()];
		setText("");
	}

	/**
	 * The selected items, in the order of the items given.
	 */
	public List<T> getSelectedStrings() {
		List<T> result = new ArrayList<T>();
		for (int i = 0; i < items.size(); i++) {
			if (selected[i])
				result.add(items.get(i));
		}
		return result;
	}

	public void setListener(SimpleListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		CharSequence[] labels = new CharSequence[items.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = String.valueOf(items.get(i));
		final boolean[] checked = selected.clone();
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selected = checked;
						setText(TextUtils.join(", ", getSelectedStrings()));
						if (listener != null)
							listener.onDone();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		return true;
	}
}
