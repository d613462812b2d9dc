/*
 * Finds the six views of a BarCodeWidget layout by id and assigns them to the widget's fields,
 * then clears them on unbind.
 */
package dz.geocontact.newui.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import dz.geocontact.R;

public class BarCodeWidget$$ViewBinder<T extends dz.geocontact.newui.widget.BarCodeWidget> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when an id is absent, so the layout
    // must contain all six ids.
    view = finder.findRequiredView(source, R.id.field_name, "field 'fieldNameTv'");
    target.fieldNameTv = finder.castView(view, R.id.field_name, "field 'fieldNameTv'");
    view = finder.findRequiredView(source, R.id.field_show, "field 'showDate'");
    target.showDate = finder.castView(view, R.id.field_show, "field 'showDate'");
    view = finder.findRequiredView(source, R.id.edit_btn, "field 'editBtn'");
    target.editBtn = finder.castView(view, R.id.edit_btn, "field 'editBtn'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.separator1, "field 'separator1'");
    // The separators are kept as plain View, so no cast is needed.
    target.separator1 = view;
    view = finder.findRequiredView(source, R.id.separator2, "field 'separator2'");
    target.separator2 = view;
  }

  /**
   * Nulls every bound field so the widget stops holding references to the views.
   */
  @Override public void unbind(T target) {
    target.fieldNameTv = null;
    target.showDate = null;
    target.editBtn = null;
    target.description = null;
    target.separator1 = null;
    target.separator2 = null;
  }
}
