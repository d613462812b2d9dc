/*
 * Form field shown as a checkbox, whose checked state is stored as a JSON boolean under the field
 * id. The value field keeps the last committed state. save and setValueFromJson set it,
 * getEditValues and setEditValues touch only the checkbox, and discardChanges copies value back to
 * the checkbox.
 */
package dz.geocontact.newui.widget;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import dz.geocontact.R;
import dz.geocontact.newui.entity.util.FieldUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBoxWidget extends AbstractWidget {
    @Bind(R.id.field_name)
    TextView fieldNameTv;
    @Bind(R.id.checkbox)
    CheckBox checkbox;
    @Bind(R.id.description)
    ImageView description;
    @Bind(R.id.separator1)
    View separator1;
    @Bind(R.id.separator2)
    View separator2;
    private boolean value;

    public CheckBoxWidget(final Activity activity, final FieldUtil fieldUtil) {
        super(activity, fieldUtil);
        view = LayoutInflater.from(activity).inflate(R.layout.widget_boolean, null);
        ButterKnife.bind(this, view);
        StringBuilder name = new StringBuilder();
        name.append(fieldUtil.getName());
        if (fieldUtil.isRequired()) {
            name.append(" *");
        }
        fieldNameTv.setText(name.toString());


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

    /**
     * Edit mode only changes whether the checkbox is clickable, so the checkbox stays visible in
     * both modes.
     */
    @Override
    public void enableEditMode() {
        checkbox.setClickable(true);
    }

    @Override
    public void disableEditMode() {
        checkbox.setClickable(false);
    }

    /**
     * Always passes, even when the field is required.
     */
    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public boolean save(JSONObject jsonObject) {
        // Unlike the text widgets, save always writes an entry, including false.
        setBooleanValue(checkbox.isChecked());
        try {
            jsonObject.put(Long.toString(fieldUtil.getId()), value);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void getEditValues(JSONObject jsonObject) {
        try {
            jsonObject.put(Long.toString(fieldUtil.getId()), checkbox.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or unreadable entry prints the exception and leaves the checkbox as it was.
     */
    @Override
    public void setEditValues(JSONObject jsonObject) {
        try {
            checkbox.setChecked(jsonObject.getBoolean(Long.toString(fieldUtil.getId())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void discardChanges() {
        // Before any save or load, value is false, so discarding unchecks the box.
        setBooleanValue(value);
    }


    public void setBooleanValue(boolean value) {
        this.value = value;
        checkbox.setChecked(value);
    }



    @Override
    public void setValueFromJson(JSONObject valueJsonObject) {
        try {
            setBooleanValue(valueJsonObject.getBoolean(Long.toString(fieldUtil.getId())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
