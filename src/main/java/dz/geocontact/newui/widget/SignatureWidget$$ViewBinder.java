/*
 * Connects SignatureWidget's annotated view fields to the views found in a given source, and
 * detaches them again. bind looks up each id with findRequiredView, which fails with the quoted
 * field description if the id is absent. castView then converts the view to the field's declared
 * type. unbind nulls the same seven fields so the widget holds no view references afterwards.
 */
package dz.geocontact.newui.widget;

import android.view.View;

import butterknife.ButterKnife;

import dz.geocontact.R;

public class SignatureWidget$$ViewBinder<T extends SignatureWidget> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.field_name, "field 'fieldNameTv'");
    target.fieldNameTv = finder.castView(view, R.id.field_name, "field 'fieldNameTv'");
    view = finder.findRequiredView(source, R.id.grid_view, "field 'optionsLayout'");
    target.optionsLayout = finder.castView(view, R.id.grid_view, "field 'optionsLayout'");
    view = finder.findRequiredView(source, R.id.add_btn, "field 'addBtn'");
    target.addBtn = finder.castView(view, R.id.add_btn, "field 'addBtn'");
    view = finder.findRequiredView(source, R.id.error, "field 'error'");
    target.error = finder.castView(view, R.id.error, "field 'error'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.separator1, "field 'separator1'");
    // The separator fields are declared as plain View, so the found view is assigned directly
    // without a cast.
    target.separator1 = view;
    view = finder.findRequiredView(source, R.id.separator2, "field 'separator2'");
    target.separator2 = view;
  }

  @Override public void unbind(T target) {
    target.fieldNameTv = null;
    target.optionsLayout = null;
    target.addBtn = null;
    target.error = null;
    target.description = null;
    target.separator1 = null;
    target.separator2 = null;
  }
}
