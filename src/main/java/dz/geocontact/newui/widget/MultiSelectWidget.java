/*
 * Shows a form field whose value is a set of strings chosen from the field's option list, drawing
 * each chosen string as a token in a flow layout. The selected list is the working state: the
 * checkbox dialog, the token remove buttons, setEditValues and setJsonArrayValue all change it.
 * populateOptionsLayout redraws the tokens from it and posts a ToggleEvent on the default EventBus
 * for each option. The value field keeps the last loaded or saved array, so discardChanges can
 * rebuild selected from it, and save writes selected as a JSON array keyed by the field id's
 * decimal string and makes it the new value.
 */
package dz.geocontact.newui.widget;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import dz.geocontact.R;
import dz.geocontact.newui.entity.util.FieldUtil;
import dz.geocontact.newui.entity.util.ToggleEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiSelectWidget extends AbstractWidget {


        @Bind(R.id.field_name)
        TextView fieldNameTv;

        @Bind(R.id.list_btn)
        ImageView listBtn;

        @Bind(R.id.options)
        FlowLayout optionsLayout;

        @Bind(R.id.description)
        ImageView description;

        @Bind(R.id.separator1)
        View separator1;

        @Bind(R.id.separator2)
        View separator2;


        /**
         * Last committed array; it is the object handed to setJsonArrayValue, and discardChanges
         * reloads selected from it.
         */
        private JSONArray value;
        private LayoutInflater inflater;
        /**
         * Shared by every token; tokens are inflated with a null parent, which drops their XML
         * root layout params, so these are supplied at addView.
         */
        private FlowLayout.LayoutParams params;
        private ArrayAdapter<String> adapter;
        /**
         * Read by populateOptionsLayout to decide whether tokens get a working remove button, so
         * it must be set before each redraw.
         */
        private boolean editable = false;
        /**
         * Working selection in insertion order; it can differ from value until save or
         * discardChanges runs.
         */
        private List<String> selected = new ArrayList<>();

        public MultiSelectWidget(final Activity activity,final FieldUtil field) {
            super(activity,field);
            inflater = LayoutInflater.from(activity);
            params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.MATCH_PARENT);

            // Inflated with no parent, so the view is attached elsewhere; ButterKnife.bind must
            // follow to fill the @Bind fields before they are used below.
            view = inflater.inflate(R.layout.widget_multi, null);
            ButterKnife.bind(this, view);

            // A required field gets " *" after its name, so "Phone" becomes "Phone *".
            final StringBuilder name = new StringBuilder();
            name.append(field.getName());
            if (field.isRequired()) {
                name.append(" *");
            }
            fieldNameTv.setText(name.toString());
            adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, field.getOptions());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            listBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // No item click listener is given; each row is a checkbox that updates
                    // selected itself, and the dialog stays open until dismissed.
                    builder.setAdapter(new MultiSelectAdapter(), null);
                    builder.show();
                }
            });

            // The info icon is kept only when the description is non-null and non-empty; otherwise
            // it is removed from the layout.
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

        /**
         * Rebuilds all tokens from selected. Each selected option posts a true ToggleEvent, then
         * each field option not selected posts a false one. With options [A, B, C] and selected
         * [B], the events are B true, A false, C false.
         */
        private void populateOptionsLayout() {
            optionsLayout.removeAllViews();
            for (final String option : selected) {
                EventBus.getDefault().post(new ToggleEvent(option, fieldUtil.getId(), true));
                final View tokenView = inflater.inflate(R.layout.tag_view, null);
                TextView text = (TextView) tokenView.findViewById(R.id.text);
                text.setText(option);
                View removeBtn = tokenView.findViewById(R.id.remove_btn);
                if (editable) {
                    // The click removes only this token view instead of redrawing, and posts a
                    // false event for the option; selected.remove drops its first occurrence.
                    removeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new ToggleEvent(option, fieldUtil.getId(), false));
                            selected.remove(option);
                            optionsLayout.removeView(tokenView);
                        }
                    });
                } else {
                    removeBtn.setVisibility(View.GONE);
                }

                optionsLayout.addView(tokenView, params);
            }
            for (final String option : fieldUtil.getOptions()){
                if(!selected.contains(option)){
                    EventBus.getDefault().post(new ToggleEvent(option, fieldUtil.getId(), false));
                }
            }
        }

        @Override
        public  void enableEditMode(){
            // editable is set before the redraw so the new tokens get active remove buttons.
            editable = true;
            populateOptionsLayout();
            listBtn.setVisibility(View.VISIBLE);
        }

        @Override
        public  void disableEditMode(){
            editable = false;
            populateOptionsLayout();
            listBtn.setVisibility(View.GONE);
        }


        @Override
        public boolean validate(){
            // Passes when the widget is disabled, the field is optional, or at least one option is
            // selected.
            return !enabled || !fieldUtil.isRequired() || !selected.isEmpty();
        }

        @Override
        public boolean save(JSONObject json){
            final JSONArray array = new JSONArray();
            for (final String option : selected){
                array.put(option);
            }
            setJsonArrayValue(array);
            try {
                json.put(Long.toString(fieldUtil.getId()), this.value);
                return true;
            } catch (final JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void getEditValues(JSONObject json){
            final JSONArray array = new JSONArray();
            for (final String option : selected){
                array.put(option);
            }
            try {
                json.put(Long.toString(fieldUtil.getId()), array);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setEditValues(JSONObject json){
            try {
                final JSONArray array = json.getJSONArray(Long.toString(fieldUtil.getId()));
                if(array == null) {
                    return;
                }
                selected.clear();
                for(int i = 0; i< array.length(); i++){
                    selected.add(array.getString(i));
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            populateOptionsLayout();
        }

        @Override
        public void discardChanges(){
            setJsonArrayValue(value);
        }


        /**
         * A null array is treated as empty. If reading an element throws partway, selected keeps
         * the entries read so far, and the tokens are still redrawn.
         */
        public void setJsonArrayValue(JSONArray array){
            if(array == null) {
                array = new JSONArray();
            }
            this.value = array;
            selected.clear();
            try {
                for(int i = 0;i< array.length();i++){
                    selected.add(array.getString(i));
                }
            } catch (final JSONException e){
                e.printStackTrace();
            }
            populateOptionsLayout();
        }

        @Override
        public void setValueFromJson(JSONObject json){
            // When the key is absent, the exception is logged and the current state is left
            // unchanged.
            try {
                setJsonArrayValue(json.getJSONArray(Long.toString(fieldUtil.getId())));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Lists the field's options straight from fieldUtil, so the resource id 0 and empty
         * storage given to the super constructor are never used.
         */
        private class MultiSelectAdapter extends ArrayAdapter<String>{

            public MultiSelectAdapter(){
                super(activity, 0);
            }

            @Override
            public String getItem(int position){
                return fieldUtil.getOptions().get(position);
            }

            @Override
            public int getCount(){
                return fieldUtil.getOptions().size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                // A new checkbox is built on each call; setChecked runs before the listener is
                // attached, so setting the initial state fires no change.
                CheckBox checkBox = new CheckBox(activity);
                final String option = getItem(position);
                checkBox.setText(option);
                checkBox.setChecked(selected.contains(option));
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking appends the option; unchecking removes it and posts a false
                        // event. Either way the tokens are redrawn.
                        if(isChecked) {
                            selected.add(option);
                        } else {
                            selected.remove(option);
                            EventBus.getDefault().post(new ToggleEvent(option, fieldUtil.getId(), false));
                        }
                        populateOptionsLayout();
                    }
                });
                return checkBox;
            }
        }

    }
