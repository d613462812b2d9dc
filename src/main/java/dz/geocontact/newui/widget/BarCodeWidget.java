/*
 * Form field whose value is filled by scanning a barcode with the camera, then shown as text. The
 * edit button opens a full-screen dialog that holds a ZXingScannerView; a decoded result goes
 * through setStringValue and closes the dialog, which stops the camera. The value field holds the
 * last committed text. save and setValueFromJson set it, getEditValues and setEditValues touch
 * only the shown text, and discardChanges puts the committed text back.
 */
package dz.geocontact.newui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.zxing.Result;

import dz.geocontact.R;
import dz.geocontact.newui.entity.util.FieldUtil;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class BarCodeWidget extends AbstractWidget {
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

    public BarCodeWidget(final Activity activity, final FieldUtil fieldUtil) {
        super(activity, fieldUtil);
        view = LayoutInflater.from(activity).inflate(R.layout.widget_barcode, null);
        ButterKnife.bind(this, view);
        // A required field gets " *" after its name, so a field named Serial shows "Serial *".
        StringBuilder name = new StringBuilder();
        name.append(fieldUtil.getName());
        if (fieldUtil.isRequired()) {
            name.append(" *");
        }
        fieldNameTv.setText(name.toString());


        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new scanner view and a new dialog are built on each click, so no camera state
                // carries over from one scan to the next.
                final ZXingScannerView mScannerView = new ZXingScannerView(activity);

                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                final Dialog d = adb.setView(mScannerView).create();
                // Stopping the camera on dismiss covers both cases: a scan result and the user
                // closing the dialog.
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mScannerView.stopCamera();
                    }
                });

                // The attributes are copied before show and applied after it, and the MATCH_PARENT
                // sizes make the dialog window fill the screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(d.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                d.show();
                d.getWindow().setAttributes(lp);


                mScannerView.setResultHandler(new ZXingScannerView.ResultHandler() {
                    @Override
                    public void handleResult(Result result) {
                        setStringValue(result.getText());
                        d.dismiss();
                    }
                });

                // The camera starts last, after the result handler is already in place.
                mScannerView.startCamera();
            }
        });

        // Without a description text, the info icon is hidden instead of opening an empty dialog.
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
        // A toggled-off widget always passes; otherwise a required field with empty text shows the
        // field_req error on the text view.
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
        // Empty text writes nothing to jsonObject and still returns true. Non-empty text becomes
        // the committed value and is stored under the field id as a string key.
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
            jsonObject.put(Long.toString(fieldUtil.getId()), showDate.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEditValues(JSONObject jsonObject) {
        try {
            showDate.setText(jsonObject.getString(Long.toString(fieldUtil.getId())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void discardChanges() {
        // Restores the text from the last save or load; before either has run, value is null and
        // the text is cleared.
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
