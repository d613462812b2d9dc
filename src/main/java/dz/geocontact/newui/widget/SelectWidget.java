/*
 * Edits a single-choice field: a spinner offers the options in edit mode, and a text view shows
 * the saved choice otherwise. An empty option inserted at index 0 makes position 0 mean nothing
 * chosen, which validate relies on. value holds the last saved choice. Each notification posts two
 * ToggleEvents tagged with the field id on the default EventBus: one switches off the previous
 * choice kept in lastOption, and one switches on the new choice.
 */
package dz.geocontact.newui.widget;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import dz.geocontact.R;
import dz.geocontact.newui.entity.util.FieldUtil;
import dz.geocontact.newui.entity.util.ToggleEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectWidget extends AbstractWidget {

    @Bind(R.id.field_name)
    TextView fieldNameTv;

    @Bind(R.id.field_show)
    TextView fieldShowTv;

    @Bind(R.id.field_spinner)
    Spinner fieldSpinner;

    @Bind(R.id.description)
    ImageView description;

    @Bind(R.id.separator1)
    View separator1;

    @Bind(R.id.separator2)
    View separator2;

    private final ArrayAdapter<String> adapter;

    private String value;
    /**
     * Starts empty, so the first notification switches off the empty option.
     */
    private String lastOption = "";

    public SelectWidget(final Activity activity, final FieldUtil fieldUtil) {
        super(activity, fieldUtil);

        view = LayoutInflater.from(activity).inflate(R.layout.widget_spinner, null);
        ButterKnife.bind(this, view);

        StringBuilder fieldName = new StringBuilder();
        fieldName.append(fieldUtil.getName());
        if (fieldUtil.isRequired()) {
            fieldName.append(" *");
        }
        fieldNameTv.setText(fieldName.toString());

        // The blank entry goes into the list fieldUtil returns, and the adapter is built over that
        // same list, so the spinner shows it first.
        fieldUtil.getOptions().add(0, "");
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, fieldUtil.getOptions());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fieldSpinner.setAdapter(adapter);
        fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                notifyToggles(adapter.getItem(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        if (fieldUtil.getDescription() == null || fieldUtil.getDescription().equals("")) {
            description.setVisibility(View.GONE);
        } else {
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(fieldUtil.getDescription());
                    builder.show();
                }
            });
        }
    }

    @Override
    public void enableEditMode() {
        // In edit mode only the spinner is visible.
        fieldShowTv.setVisibility(View.GONE);
        fieldSpinner.setVisibility(View.GONE);
        fieldSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void disableEditMode() {
        fieldShowTv.setVisibility(View.GONE);
        fieldShowTv.setVisibility(View.VISIBLE);
        fieldSpinner.setVisibility(View.GONE);
        fieldSpinner.setVisibility(View.GONE);
    }

    @Override
    public boolean validate() {
        // Passes when the widget is disabled, when the field is optional, or when anything other
        // than the blank first entry is chosen.
        return !enabled || !fieldUtil.isRequired() || fieldSpinner.getSelectedItemPosition() != 0;
    }

    @Override
    public boolean save(final JSONObject geoData) {
        boolean result = true;
        String tmpValue = (String) fieldSpinner.getSelectedItem();
        // A null or blank choice writes nothing and still returns true, leaving any earlier entry
        // in geoData as it was.
        if (tmpValue != null && !tmpValue.isEmpty()) {
            // Records the choice as saved without posting toggles again for an item the spinner
            // already selected.
            setStringValue(tmpValue, true, false);
            try {
                geoData.put(Long.toString(fieldUtil.getId()), value);
            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    @Override
    public void getEditValues(final JSONObject fieldValues) {
        try {
            fieldValues.put(Long.toString(fieldUtil.getId()), fieldSpinner.getSelectedItem());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEditValues(final JSONObject fieldValues) {
        try {
            // Restores an unsaved choice: the spinner moves and toggles fire, but value and the
            // shown text keep the saved choice.
            setStringValue(fieldValues.getString(Long.toString(fieldUtil.getId())), false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void discardChanges() {
        // Moves the spinner back to the saved choice and posts toggles for it again.
        setStringValue(value, true, true);
    }

    public void setStringValue(final String s, boolean isSavedValue, boolean notify) {
        if (isSavedValue) {
            value = s;
            fieldShowTv.setText(value);
        }
        // The position comes from the adapter's option list, where a string that is not among the
        // options gives -1.
        fieldSpinner.setSelection(adapter.getPosition(s));
        if (notify) notifyToggles(s);
    }

    private void notifyToggles(final String s) {
        // The off event for the previous choice goes first, then the on event, e.g. switching from
        // A to B posts A off and then B on.
        EventBus.getDefault().post(new ToggleEvent(lastOption, fieldUtil.getId(), false));
        EventBus.getDefault().post(new ToggleEvent(s, fieldUtil.getId(), true));
        lastOption = s;
    }

    @Override
    public void setValueFromJson(final JSONObject feature) {
        try {
            // A missing key is logged and leaves the widget unchanged.
            setStringValue(feature.getString(Long.toString(fieldUtil.getId())), true, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
