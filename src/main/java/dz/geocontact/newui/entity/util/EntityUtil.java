/*
 * Builds the form widgets for an entity from a JSON array of field descriptions. getWidgetList
 * lets Gson turn the JSON into FieldUtil objects and maps each one's type string to a widget
 * class, all built with the same activity. It then sorts the widgets by their field's ordre value
 * so the form shows them in that order.
 */
package dz.geocontact.newui.entity.util;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dz.geocontact.newui.widget.AbstractWidget;
import dz.geocontact.newui.widget.BarCodeWidget;
import dz.geocontact.newui.widget.CheckBoxWidget;
import dz.geocontact.newui.widget.DateWidget;
import dz.geocontact.newui.widget.MultiSelectWidget;
import dz.geocontact.newui.widget.PhotoWidget;
import dz.geocontact.newui.widget.SelectWidget;
import dz.geocontact.newui.widget.SignatureWidget;
import dz.geocontact.newui.widget.TextWidget;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EntityUtil {

    private static final String TYPE_TEXT = "TEXT";
    private static final String TYPE_AUDIO = "AUDIO";
    private static final String TYPE_BOOL = "BOOLEAN";
    private static final String TYPE_DATE = "DATE";
    private static final String TYPE_NUMBER = "NUMBER";
    private static final String TYPE_PHOTO = "PHOTO";
    private static final String TYPE_SELECT = "SELECT";
    private static final String TYPE_MULTI = "MULTI";
    private static final String TYPE_BARCODE = "BARCODE";
    private static final String TYPE_SIGNATURE = "SIGNATURE";
    private static final String TYPE_NFC = "NFC";

    /**
     * The JSON must be an array of FieldUtil objects; the returned list holds only the fields
     * whose type has a widget.
     */
    public static List<AbstractWidget> getWidgetList(Activity activity, String json){

        List<AbstractWidget> fields = new ArrayList<>();

        Gson gson = new Gson();
        Type listType = new TypeToken<List<FieldUtil>>(){}.getType();
        List<FieldUtil> lf = gson.fromJson(json, listType);

        // Each entry needs a type; a switch on a null String throws NullPointerException.
        for(FieldUtil fu : lf){

            switch (fu.getType()){
                case TYPE_TEXT:
                    fields.add(new TextWidget(activity, fu));
                    break;
                case TYPE_NUMBER:
                    // NUMBER reuses the text widget, switched to numeric input by
                    // setIsNumberField.
                    TextWidget numberField = new TextWidget(activity, fu);
                    numberField.setIsNumberField();
                    fields.add(numberField);
                    break;
                case TYPE_DATE:
                    fields.add(new DateWidget(activity, fu));
                    break;
                case TYPE_BARCODE:
                    fields.add(new BarCodeWidget(activity, fu));
                    break;
                case TYPE_PHOTO:
                    fields.add(new PhotoWidget(activity, fu));
                    break;
                case TYPE_SELECT:
                    fields.add(new SelectWidget(activity, fu));
                    break;
                case TYPE_MULTI:
                    fields.add(new MultiSelectWidget(activity, fu));
                    break;
                case TYPE_BOOL:
                    fields.add(new CheckBoxWidget(activity, fu));
                    break;
                // AUDIO fields, and any type not listed here (default), add no widget and so
                // vanish from the form.
                case TYPE_AUDIO:
                    break;
                case TYPE_SIGNATURE:
                    fields.add(new SignatureWidget(activity, fu));
                    break;
                // NFC values are shown and edited as plain text.
                case TYPE_NFC:
                    fields.add(new TextWidget(activity, fu));
                    break;

                default:break;

            }
        }

        // Sorts ascending by ordre: widgets with ordre 3, 1 and 2 come out as 1, 2, 3.
        Collections.sort(fields, new Comparator<AbstractWidget>() {
            @Override
            public int compare(AbstractWidget lhs, AbstractWidget rhs) {

                return lhs.getFieldUtil().getOrdre()>rhs.getFieldUtil().getOrdre()?1:-1;
            }
        });

        return fields;
    }



}
