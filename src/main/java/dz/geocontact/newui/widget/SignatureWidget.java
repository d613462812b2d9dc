/*
 * Form widget that lets the user attach signature images to a field by launching SignatureActivity
 * with a target file path and keeping the returned file names. Names already in the stored value
 * live in selected, and names captured since the last save or discard live in newFiles.
 * populateOptionsLayout redraws one thumbnail per name from both lists. save merges both lists
 * into a JSON array under the field id and records each new name as an unsynced FileModel.
 * discardChanges deletes the new files from disk and rebuilds selected from value. A capture only
 * registers when the caller passes the activity result to onActivityResult.
 */
package dz.geocontact.newui.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.wefika.flowlayout.FlowLayout;

import dz.geocontact.R;
import dz.geocontact.newui.activity.SignatureActivity;
import dz.geocontact.newui.entity.util.FieldUtil;
import dz.geocontact.pro.database.FileModel;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.util.UuidConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureWidget extends AbstractWidget {

    @Bind(R.id.field_name)
    TextView fieldNameTv;
    @Bind(R.id.grid_view)
    FlowLayout optionsLayout;

    @Bind(R.id.add_btn)
    ImageView addBtn;
    @Bind(R.id.error)
    ImageView error;

    @Bind(R.id.description)
    ImageView description;

    @Bind(R.id.separator1)
    View separator1;

    @Bind(R.id.separator2)
    View separator2;

    /**
     * Kept so that thumbnail tokens can be inflated each time the layout is redrawn.
     */
    private final LayoutInflater inflater;
    /**
     * Last saved or loaded array; discardChanges rebuilds selected from it.
     */
    private JSONArray value;
    /**
     * Decides whether new thumbnails get a working remove button; only enableEditMode and
     * disableEditMode change it.
     */
    private boolean editable = false;

    /**
     * Request code of the last capture launched, -1 before any launch; onActivityResult matches
     * against it.
     */
    private int pendingRequest = -1;
    /**
     * File path handed to SignatureActivity; its name joins newFiles when the result comes back
     * OK.
     */
    private File pending;

    private List<String> selected = new ArrayList<String>();
    private List<String> newFiles = new ArrayList<String>();

    public SignatureWidget(final Activity activity, final FieldUtil fieldUtil) {
        super(activity, fieldUtil);

        this.inflater = LayoutInflater.from(activity);
        // Inflated without a parent, so FlowLayout layout params are set explicitly on the next
        // line.
        this.view = this.inflater.inflate(R.layout.widget_signature, null);
        this.view.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.MATCH_PARENT));
        ButterKnife.bind(this, this.view);

        final StringBuilder name = new StringBuilder();
        name.append(fieldUtil.getName());
        // Required fields get " *" appended, e.g. "Name" becomes "Name *".
        if (this.fieldUtil.isRequired()) {
            name.append(" *");
        }
        fieldNameTv.setText(name.toString());

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides any error icon shown by a failed validate before a new capture starts.
                error.setVisibility(View.GONE);
                takeIntentPhoto();
            }
        });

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

    private void populateOptionsLayout() {
        // Cleared first because this runs on every state change; without it thumbnails would be
        // duplicated.
        optionsLayout.removeAllViews();
        for (final String option : selected) {
            addViewPhoto(option);
        }
        for (final String option : newFiles) {
            addViewPhoto(option);
        }
    }

    private void addViewPhoto(final String option) {
        final View tokenView = this.inflater.inflate(R.layout.photo_adapter_view, optionsLayout,
                false);
        final ImageView imageView = (ImageView) tokenView.findViewById(R.id.image);
        final View removeBtn = tokenView.findViewById(R.id.remove_btn);
        final File file = new File(GeoContactUtil.getFilesDir(), option);
        // A name whose file is missing gets no thumbnail, but it still counts in validate and
        // save.
        if (!file.exists()) return;
        // Decoded downsampled, with both sides kept at least 100 pixels, so a large image does not
        // load at full size.
        imageView.setImageBitmap(decodeFile(file, 100, 100));

        if (this.editable) {

            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A saved name is only dropped from selected and its file is left on disk. A
                    // new name is dropped and its file is deleted. Only this token is removed from
                    // the layout, with no full redraw.
                    if (selected.contains(option)) {
                        selected.remove(option);
                    } else if (newFiles.contains(option)) {
                        newFiles.remove(option);
                        file.delete();
                    }
                    optionsLayout.removeView(tokenView);
                }
            });

        } else {
            removeBtn.setVisibility(View.GONE);
        }

        optionsLayout.addView(tokenView);
    }

    private void takeIntentPhoto() {
        Intent myIntent = new Intent(this.activity, SignatureActivity.class);
        // A random UUID plus ".jpg" in the app files directory; SignatureActivity receives the
        // absolute path under the "pathToFile" extra.
        this.pending = new File(GeoContactUtil.getFilesDir(), UuidConverter.randomUUID() + ".jpg");
        myIntent.putExtra("pathToFile", this.pending.getAbsolutePath());
        try {
            // nextInt(65535) yields 0 to 65534. A failure to start the activity is printed and not
            // rethrown.
            this.pendingRequest = new Random().nextInt(65535);
            this.activity.startActivityForResult(myIntent, this.pendingRequest);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enableEditMode() {
        this.addBtn.setVisibility(View.VISIBLE);
        this.editable = true;
        // Redraws so that existing thumbnails pick up remove buttons that match the new editable
        // flag.
        populateOptionsLayout();
    }

    @Override
    public void disableEditMode() {
        this.addBtn.setVisibility(View.GONE);
        this.editable = false;
        populateOptionsLayout();
    }

    @Override
    public boolean validate() {
        // Only an enabled, required field is checked; with both lists empty the error icon is
        // shown and false is returned.
        if (this.enabled && this.fieldUtil.isRequired()) {
            if (this.selected.isEmpty() && this.newFiles.isEmpty()) {
                this.error.setVisibility(View.VISIBLE);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean save(JSONObject jsonVal) {

        boolean ret = false;
        final JSONArray array = new JSONArray();
        // Output order is saved names first, then new ones, the same order populateOptionsLayout
        // uses.
        for (final String option : this.selected) {
            array.put(option);
        }

        for (final String option : this.newFiles) {
            array.put(option);
            //Save as FileModel
            FileModel fm = new FileModel();
            fm.setName(option);
            fm.setSync(false);

            fm.save();
        }
        // After clearing, setJsonArrayValue(array) moves the new names into value and selected, so
        // a later discard no longer deletes them.
        this.newFiles.clear();

        this.setJsonArrayValue(array);
        try {
            System.out.println("Image name : " + value);
            // The key is the field id as a string, e.g. id 12 gives "12". ret stays false only if
            // this put throws.
            jsonVal.put(Long.toString(this.fieldUtil.getId()), value);
            ret = true;
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void getEditValues(JSONObject jsonVal) {
        // Only in-progress captures are written, not saved names; setEditValues puts them back
        // into newFiles.
        final JSONArray array = new JSONArray();
        for (final String option : this.newFiles) {
            array.put(option);
        }
        try {
            jsonVal.put(Long.toString(this.fieldUtil.getId()), array);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEditValues(JSONObject jsonVal) {
        try {
            // getJSONArray throws when the key is missing; that is printed and both lists stay
            // unchanged.
            JSONArray array = jsonVal.getJSONArray(Long.toString(this.fieldUtil.getId()));
            if (array != null) {
                // Cleared before refilling; an unreadable element ends the loop, but the names
                // already added are kept.
                this.newFiles.clear();
                try {
                    for (int i = 0; i < array.length(); i++) {
                        this.newFiles.add(array.getString(i));
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                this.populateOptionsLayout();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void discardChanges() {
        // New captures are deleted from disk, then selected is rebuilt from value, which also
        // redraws.
        for (final String name : this.newFiles) {
            final File file = new File(GeoContactUtil.getFilesDir(), name);
            file.delete();
        }
        this.newFiles.clear();
        this.setJsonArrayValue(this.value);
    }

    public void setJsonArrayValue(final JSONArray array) {
        // Null becomes an empty array, so value is never null after this call.
        this.value = array != null ? array : new JSONArray();
        this.selected.clear();
        try {
            for (int i = 0; i < this.value.length(); i++) {
                this.selected.add(this.value.getString(i));
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        this.populateOptionsLayout();
    }

    @Override
    public void setValueFromJson(JSONObject jsonObject) {
        try {
            // A missing key is printed and leaves value, selected and the layout unchanged.
            this.setJsonArrayValue(jsonObject
                    .getJSONArray(Long.toString(this.fieldUtil.getId())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes return false so the
        // caller can route them elsewhere, and `pending` is left set.
        if (requestCode == this.pendingRequest && resultCode == Activity.RESULT_OK) {
            // Only the file name is stored; it is resolved again under
            // GeoContactUtil.getFilesDir() when drawn or deleted.
            this.newFiles.add(this.pending.getName());
            this.pending = null;
            this.populateOptionsLayout();
            return true;
        } else {
            return false;
        }
    }


    @Nullable
    public static Bitmap decodeFile(File f, int WIDTH, int HIGHT) {
        try {
			/* Decode image size */
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions into o.outWidth and o.outHeight, without
            // allocating pixels.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }

			/* scale to the requested scale */
            int scale = 1;
            // Doubles the scale while both halved sides still reach the request. For example, a
            // 1000x800 image with 100x100 goes 1, 2, 4, 8 and stops because 1000/8/2 = 62 < 100,
            // so the result is about 125x100.
            while (o.outWidth / scale / 2 >= WIDTH && o.outHeight / scale / 2 >= HIGHT)
                scale *= 2;
			/* decode with inSampleSize */
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A fresh stream is opened because the bounds pass already consumed the first one.
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on an IOException, for example when the file cannot be opened; callers get null
        // in that case.
        return null;
    }

}
