/*
 * Fills SelectWidget's six view fields from its inflated layout. bind finds each id through the
 * ButterKnife finder, casts the view to the field type and assigns it, and unbind clears all six
 * so the widget no longer holds the views. bind must run before the widget's constructor uses the
 * name, spinner or description views.
 */
package dz.geocontact.newui.widget;

import android.view.View;

import butterknife.ButterKnife;

import dz.geocontact.R;

public class SelectWidget$$ViewBinder<T extends SelectWidget> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.field_name, "field 'fieldNameTv'");
    target.fieldNameTv = finder.castView(view, R.id.field_name, "field 'fieldNameTv'");
    view = finder.findRequiredView(source, R.id.field_show, "field 'fieldShowTv'");
    target.fieldShowTv = finder.castView(view, R.id.field_show, "field 'fieldShowTv'");
    view = finder.findRequiredView(source, R.id.field_spinner, "field 'fieldSpinner'");
    target.fieldSpinner = finder.castView(view, R.id.field_spinner, "field 'fieldSpinner'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    // The two separators are plain View fields, so they are stored without a cast.
    view = finder.findRequiredView(source, R.id.separator1, "field 'separator1'");
    target.separator1 = view;
    view = finder.findRequiredView(source, R.id.separator2, "field 'separator2'");
    target.separator2 = view;
  }

  @Override public void unbind(T target) {
    target.fieldNameTv = null;
    target.fieldShowTv = null;
    target.fieldSpinner = null;
    target.description = null;
    target.separator1 = null;
    target.separator2 = null;
  }
}
