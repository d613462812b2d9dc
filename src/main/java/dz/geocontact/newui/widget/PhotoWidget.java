/*
 * Edits a form field whose value is a list of photo file names kept in the app files directory.
 * Names from the saved value live in selected, photos taken since the last save or discard live in
 * newFiles, and populateOptionsLayout rebuilds the thumbnail row from both. takeIntentPhoto
 * launches the camera with a fresh target file and a random request code, and the host must
 * forward results to onActivityResult, which adds that file to newFiles. save merges both lists
 * into the saved array and records each new file, while discardChanges deletes the new files and
 * rebuilds selected from the saved array.
 */
package dz.geocontact.newui.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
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

public class PhotoWidget extends AbstractWidget {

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

    private Camera mCamera;

    /**
     * Decides whether thumbnails get a working remove button; a change only shows on the next
     * populateOptionsLayout.
     */
    private boolean editable = false;
    /**
     * pendingRequest and pending describe the one capture in flight; -1 never equals a code from
     * takeIntentPhoto, whose codes run from 0 to 65534.
     */
    private int pendingRequest = -1;
    private File pending;
    /**
     * Holds the last saved array. Removing a thumbnail edits only selected, so discardChanges
     * undoes such a removal and save keeps it.
     */
    private JSONArray value;
    private List<String> selected;
    private List<String> newFiles;

    private final LayoutInflater inflater;

    public PhotoWidget(final Activity activity, final FieldUtil fieldUtil) {
        super(activity, fieldUtil);

        selected = new ArrayList<>();
        newFiles = new ArrayList<>();

        inflater = LayoutInflater.from(activity);
        // The layout is inflated with no parent, so the FlowLayout params below (wrap content
        // wide, match parent tall) are the only layout params the root gets.
        view = inflater.inflate(R.layout.widget_photo, null);
        view.setLayoutParams(new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.MATCH_PARENT));
        ButterKnife.bind(this, view);

        StringBuilder fieldName = new StringBuilder();
        fieldName.append(fieldUtil.getName());
        // A required field gets a trailing asterisk, e.g. the name Photos becomes Photos *.
        if (fieldUtil.isRequired()) {
            fieldName.append(" *");
        }
        fieldNameTv.setText(fieldName.toString());

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a new capture hides the error icon that a failed validate showed.
                error.setVisibility(View.GONE);
                takeIntentPhoto();
            }
        });

        // The info icon is hidden for a null or empty description; otherwise tapping it shows the
        // description in a dialog.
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

    private void populateOptionsLayout() {
        // The row is rebuilt from scratch, saved photos first and then new ones, so it mirrors
        // both lists and the current editable flag.
        optionsLayout.removeAllViews();
        for (final String option : selected) addViewPhoto(option);
        for (final String option : newFiles) addViewPhoto(option);
    }

    private void addViewPhoto(final String option) {
        final View tokenView = inflater.inflate(
                R.layout.photo_adapter_view, optionsLayout, false);
        final ImageView imageView = (ImageView) tokenView.findViewById(R.id.image);
        final View removeBtn = tokenView.findViewById(R.id.remove_btn);
        // Names resolve against the app files directory, and a name whose file no longer exists
        // gets no thumbnail.
        final File file = new File(GeoContactUtil.getFilesDir(), option);
        if (file.exists()) {
            imageView.setImageBitmap(decodeFile(file, 100, 100));
            if (editable) {
                removeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A saved photo is only dropped from the list and its file is kept, since
                        // value still lists it; only a photo from newFiles has its file deleted.
                        if (selected.contains(option)) selected.remove(option);
                        else if (newFiles.contains(option)) {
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
    }

    private void takeIntentPhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each capture gets a new random .jpg name, and EXTRA_OUTPUT tells the camera app to write
        // the full image to that file.
        pending = new File(
                GeoContactUtil.getFilesDir(), UuidConverter.randomUUID() + ".jpg");
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pending));
        try {
            // The random code lets onActivityResult tell this widget's capture apart from other
            // results the host forwards.
            pendingRequest = new Random().nextInt(65535);
            activity.startActivityForResult(takePictureIntent, pendingRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enableEditMode() {
        // The add button shows only in edit mode, and the rebuild lets existing thumbnails pick up
        // the new remove-button state.
        editable = true;
        addBtn.setVisibility(View.VISIBLE);
        editable = true;
        populateOptionsLayout();
    }

    @Override
    public void disableEditMode() {
        editable = false;
        addBtn.setVisibility(View.GONE);
        editable = false;
        populateOptionsLayout();
    }

    @Override
    public boolean validate() {
        boolean result = false;
        // Fails only when the widget is enabled, the field is required and both lists are empty; a
        // pass does not hide an error icon that is already shown.
        if (enabled && fieldUtil.isRequired() && selected.isEmpty() && newFiles.isEmpty()) {
            error.setVisibility(View.VISIBLE);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public boolean save(final JSONObject geoData) {
        boolean result = false;
        JSONArray array = new JSONArray();
        // Saved names come first, then new ones, e.g. selected [a.jpg] and newFiles [b.jpg] give
        // [a.jpg, b.jpg].
        for (String photo : selected) array.put(photo);
        for (String photo : newFiles) {
            array.put(photo);
            // Each new photo is recorded once as a FileModel marked not synced.
            FileModel fileModel = new FileModel();
            fileModel.setName(photo);
            fileModel.setSync(false);
            fileModel.save();
        }
        // newFiles is cleared before setJsonArrayValue moves the merged names into selected, so a
        // later discardChanges does not delete these files.
        newFiles.clear();
        setJsonArrayValue(array);
        try {
            // The key is the field id as a decimal string; result stays false only if put throws.
            geoData.put(Long.toString(fieldUtil.getId()), value);
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void getEditValues(final JSONObject fieldValues) {
        // Only photos taken since the last save are exported, not the saved list or any removals
        // from it.
        JSONArray array = new JSONArray();
        for (final String s : newFiles) {
            array.put(s);
        }
        try {
            fieldValues.put(Long.toString(fieldUtil.getId()), array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEditValues(final JSONObject fieldValues) {
        JSONArray array = null;
        try {
            // A missing key or a non-array value throws and is logged, leaving both lists and the
            // row unchanged.
            array = fieldValues.getJSONArray(Long.toString(fieldUtil.getId()));
            if (array != null) {
                newFiles.clear();
                try {
                    // An element that fails to read stops the copy there, keeping the names read
                    // so far, and the row is still rebuilt.
                    for (int i = 0; i < array.length(); i++) newFiles.add(array.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                populateOptionsLayout();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void discardChanges() {
        // Files captured since the last save are deleted from disk before the list is cleared.
        for (String file : newFiles) {
            File f = new File(GeoContactUtil.getFilesDir(), file);
            f.delete();
        }
        newFiles.clear();
        // Rebuilding from the saved array brings back any saved photos removed during editing.
        setJsonArrayValue(value);
    }

    public void setJsonArrayValue(final JSONArray array) {
        // A null array becomes an empty one, so value is never null after this call.
        value = array == null ? new JSONArray() : array;
        selected.clear();
        try {
            for (int i = 0; i < value.length(); i++) selected.add(value.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        populateOptionsLayout();
    }

    @Override
    public void setValueFromJson(final JSONObject feature) {
        try {
            // A feature without this field id, or with a non-array value there, leaves the current
            // photos as they were.
            setJsonArrayValue(feature.getJSONArray(Long.toString(fieldUtil.getId())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        // A result is claimed only for this widget's own request code and a successful capture; a
        // cancelled capture adds nothing and returns false.
        if (requestCode == pendingRequest && resultCode == Activity.RESULT_OK) {
            newFiles.add(pending.getName());
            pending = null;
            populateOptionsLayout();
            result = true;
        }
        return result;
    }

    @Nullable
    public static Bitmap decodeFile(File f, int WIDTH, int HIGHT) {
        Bitmap result = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image size into o, without allocating pixels.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }

            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_WIDTH = WIDTH;
            final int REQUIRED_HIGHT = HIGHT;
            int scale = 1;
            // The scale doubles while both halved sides still reach the target. E.g. a 1600 by
            // 1200 image with 100 by 100 goes to 2, 4, then 8, and stops because 1200/8/2 is 75,
            // giving about 200 by 150. An unreadable image reports negative sizes and keeps scale
            // 1.
            while (o.outWidth / scale / 2 >= REQUIRED_WIDTH && o.outHeight / scale / 2 >= REQUIRED_HIGHT)
                scale *= 2;

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // The stream is reopened because the first pass has already consumed it; this method
            // returns null if a read throws.
            try (FileInputStream in = new FileInputStream(f)) {
                result = BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
