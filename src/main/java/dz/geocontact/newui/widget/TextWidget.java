/*
 * Text form field with a read-only TextView shown outside edit mode and an EditText shown inside
 * it. value holds the last saved or loaded string, and setStringValue writes it into both views,
 * so discardChanges can restore them. save reads the EditText and stores the text under the field
 * id as a string key. getEditValues and setEditValues move in-progress text without touching
 * value.
 */
package dz.geocontact.newui.widget;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import dz.geocontact.R;
import dz.geocontact.newui.entity.util.FieldUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TextWidget extends AbstractWidget {

    @Bind(R.id.field_name)
    TextView fieldNameTv;

    @Bind(R.id.field_show)
    TextView fieldShowTv;

    @Bind(R.id.field_edit)
    EditText fieldEditTv;

    @Bind(R.id.description)
    ImageView description;

    @Bind(R.id.separator1)
    View separator1;

    @Bind(R.id.separator2)
    View separator2;

    /**
     * Last saved or loaded text; discardChanges re-applies it.
     */
    private String value;

	public TextWidget(final Activity activity, final FieldUtil field) {
		super(activity, field);
        // Inflated without a parent; the view field comes from AbstractWidget.
        view = LayoutInflater.from(activity).inflate(R.layout.widget_text, null);
        ButterKnife.bind(this, view);

        final StringBuilder name = new StringBuilder();
        name.append(fieldUtil.getName());
        // Required fields are labelled with a trailing " *".
        if (this.fieldUtil.isRequired()) {
            name.append(" *");
        }
        fieldNameTv.setText(name.toString());


        // The info icon works only for a non-null, non-empty description; otherwise it is hidden.
        if (this.fieldUtil.getDescription() != null
                && !this.fieldUtil.getDescription().equals("")){
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                    dlgAlert.setMessage(fieldUtil.getDescription());
                    dlgAlert.show();
                }
            });
        }else{
            description.setVisibility(View.GONE);
        }
	}
	
	public void setIsNumberField() {
        // Restricts the edit view to numbers with an optional decimal point; the display view is
        // unaffected.
        fieldEditTv.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

    @Override
    public void enableEditMode() {
        this.fieldShowTv.setVisibility(View.GONE);
        this.fieldEditTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void disableEditMode() {
        this.fieldShowTv.setVisibility(View.VISIBLE);
        this.fieldEditTv.setVisibility(View.GONE);
    }

    @Override
    public boolean validate() {
        // Only an enabled, required field is checked; empty text puts the field_req message on the
        // EditText and returns false.
        if (this.enabled && this.fieldUtil.isRequired()) {
            if (this.fieldEditTv.getText() == null
                    || this.fieldEditTv.getText().toString().isEmpty()) {
                this.fieldEditTv.setError(this.activity
                        .getString(R.string.field_req));
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean save(final JSONObject jsonVal) {

        final String tmpValue = this.fieldEditTv.getText().toString();
        // Empty text writes nothing and keeps the previous value, yet still returns true; only a
        // failing put returns false.
        if (tmpValue != null && !tmpValue.isEmpty()) {
            this.setStringValue(tmpValue);
            try {
                jsonVal.put(Long.toString(this.fieldUtil.getId()), this.value);
            } catch (final JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public void getEditValues(final JSONObject jsonVal) {
        try {
            // Writes the current text even when empty, leaving value unchanged.
            jsonVal.put(Long.toString(this.fieldUtil.getId()), this.fieldEditTv.getText()
                    .toString());
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEditValues(final JSONObject jsonVal) {
        try {
            // A missing key is printed and leaves the current text as it was.
            this.fieldEditTv.setText(jsonVal.getString(Long.toString(this.fieldUtil.getId())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void discardChanges() {
        // Overwrites any edits in the EditText with the last saved value.
        this.setStringValue(this.value);
    }

    public void setStringValue(String value) {
        this.value = value;
        this.fieldShowTv.setText(this.value);
        this.fieldEditTv.setText(this.value);
    }

    @Override
    public void setValueFromJson(JSONObject jsonObject) {
        try {
            this.setStringValue(jsonObject
                    .getString(Long.toString(this.fieldUtil.getId())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isIdentifier() {
        return this.fieldUtil.isIdentifier();
    }

    public String getStringValue() {
        return this.value;
    }

}
