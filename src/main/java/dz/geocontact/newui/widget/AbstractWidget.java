/*
 * Base class for form-field widgets. Each widget owns one inflated view, switches it between
 * display and edit mode, and moves its value to and from a JSONObject keyed by field. A field with
 * toggles starts hidden and listens on the default EventBus, so a ToggleEvent that names the same
 * field and option shows or hides it. Subclasses inflate view only after this constructor returns,
 * so the visibility is kept in enabled and applied again in getView.
 */
package dz.geocontact.newui.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.greenrobot.event.EventBus;

import dz.geocontact.newui.entity.util.FieldUtil;
import dz.geocontact.newui.entity.util.ToggleEvent;
import dz.geocontact.util.SimpleListener;

import org.json.JSONObject;

public abstract class AbstractWidget {
    protected View view;
    protected final FieldUtil fieldUtil;
    protected boolean enabled = true;
    protected Activity activity;
    protected SimpleListener saveListener;

    public AbstractWidget(final Activity activity, FieldUtil fieldUtil) {
        this.activity = activity;
        this.fieldUtil = fieldUtil;
        // Only widgets that have toggles register, so widgets without toggles never receive a
        // ToggleEvent.
        if (fieldUtil.getToggles() != null) {
            setEnabled(false);
            EventBus.getDefault().register(this);
        }
    }

    public void onEvent(ToggleEvent event) {
        if (fieldUtil.getToggles().getField() == event.getField() && fieldUtil.getToggles().getOption().equals(event.getOption())) {
            setEnabled(event.isEnable());
        }
    }

    /**
     * While view is still null, only the flag changes; getView applies it later.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (view != null) {
            if (enabled)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Expects the subclass to have inflated view already, and reapplies the stored enabled state
     * before returning it.
     */
    public View getView(boolean enableEditMode) {
        if (enabled)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
        if (enableEditMode)
            enableEditMode();
        return view;
    }

    public FieldUtil getFieldUtil() {
        return fieldUtil;
    }

    public void setSaveListener(SimpleListener listener) {
        saveListener = listener;
    }


    public boolean isIdentifier() {
        return false;
    }

    public abstract void enableEditMode();

    public abstract void disableEditMode();

    public abstract void getEditValues(JSONObject jsonObject);

    public abstract void setEditValues(JSONObject jsonObject);

    public abstract void discardChanges();

    public abstract boolean save(JSONObject jsonObject);

    public abstract boolean validate();

    public abstract void setValueFromJson(JSONObject jsonObject);

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

}
