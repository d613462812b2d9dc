// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.norlalix.data.LatLon;

import java.util.HashMap;
import java.util.Map;

/** The host's settings, kept in the application's default SharedPreferences. */
public class OsmandSettings {

	public interface OsmandPreference<T> {
		T get();

		boolean set(T value);
	}

	/**
	 * A preference of type Boolean, Long, String or ApplicationMode. Unless made global it keeps one
	 * value per application mode (the current one for get/set).
	 */
	public static class CommonPreference<T> implements OsmandPreference<T> {
		private final OsmandSettings settings;
		private final String id;
		private final T defaultValue;
		private final Class<T> type;
		private boolean global;

		CommonPreference(OsmandSettings settings, String id, T defaultValue, Class<T> type) {
			this.settings = settings;
			this.id = id;
			this.defaultValue = defaultValue;
			this.type = type;
		}

		public CommonPreference<T> makeGlobal() {
			global = true;
			return this;
		}

		/**
		 * A value that is not global is kept here in the one default preferences file under the id
		 * plus the mode name, such as prouting_fast_CAR, whereas the host keeps each profile's
		 * values in a preferences file of its own.
		 */
		private String key(ApplicationMode mode) {
			return global ? id : id + "_" + mode.name();
		}

		private ApplicationMode currentMode() {
			return global ? null : settings.APPLICATION_MODE.get();
		}

		@Override
		public T get() {
			return getModeValue(currentMode());
		}

		@Override
		public boolean set(T value) {
			return setModeValue(currentMode(), value);
		}

		/**
		 * Every mode here falls back to the one default given at registration, while the host also
		 * lets a default be set for each profile.
		 */
		public T getModeValue(ApplicationMode mode) {
			SharedPreferences p = settings.prefs;
			String k = key(mode);
			if (!p.contains(k)) {
				return defaultValue;
			}
			Object v;
			if (type == Boolean.class) {
				v = p.getBoolean(k, false);
			} else if (type == Long.class) {
				v = p.getLong(k, 0);
			} else if (type == ApplicationMode.class) {
				v = ApplicationMode.valueOf(p.getString(k, null));
			} else {
				v = p.getString(k, null);
			}
			return type.cast(v);
		}

		public boolean setModeValue(ApplicationMode mode, T value) {
			SharedPreferences.Editor e = settings.prefs.edit();
			String k = key(mode);
			if (value == null) {
				e.remove(k);
			} else if (value instanceof Boolean) {
				e.putBoolean(k, (Boolean) value);
			} else if (value instanceof Long) {
				e.putLong(k, (Long) value);
			} else if (value instanceof ApplicationMode) {
				e.putString(k, ((ApplicationMode) value).name());
			} else {
				e.putString(k, (String) value);
			}
			return e.commit();
		}
	}

	private final SharedPreferences prefs;
	private final Map<String, CommonPreference<?>> registered = new HashMap<>();

	public final CommonPreference<ApplicationMode> APPLICATION_MODE;
	public final CommonPreference<ApplicationMode> DEFAULT_APPLICATION_MODE;
	public final CommonPreference<Boolean> OPTIMAL_ROUTE_MODE;

	public OsmandSettings(OsmandApplication app) {
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		APPLICATION_MODE = register("application_mode", ApplicationMode.DEFAULT, ApplicationMode.class).makeGlobal();
		DEFAULT_APPLICATION_MODE = register("default_application_mode", ApplicationMode.DEFAULT, ApplicationMode.class).makeGlobal();
		OPTIMAL_ROUTE_MODE = register("prouting_fast", true, Boolean.class);
	}

	/** Registering an id again returns the preference registered first. */
	@SuppressWarnings("unchecked")
	private synchronized <T> CommonPreference<T> register(String id, T defaultValue, Class<T> type) {
		CommonPreference<?> p = registered.get(id);
		if (p == null) {
			p = new CommonPreference<>(this, id, defaultValue, type);
			registered.put(id, p);
		}
		return (CommonPreference<T>) p;
	}

	public CommonPreference<Boolean> registerBooleanPreference(String id, boolean defaultValue) {
		return register(id, defaultValue, Boolean.class);
	}

	public CommonPreference<Long> registerLongPreference(String id, long defaultValue) {
		return register(id, defaultValue, Long.class);
	}

	public CommonPreference<String> registerStringPreference(String id, String defaultValue) {
		return register(id, defaultValue, String.class);
	}

	public int getLastKnownMapZoom() {
		return prefs.getInt("last_known_map_zoom", 5);
	}

	public LatLon getLastKnownMapLocation() {
		return new LatLon(prefs.getFloat("last_known_map_lat", 0), prefs.getFloat("last_known_map_lon", 0));
	}

	public void setLastKnownMapLocation(double latitude, double longitude, int zoom) {
		prefs.edit().putFloat("last_known_map_lat", (float) latitude).putFloat("last_known_map_lon", (float) longitude)
				.putInt("last_known_map_zoom", zoom).commit();
	}

	/** The map opens next at this point and zoom; the object and name are only shown by a real host. */
	public void setMapLocationToShow(double latitude, double longitude, int zoom, Object toShow, String name, Object extra) {
		setLastKnownMapLocation(latitude, longitude, zoom);
	}
}
