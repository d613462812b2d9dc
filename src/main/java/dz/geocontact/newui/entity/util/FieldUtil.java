package dz.geocontact.newui.entity.util;

import java.util.List;

/**
 * One field definition of an entity type or a questionnaire, read by Gson from their JSON:
 * {"id", "name", "type", "description", "required", "identifier", "ordre", "options",
 * "toggles":{"field", "option"}}. A field with toggles is shown only while the option of the
 * field with that id is chosen.
 */
public class FieldUtil {

    private long id;
    private String name;
    private String type;
    private String description;
    private boolean required;
    private boolean identifier;
    private int ordre;
    private List<String> options;
    private ToggleEvent toggles;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isIdentifier() {
        return identifier;
    }

    public int getOrdre() {
        return ordre;
    }

    public List<String> getOptions() {
        return options;
    }

    public ToggleEvent getToggles() {
        return toggles;
    }
}
