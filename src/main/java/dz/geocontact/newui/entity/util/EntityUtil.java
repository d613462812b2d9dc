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

/**
 * Turns a JSON array of FieldUtil descriptions into input widgets, ordered by each field's ordre
 * value.
 */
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

    public static List<AbstractWidget> getWidgetList(Activity activity, String json){

        List<AbstractWidget> fields = new ArrayList<>();

        Gson gson = new Gson();
        Type FieldUtils = new TypeToken<List<FieldUtil>>(){}.getType();
        // Gson builds the list from a JSON array of objects shaped like FieldUtil.
        List<FieldUtil> lf = gson.fromJson(json, FieldUtils);

        for(FieldUtil fu : lf){

            switch (fu.getType()){
                case TYPE_TEXT:
                    AbstractWidget field = new TextWidget(activity, fu);
                    fields.add(field);
                    break;
                // NUMBER reuses the text widget, switched to number input.
                case TYPE_NUMBER:
                    AbstractWidget field2 = new TextWidget(activity, fu);
                    ((TextWidget)field2).setIsNumberField();
                    fields.add(field2);
                    break;
                case TYPE_DATE:
                    AbstractWidget field1 = new DateWidget(activity, fu);
                    fields.add(field1);
                    break;
                case TYPE_BARCODE:
                    AbstractWidget field3 = new BarCodeWidget(activity, fu);
                    fields.add(field3);
                    break;
                case TYPE_PHOTO:
                    AbstractWidget field4 = new PhotoWidget(activity, fu);
                    fields.add(field4);
                    break;
                case TYPE_SELECT:
                    AbstractWidget field5 = new SelectWidget(activity, fu);
                    fields.add(field5);
                    break;
                case TYPE_MULTI:
                    AbstractWidget field6 = new MultiSelectWidget(activity, fu);
                    fields.add(field6);
                    break;
                case TYPE_BOOL:
                    AbstractWidget field7 = new CheckBoxWidget(activity, fu);
                    fields.add(field7);
                    break;
                // AUDIO fields produce no widget, so they are absent from the result.
                case TYPE_AUDIO:
                    break;
                case TYPE_SIGNATURE:
                    AbstractWidget field8 = new SignatureWidget(activity, fu);
                    fields.add(field8);
                    break;
                // NFC fields are shown as plain text widgets.
                case TYPE_NFC:
                    AbstractWidget field9 = new TextWidget(activity, fu);
                    fields.add(field9);
                    break;

                // Unrecognised types are dropped without error.
                default:break;

            }
        }

        // Sorts widgets by ascending ordre. For example, ordre values 3, 1, 2 come out as 1, 2, 3.
        Collections.sort(fields, new Comparator<AbstractWidget>() {
            @Override
            public int compare(AbstractWidget lhs, AbstractWidget rhs) {

                return lhs.getFieldUtil().getOrdre()>rhs.getFieldUtil().getOrdre()?1:-1;
            }
        });

        return fields;
    }



}
