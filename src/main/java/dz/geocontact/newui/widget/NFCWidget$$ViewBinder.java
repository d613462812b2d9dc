/*
 * Binds the views of an inflated text layout to an NFCWidget's fields, and clears them again,
 * under the ButterKnife ViewBinder contract. bind must run before the widget uses these fields.
 * unbind drops the references afterwards.
 */
package dz.geocontact.newui.widget;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import dz.geocontact.R;

public class NFCWidget$$ViewBinder<T extends NFCWidget> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
  View view;
    view = finder.findRequiredView(source, R.id.field_name, "field 'fieldNameTv'");
    target.fieldNameTv = finder.castView(view, R.id.field_name, "field 'fieldNameTv'");
    view = finder.findRequiredView(source, R.id.field_show, "field 'fieldShowTv'");
    target.fieldShowTv = finder.castView(view, R.id.field_show, "field 'fieldShowTv'");
    view = finder.findRequiredView(source, R.id.field_edit, "field 'fieldEditTv'");
    target.fieldEditTv = finder.castView(view, R.id.field_edit, "field 'fieldEditTv'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.separator1, "field 'separator1'");
    target.separator1 = view;
    view = finder.findRequiredView(source, R.id.separator2, "field 'separator2'");
    target.separator2 = view;
  }

  @Override
  public void unbind(T target) {
    target.fieldNameTv = null;
    target.fieldShowTv = null;
    target.fieldEditTv = null;
    target.description = null;
    target.separator1 = null;
    target.separator2 = null;
  }
}
