/*
 * Form field for a date, kept as text in dd/MM/yyyy form and picked through a DatePickerDialog.
 * The edit button parses the shown text to seed the picker, and the picked date is written back to
 * the text only. The date becomes the committed value only when save runs. value changes only on
 * save or setValueFromJson, and discardChanges restores it to the text.
 */
package dz.geocontact.newui.widget;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import dz.geocontact.R;
import dz.geocontact.newui.entity.util.FieldUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DateWidget extends AbstractWidget {
    @Bind(R.id.field_name)
    TextView fieldNameTv;
    @Bind(R.id.field_show)
    TextView showDate;
    @Bind(R.id.edit_btn)
    ImageView editBtn;
    @Bind(R.id.description)
    ImageView description;
    @Bind(R.id.separator1)
    View separator1;
    @Bind(R.id.separator2)
    View separator2;
    private String value;

    public DateWidget(final Activity activity, final FieldUtil fieldUtil) {
        super(activity, fieldUtil);
        view = LayoutInflater.from(activity).inflate(R.layout.widget_date, null);
        ButterKnife.bind(this, view);
        StringBuilder name = new StringBuilder();
        name.append(fieldUtil.getName());
        if (fieldUtil.isRequired()) {
            name.append(" *");
        }
        fieldNameTv.setText(name.toString());
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reading and writing use the same pattern, so a picked date can be parsed again
                // on the next click.
                final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String date = null;
                if (showDate.getText() != null) {
                    date = showDate.getText().toString();
                }
                // The picker starts at the current date. Text that fails to parse, such as an
                // empty string, only prints the error and keeps that default.
                GregorianCalendar calendar = new GregorianCalendar();
                if (date != null) {
                    try {
                        calendar.setTime(sdf.parse(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based like Calendar, so picking day 7 of month index
                        // 2 shows "07/03/" followed by the year.
                        GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                        // Only the shown text changes here; value is updated later by save.
                        showDate.setText(sdf.format(cal.getTime()));
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();


            }
        });

        if ((fieldUtil.getDescription() != null) && (!fieldUtil.getDescription().equals(""))) {
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(fieldUtil.getDescription());
                    builder.show();
                }
            });
        } else {
            description.setVisibility(View.GONE);
        }


    }

    @Override
    public void enableEditMode() {
        editBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void disableEditMode() {
        editBtn.setVisibility(View.GONE);
    }

    @Override
    public boolean validate() {
        // A toggled-off widget passes; a required one with no text shows the field_req message as
        // an error.
        if (enabled) {
            if (fieldUtil.isRequired()) {
                if (showDate.getText() == null || showDate.getText().toString().isEmpty()) {
                    showDate.setError(activity.getString(R.string.field_req));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean save(JSONObject jsonObject) {
        // Empty text writes no key and returns true; otherwise the text is committed and stored as
        // a string under the field id.
        String tmpValue = showDate.getText().toString();
        if (tmpValue != null && !tmpValue.isEmpty()) {
            setStringValue(tmpValue);
            try {
                jsonObject.put(Long.toString(fieldUtil.getId()), value);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public void getEditValues(JSONObject jsonObject) {

        try {
            // Writes the shown text even if it is empty or not yet saved.
            jsonObject.put(Long.toString(fieldUtil.getId()), showDate.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEditValues(JSONObject jsonObject) {
        try {
            // The text is set as given, with no check of the date format; a missing key prints the
            // exception.
            showDate.setText(jsonObject.getString(Long.toString(fieldUtil.getId())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void discardChanges() {
        // Before any save or load, value is null and the text is cleared.
        setStringValue(value);
    }

    public void setStringValue(String value) {
        this.value = value;
        showDate.setText(value);
    }

    @Override
    public void setValueFromJson(JSONObject valueJsonObject) {
        try {
            setStringValue(valueJsonObject.getString(Long.toString(fieldUtil.getId())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
