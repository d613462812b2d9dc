/*
 * Base class that gives each concrete sync helper its own persisted settings: two long values
 * defaulting to zero and a string holding an empty JSON array. init registers these with the
 * application settings, and subclasses supply checkUpdates, which returns a JSONObject.
 */
package dz.geocontact.sync.util;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GeoContactSyncUtil {

    /**
     * These three stay null until init has run, so init must be called before any of them is read.
     */
    public OsmandSettings.CommonPreference<Long> LAST_CHECK;
    public OsmandSettings.CommonPreference<Long> LAST_SYNC;
    public OsmandSettings.CommonPreference<String> TO_UPDATE_ARRAY;
    /**
     * Key names come from the runtime subclass name, so each subclass stores its values under
     * separate keys.
     */
    private String lastCheckName = (this.getClass().getName() + ".check");
    private String toUpdateArrayName = (this.getClass().getName() + ".update");
    private String lastSyncName = (this.getClass().getName() + ".sync");

    public void init(OsmandApplication app) {
        LAST_SYNC = app.getSettings().registerLongPreference(this.getLastCheckName(), 0L);
        LAST_CHECK = app.getSettings().registerLongPreference(this.getLastSyncName(), 0L);
        TO_UPDATE_ARRAY = app.getSettings().registerStringPreference(this.getToUpdateArrayName(), new JSONArray().toString());
    }

    protected abstract JSONObject checkUpdates();

    private String getLastCheckName() {
        return lastCheckName;
    }

    private String getToUpdateArrayName() {
        return toUpdateArrayName;
    }

    private String getLastSyncName() {
        return lastSyncName;
    }
}
