/*
 * Connects TextWidget's annotated view fields to the views found in a given source, and releases
 * them in unbind. Each id is resolved with findRequiredView, which fails with the quoted field
 * description when absent. castView converts the view to the field's type, while the two
 * separators are assigned as plain View. unbind nulls all six fields.
 */
package dz.geocontact.newui.widget;

import android.view.View;

import butterknife.ButterKnife;

import dz.geocontact.R;

public class TextWidget$$ViewBinder<T extends TextWidget> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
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
    // The separators need no cast because their fields are declared as View.
    target.separator1 = view;
    view = finder.findRequiredView(source, R.id.separator2, "field 'separator2'");
    target.separator2 = view;
  }

  @Override public void unbind(T target) {
    target.fieldNameTv = null;
    target.fieldShowTv = null;
    target.fieldEditTv = null;
    target.description = null;
    target.separator1 = null;
    target.separator2 = null;
  }
}
