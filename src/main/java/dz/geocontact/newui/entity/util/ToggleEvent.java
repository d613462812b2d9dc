/*
 * Holds one toggle: an option string, a long field value and whether it is enabled, set through
 * the constructor or the setters.
 */
package dz.geocontact.newui.entity.util;

public class ToggleEvent {

    private String option;
    private long field;
    private boolean enable;

    public ToggleEvent(String option, long field, boolean enable) {
        this.option = option;
        this.field = field;
        this.enable = enable;
    }

    /**
     * The empty constructor lets the object be filled in through the setters one value at a time.
     */
    public ToggleEvent(){}

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public long getField() {
        return field;
    }

    public void setField(long field) {
        this.field = field;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

}
