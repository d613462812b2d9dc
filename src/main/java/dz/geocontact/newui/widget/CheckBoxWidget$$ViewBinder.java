/*
 * Finds the five views of a CheckBoxWidget layout by id, assigns them to the widget's fields, and
 * clears them on unbind.
 */
package dz.geocontact.newui.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import dz.geocontact.R;

public class CheckBoxWidget$$ViewBinder<T extends dz.geocontact.newui.widget.CheckBoxWidget> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing id makes findRequiredView fail with the quoted field description.
    view = finder.findRequiredView(source, R.id.field_name, "field 'fieldNameTv'");
    target.fieldNameTv = finder.castView(view, R.id.field_name, "field 'fieldNameTv'");
    view = finder.findRequiredView(source, R.id.checkbox, "field 'checkbox'");
    target.checkbox = finder.castView(view, R.id.checkbox, "field 'checkbox'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.separator1, "field 'separator1'");
    target.separator1 = view;
    view = finder.findRequiredView(source, R.id.separator2, "field 'separator2'");
    target.separator2 = view;
  }

  /**
   * Nulls every bound field so the widget drops its references to the views.
   */
  @Override public void unbind(T target) {
    target.fieldNameTv = null;
    target.checkbox = null;
    target.description = null;
    target.separator1 = null;
    target.separator2 = null;
  }
}
