/*
 * Shows a single text field that switches between a read-only label and an editable box.
 * setStringValue keeps the committed value and both views in step. save commits the edit box text
 * and writes it under the field id's decimal string, while getEditValues and setEditValues move
 * uncommitted text without touching value. discardChanges restores both views from the committed
 * value, and validate marks a required empty box with an error.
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

public class NFCWidget extends AbstractWidget {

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


        private String value;

        public NFCWidget(final Activity activity, final FieldUtil field) {
            super(activity,field);
            final LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated with no parent; the bind call must follow so the @Bind fields exist before
            // use below.
            view = inflater.inflate(R.layout.widget_text, null);
            ButterKnife.bind(this, view);

            final StringBuilder name = new StringBuilder();
            name.append(field.getName());
            // A required field gets " *" appended to its name.
            if (field.isRequired()) {
                name.append(" *");
            }
            fieldNameTv.setText(name.toString());

            // The info icon is kept only for a non-empty description; otherwise it is removed from
            // the layout.
            if (field.getDescription() != null && !field.getDescription().equals("")) {
                description.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(field.getDescription());
                        builder.show();
                    }
                });
            } else {
                description.setVisibility(View.GONE);
            }
        }

        public void setIsNumberField() {
            // Lets the edit box accept digits with a decimal point; value is still stored as text.
            fieldEditTv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        @Override
        public  void enableEditMode(){
            // Only visibility flips; no text is copied, so the edit box keeps any unsaved text.
            fieldShowTv.setVisibility(View.GONE);
            fieldEditTv.setVisibility(View.VISIBLE);
        }

        @Override
        public  void disableEditMode(){
            fieldShowTv.setVisibility(View.VISIBLE);
            fieldEditTv.setVisibility(View.GONE);
        }


        @Override
        public boolean validate(){
            // Checks the edit box, not value: when enabled, required and empty, it shows the
            // field_req string as an error and fails.
            if(enabled && fieldUtil.isRequired() && (fieldEditTv.getText() == null || fieldEditTv.getText().toString().isEmpty())){
                fieldEditTv.setError(activity.getString(R.string.field_req));
                return false;
            } else {
                return true;
            }
        }

        @Override
        public boolean save(JSONObject json){
            final String tmpValue = fieldEditTv.getText().toString();
            if (tmpValue == null || tmpValue.isEmpty()) {
                return true;
            } else {
                setStringValue(tmpValue);
                try {
                    json.put(Long.toString(fieldUtil.getId()), this.value);
                    return true;
                } catch (final JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        @Override
        public void getEditValues(JSONObject json){
            try {
                json.put(Long.toString(fieldUtil.getId()), fieldEditTv.getText().toString());
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setEditValues(JSONObject json){
            // Only the edit box is set, so value and the label keep the committed text; a missing
            // key is logged and nothing changes.
            try {
                fieldEditTv.setText(json.getString(Long.toString(fieldUtil.getId())));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void discardChanges(){
            // Resets both views to the last committed text, dropping unsaved edits.
            setStringValue(value);
        }

        public void setStringValue(String string){
            this.value = string;
            fieldShowTv.setText(string);
            fieldEditTv.setText(string);
        }

        @Override
        public void setValueFromJson(JSONObject json){
            try {
                // A missing key is logged and the current value stays.
                setStringValue(json.getString(Long.toString(fieldUtil.getId())));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }


        @Override
        public boolean isIdentifier(){
            return fieldUtil.isIdentifier();
        }

        /**
         * Returns the committed text, not what is currently typed.
         */
        public String getStringValue() {
            return value;
        }
    }
