/*
 * Shows one questionnaire field set as a pager page. newInstance puts the field-set JSON into
 * arguments, and onCreateView builds widgets from its "fields" JSON through EntityUtil and stacks
 * their views. setValues runs on every resume and applies values in a fixed order: the stored
 * survey JSON, then edit values restored from saved instance state, then the snapshot taken at the
 * last pause. onPause takes that snapshot through getPageValues, so a page whose view is rebuilt
 * gets back what the user entered. SurveyActivity reaches the widgets through getWidgets and calls
 * validate before letting the user leave the page.
 */
package dz.geocontact.newui.survey;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import dz.geocontact.R;
import dz.geocontact.newui.entity.util.EntityUtil;
import dz.geocontact.newui.widget.AbstractWidget;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewFormPage extends Fragment {
	private static final String EDIT_VALUES = "EDIT_VALUES";
	private String title;
	private String json;
	private int order;
	private List<AbstractWidget> list;
	public final static String JSON = "JSON";
	public final static String NAME = "NAME";
	public final static String ORDER = "ORDER";
	public static final String READ_ONLY = "READ_ONLY";
	private String jsonValues;
	private JSONObject savedFieldValues;
	private String jsonPageValues;
	public final static String JSON_VALUES = "JSON_VALUES";
	public final static String JSON_EDIT_VALUES = "JSON_EDIT_VALUES";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not retained across configuration changes, so unsaved input survives
		// only through the EDIT_VALUES entry written in onSaveInstanceState.
		setRetainInstance(false);
		json = getArguments().getString(JSON);
		title = getArguments().getString(NAME);
		order = getArguments().getInt(ORDER);
		jsonValues = getArguments().getString(JSON_VALUES);
		// Restored edit values are only parsed here and are applied later by setValues, once
		// onCreateView has built the widgets. A parse failure leaves savedFieldValues null, so
		// that restore step is skipped.
		if (savedInstanceState != null) {
			try {
				savedFieldValues = new JSONObject(
						savedInstanceState.getString(EDIT_VALUES));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Every widget writes into this one shared object, so their keys share a single namespace.
		// Before onCreateView has run there are no widgets, and "{}" is stored.
		JSONObject tmp = new JSONObject();
		Collection<AbstractWidget> widgets = getWidgets();
		if (widgets != null) {
			for (AbstractWidget widget : widgets) {
				widget.getEditValues(tmp);
			}
		}
		outState.putString(EDIT_VALUES, tmp.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_pager_list, container,
				false);

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.list_widget);
		TextView textView = (TextView) v.findViewById(R.id.text);

		textView.setText(title);

		list = EntityUtil.getWidgetList(getActivity(), json);

		for (AbstractWidget widget : list) {
			// The flag passed to getView is true whenever the activity's static mode is view, new
			// or edit.
			layout.addView(widget
					.getView((SurveyActivity.mode == SurveyActivity.MODE_EDIT)
							|| (SurveyActivity.mode == SurveyActivity.MODE_NEW)
							|| (SurveyActivity.mode == SurveyActivity.MODE_VIEW)));
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Widgets with toggles registered themselves on the event bus; the next view builds new ones.
		for (AbstractWidget widget : list) {
			if (EventBus.getDefault().isRegistered(widget)) {
				EventBus.getDefault().unregister(widget);
			}
		}
	}

	/**
	 * The fieldSet JSON must have "fields", "name" and "ordre". If any of them is missing, the
	 * exception skips the remaining puts, including JSON_VALUES. onCreate then reads null strings
	 * and order 0.
	 */
	public static NewFormPage newInstance(String fieldSet, boolean readOnly,
			String jsonValues) {
		NewFormPage f = new NewFormPage();

		Bundle args = new Bundle();
		args.putBoolean(READ_ONLY, readOnly);
		JSONObject obj;
		try {
			obj = new JSONObject(fieldSet);
			args.putString(JSON_VALUES, jsonValues);
			// The order is also set on the instance so getOrder works before onCreate. onCreate
			// reads it again from the arguments after the fragment is recreated.
			f.setOrder(obj.getInt("ordre"));
			args.putString(JSON, obj.getString("fields"));
			args.putString(NAME, obj.getString("name"));
			args.putInt(ORDER, obj.getInt("ordre"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		f.setArguments(args);
		return f;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Returns the same list as getWidgets, or null while the view has not been created.
	 */
	public Collection<AbstractWidget> getValues() {
		if (list != null) {
			return list;
		}
		return null;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Must only be called after onCreateView, since list is null before that. validate is called
	 * on every widget even after one fails, and the page is valid only if none failed.
	 */
	public boolean validate() {
		boolean success = true;

		for (AbstractWidget widget : list) {
			if (!widget.validate()) {
				success = false;
			}
		}

		return success;
	}

	public Collection<AbstractWidget> getWidgets() {
		if (list != null) {
			return list;
		} else {
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Values are re-applied on each resume because the widgets may have been rebuilt since the
		// last one.
		setValues();
	}

	public void setValues() {
		if (jsonValues != null) {
			JSONObject values;
			try {
				values = new JSONObject(jsonValues);

				Collection<AbstractWidget> widgets = getWidgets();
				if (widgets != null) {
					for (AbstractWidget widget : widgets) {
						widget.setValueFromJson(values);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (savedFieldValues != null) {
			try {
				Collection<AbstractWidget> widgets = getWidgets();
				if (widgets != null) {
					// Parsing a copy from the string gives widgets a fresh object on each resume,
					// so savedFieldValues itself is never changed by them.
					JSONObject editValues = new JSONObject(
							savedFieldValues.toString());
                    for (AbstractWidget widget : widgets) {
                        widget.setEditValues(editValues);
                    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// This is null until the first onPause. From the second resume on, the values captured at
		// pause are applied last, after the two earlier sources.
		if (jsonPageValues != null) {

			try {
				Collection<AbstractWidget> widgets = getWidgets();
				if (widgets != null) {
					JSONObject pageValues = new JSONObject(jsonPageValues);
                    for (AbstractWidget widget : widgets) {
                        widget.setEditValues(pageValues);
                    }
				}
			}

			catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Builds a new object on each call. With no widgets yet it returns an empty object.
	 */
	public JSONObject getPageValues() {
		JSONObject tmp = new JSONObject();
		Collection<AbstractWidget> widgets = getWidgets();
		if (widgets != null) {
			for (AbstractWidget widget : widgets) {
				widget.getEditValues(tmp);
			}
		}
		return tmp;
	}

	@Override
	public void onPause() {
		super.onPause();
		collectValuesOnPause();
	}

	/**
	 * This is public so SurveyActivity can refresh the snapshot after a widget consumes an
	 * activity result. Without that refresh, the next resume would re-apply the older snapshot
	 * over the new value.
	 */
	public void collectValuesOnPause() {
		jsonPageValues = getPageValues().toString();
	}
}
