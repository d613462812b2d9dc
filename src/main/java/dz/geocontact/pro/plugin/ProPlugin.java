/*
 * Plugs the GeoContact features into the map application: it registers persistent preferences,
 * starts background services, keeps a name-sorted list of entity types loaded asynchronously, and
 * draws entity, fence, relocation and, in delivery modes, tour layers. The type list filled by
 * TypeLoader after mapActivityCreate feeds both the long-press "add" menu and the layer filter, so
 * a menu built before loading finishes offers no add items. Layer visibility follows the
 * SHOW_ENTITIES and SHOW_GEOMS preferences through updateLayers, which calls registerLayers to
 * build missing layers. The settings screen edits the server address, held in a static field read
 * by getServerAddress, and signs the user in or out; signing out wipes local tables and restarts
 * the activity.
 */
package dz.geocontact.pro.plugin;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.loader.ModelLoader;

import dz.geocontact.R;
import dz.geocontact.activities.EntityListActivity;
import dz.geocontact.logistics.TourLayer;
import dz.geocontact.newui.activity.RelocateLayer;
import dz.geocontact.newui.entity.EntityActivity;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.EntityType;
import dz.geocontact.services.GPSStatusService;
import dz.geocontact.services.TrackingService;
import dz.geocontact.sync.SyncPlugin;
import dz.geocontact.util.ClearALLData;
import dz.geocontact.util.GeoContactUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandPlugin;
import net.norlalix.plus.OsmandSettings;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.activities.SettingsActivity;
import net.norlalix.plus.views.OsmandMapTileView;

public class ProPlugin extends OsmandPlugin {

    /**
     * Identifier returned by getId.
     */
    private static final String ID = "dz.geocontact.pro";
    private OsmandApplication app;
    /**
     * Static so getServerAddress works without a plugin instance; seeded from HOST_ADDRESS_PREF in
     * the constructor and overwritten when the settings dialog is confirmed, so it holds whichever
     * of those happened last.
     */
    private static String hostAddress;
    /**
     * Entity types sorted by name, replaced on each TypeLoader result and emptied on loader reset;
     * the context menu builders and the add listener read it to map menu item ids back to types.
     */
    private List<EntityType> list = new ArrayList<>();
    /**
     * The three layer fields stay null until registerLayers first runs, so methods that use
     * relocateLayer directly need that call to have happened.
     */
    private FenceLayer fenceLayer;
    private ProLayer layer;
    private RelocateLayer relocateLayer;

    public final OsmandSettings.OsmandPreference<Boolean> SHOW_ENTITIES;
    public final OsmandSettings.OsmandPreference<Boolean> SHOW_GEOMS;
    public final OsmandSettings.OsmandPreference<Long> ENTITY_TYPE;
    public final OsmandSettings.OsmandPreference<Long> LAST_SYNCH;
    public final OsmandSettings.OsmandPreference<String> HOST_ADDRESS_PREF;


    /**
     * Registers every preference by key with its default, both visibility flags on and the type
     * filter and last sync time at 0, and makes each one global.
     */
    public ProPlugin(OsmandApplication app) {
        this.app = app;
        SHOW_ENTITIES = app.getSettings().registerBooleanPreference("geocontact_show_entities", true).makeGlobal();
        SHOW_GEOMS = app.getSettings().registerBooleanPreference("geocontact_show_geoms", true).makeGlobal();
        ENTITY_TYPE = app.getSettings().registerLongPreference("geocontact_entity_type", 0l).makeGlobal();
        LAST_SYNCH = app.getSettings().registerLongPreference("geocontact_last_synch", 0l).makeGlobal();
        HOST_ADDRESS_PREF = app.getSettings().registerStringPreference("geocontact_host_address", "http://203.0.113.10:8080/app").makeGlobal();
        // Copies the stored address into the static field so getServerAddress returns it before
        // any settings edit.
        hostAddress = HOST_ADDRESS_PREF.get();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean init(OsmandApplication app) {
        // Runs on every init; the method always reports success.
        TrackingService.startTrackingService(app);
        GPSStatusService.startGPSStatusService(app);
        GeoContactUtil.backupDB(app);
        return true;
    }

    @Override
    public void mapActivityCreate(MapActivity activity) {
        // The callbacks write into the shared list; initLoader reuses an existing loader with the
        // same id on this activity, otherwise it asks onCreateLoader for a new one.
        TypeLoader loader = new TypeLoader(activity);
        activity.getLoaderManager().initLoader(31273, null, loader);
    }

    @Override
    public void registerMapContextMenuActions(final MapActivity mapActivity, final double latitude, final double longitude,
            ContextMenuAdapter adapter, Object selectedObj) {
        // A long press on an entity offers one "Voir" item that opens it by uuid; a press
        // elsewhere offers relocation, when allowed, and one add item per loaded type.
        if (selectedObj instanceof Entity) {
            final Entity entity = (Entity) selectedObj;
            // The item id is the entity's type id truncated to int.
            adapter.registerSelectedItemWithStringName((int) entity.getTypeId(),
                    "Voir " + entity.getTypeName(), -1, 0, new ContextMenuAdapter.OnContextMenuClick() {
                        @Override
                        public void onContextMenuClick(int resId, int pos, boolean isChecked, DialogInterface dialog) {
                            Intent i = new Intent(mapActivity, EntityActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ENTITY_UUID", entity.getUuid());
                            i.putExtras(bundle);
                            // Every action in this method starts its activity with the same
                            // request code, 4314, so MapActivity receives all results under one
                            // code.
                            mapActivity.startActivityForResult(i, 4314);
                        }
                    }, -1);
        } else {
            ContextMenuAdapter.OnContextMenuClick relocateListener = new ContextMenuAdapter.OnContextMenuClick() {
                @Override
                public void onContextMenuClick(int resId, int pos, boolean isChecked, DialogInterface dialog) {
                    Intent i = new Intent(mapActivity, EntityListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ACTION", EntityListActivity.ACTION_GEO);
                    bundle.putDouble("LATITUDE", latitude);
                    bundle.putDouble("LONGITUDE", longitude);
                    i.putExtras(bundle);
                    mapActivity.startActivityForResult(i, 4314);
                }
            };
            // The relocation entry appears only while the VALIDATED flag is true.
            if (GeoContactUtil.VALIDATED.get()) {
                adapter.registerSelectedItemWithStringName(R.id.relacte_poi, mapActivity.getResources().getString(R.string.relacte_poi),
                        -1, 0, relocateListener, -1);
            }

            // One listener serves all add items: the clicked resId is compared with each type's
            // getId, the same value used as the item id below, and the first match opens
            // EntityActivity in mode 1 with that type's getTypeId and the tapped coordinates.
            // Example: types with ids 5 and 9 register items 5 and 9; clicking item 9 skips type 5
            // and launches for type 9.
            ContextMenuAdapter.OnContextMenuClick listener = new ContextMenuAdapter.OnContextMenuClick() {
                @Override
                public void onContextMenuClick(int resId, int pos, boolean isChecked, DialogInterface dialog) {
                    for (EntityType form : list) {
                        if (resId == form.getId().intValue()) {
                            Intent i = new Intent(mapActivity, EntityActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("TYPE", form.getTypeId());
                            bundle.putDouble("LATITUDE", latitude);
                            bundle.putDouble("LONGITUDE", longitude);
                            bundle.putInt("MODE", 1);
                            i.putExtras(bundle);
                            mapActivity.startActivityForResult(i, 4314);
                            break;
                        }
                    }
                }
            };
            for (EntityType form : list) {
                // Labels are the localized add string plus the type name, shown in the list's
                // sorted order.
                adapter.registerSelectedItemWithStringName(form.getId().intValue(), mapActivity.getResources().getString(R.string.add) + " " + form.getName(), -1, R.drawable.ic_add_location, listener, -1);
            }


        }
    }

    @Override
    public String getDescription() {
        return app.getString(R.string.osm_editing_plugin_description);
    }

    @Override
    public String getName() {
        return app.getString(R.string.osm_settings);
    }


    /**
     * Existing layers are removed before new ones are made, so repeated calls do not stack
     * duplicates; fences sit at 3.65, just under entities at 3.7.
     */
    @Override
    public void registerLayers(MapActivity activity) {
        if (layer != null) {
            activity.getMapView().removeLayer(layer);
        }
        if (relocateLayer != null) {
            activity.getMapView().removeLayer(relocateLayer);
        }
        if (fenceLayer != null) {
            activity.getMapView().removeLayer(fenceLayer);
        }
        // Created here but not added to the map; activateRelocateLayer adds it on demand.
        relocateLayer = new RelocateLayer(activity);
        layer = new ProLayer();
        activity.getMapView().addLayer(layer, 3.7f);
        fenceLayer = new FenceLayer();
        activity.getMapView().addLayer(fenceLayer, 3.65f);
        // The tour layer is added only in either delivery mode, at a much higher order than the
        // other layers.
        if (GeoContactUtil.isDelivery() || GeoContactUtil.isDeliveryAuto()) {
            TourLayer tourne = new TourLayer(activity);
            activity.getMapView().addLayer(tourne, 8.8f);
        }
    }

    /**
     * Needs registerLayers to have run first, otherwise relocateLayer is null.
     */
    public void activateRelocateLayer() {
        relocateLayer.addToMapActivity();
    }

    /**
     * Loader callbacks that keep the plugin's type list in step with the EntityType table loaded
     * through ActiveAndroid.
     */
    class TypeLoader implements LoaderManager.LoaderCallbacks<List<EntityType>> {
        private Activity activity;

        TypeLoader(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Loader<List<EntityType>> onCreateLoader(int id, Bundle args) {
            return new ModelLoader<>(activity, EntityType.class, true);
        }

        @Override
        public void onLoadFinished(Loader<List<EntityType>> loader, List<EntityType> data) {
            // Clearing first leaves only the latest result in the list; the sort ignores case, so
            // "banque", "Agence", "client" end up as Agence, banque, client.
            list.clear();
            Collections.sort(data, new Comparator<EntityType>() {
                @Override
                public int compare(EntityType entityType, EntityType t1) {
                    return entityType.getName().compareToIgnoreCase(t1.getName());
                }
            });
            list.addAll(data);
        }

        @Override
        public void onLoaderReset(Loader<List<EntityType>> loader) {
            // On reset the list empties, so menus stop offering types whose data the loader
            // released.
            list.clear();
        }
    }
    

    /**
     * Registers two checkable layer entries whose checked state comes from the preferences; each
     * listener stores the new state and reapplies it through updateLayers.
     */
    @Override
    public void registerLayerContextMenuActions(final OsmandMapTileView mapView, ContextMenuAdapter adapter, final MapActivity mapActivity) {
        ContextMenuAdapter.OnContextMenuClick listener = new ContextMenuAdapter.OnContextMenuClick() {
            @Override
            public void onContextMenuClick(int itemId, int pos, boolean isChecked, DialogInterface dialog) {
                if (itemId == R.string.layer_geocontact) {
                    // Turning entities on first resets the type filter; that path calls
                    // updateLayers while SHOW_ENTITIES still holds its old false value, so the
                    // layer is actually shown by the updateLayers call after the flag is set.
                    if (isChecked) {
                        selectPOIFilterLayer(mapView, mapActivity);
                    }
                    SHOW_ENTITIES.set(isChecked);
                    updateLayers(mapView, mapActivity);
                }
            }
        };
        adapter.registerSelectedItem(R.string.layer_geocontact, SHOW_ENTITIES.get() ? 1 : 0, R.drawable.ic_add_location, listener, 1);

        ContextMenuAdapter.OnContextMenuClick geomsListener = new ContextMenuAdapter.OnContextMenuClick() {
            @Override
            public void onContextMenuClick(int itemId, int pos, boolean isChecked, DialogInterface dialog) {
                if (itemId == R.string.layer_geom) {
                    SHOW_GEOMS.set(isChecked);
                    updateLayers(mapView, mapActivity);
                }
            }
        };
        adapter.registerSelectedItem(R.string.layer_geom, SHOW_GEOMS.get() ? 1 : 0, R.drawable.ic_map, geomsListener, 3);

    }

    /**
     * Ends by setting the type filter to 0, reapplying the layers and redrawing the map.
     */
    private void selectPOIFilterLayer(OsmandMapTileView mapView, MapActivity activity) {
        List<String> listNames = new ArrayList<>();
        for (EntityType type : list) {
            listNames.add(type.getName());
        }
        listNames.add(0, "Tout");

        ENTITY_TYPE.set(0l);
        updateLayers(mapView, activity);
        activity.getMapView().refreshMap();
    }

    /**
     * For each flag, missing layers are built through registerLayers, a layer is added only if the
     * view does not already hold it, and it is removed when the flag is off.
     */
    @Override
    public void updateLayers(OsmandMapTileView mapView, MapActivity activity) {
        if (SHOW_GEOMS.get()) {
            if (fenceLayer == null) {
                registerLayers(activity);
            }
            // Same order value as in registerLayers, so re-adding keeps fences under entities.
            if (!mapView.getLayers().contains(fenceLayer)) {
                mapView.addLayer(fenceLayer, 3.65f);
            }
        } else {
            if (layer != null) {
                mapView.removeLayer(fenceLayer);
            }
        }
        if (SHOW_ENTITIES.get()) {
            if (layer == null) {
                registerLayers(activity);
            }

            // The filter is set before the layer is added, so its first draw already uses the
            // current type.
            layer.setFilter(ENTITY_TYPE.get());
            if (!mapView.getLayers().contains(layer)) {
                mapView.addLayer(layer, 3.7f);
            }
        } else {
            if (layer != null) {
                mapView.removeLayer(layer);
            }
        }
    }

    /**
     * Adds a server address entry, for debuggable builds only, and a sign-in or sign-out entry
     * whose action depends on the current connection state.
     */
    @Override
    public void settingsActivityCreate(final SettingsActivity activity, PreferenceScreen screen) {
        Preference host = new Preference(activity);
        host.setTitle("Adresse Serveur");
        host.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                final EditText host = new EditText(activity);
                host.setText(HOST_ADDRESS_PREF.get());
                alert.setTitle("Entrer l'addresse");
                alert.setView(host);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Updating both the preference and the static field makes getServerAddress
                        // return the new text at once; whatever text was typed, even empty, is
                        // stored as-is.
                        HOST_ADDRESS_PREF.set(host.getText().toString());
                        hostAddress = host.getText().toString();
                    }
                });
                alert.setNegativeButton("Annuler", null);
                alert.show();
                return true;
            }
        });
        // FLAG_DEBUGGABLE is set only for debuggable builds, so release builds show no address
        // entry here.
        boolean isDebuggable = (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebuggable) {
            screen.addPreference(host);
        }

        Preference connection = new Preference(activity);
        // Title and summary are computed once when the screen is built; the activity restart after
        // signing in or out rebuilds them with the new state.
        connection.setTitle(GeoContactUtil.isConnected() ? R.string.deconnection : R.string.connection);
        connection.setSummary(GeoContactUtil.isConnected() ? GeoContactUtil.getAccountName() : "");
        connection.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When connected, a confirmation dialog is shown; setCancelable(false) means only
                // Oui or Non closes it.
                if (GeoContactUtil.isConnected()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                    alertDialogBuilder.setTitle("Déconnexion");

                    alertDialogBuilder
                            .setMessage("Êtes-vous sûr de vouloir vous déconnecter ?\n" +
                                    "Attention !\n" +
                                    "Les données de l'application (fichiers, paramètres, comptes,bases de données, etc) vont être définitivement supprimées.")
                            .setCancelable(false)
                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                    Account account = GeoContactUtil.getAccount();
                                    GeoContactUtil.getAccountManager().getAuthToken(GeoContactUtil.getAccount(), account.type, null, activity, null, null);
                                    // The cleanup runs in the removeAccount callback, after the
                                    // account manager finishes; the future is not read, so it runs
                                    // whatever the result: sync is reset, the cached token
                                    // dropped, the listed tables emptied, the database closed, the
                                    // application data cleared and the activity restarted.
                                    GeoContactUtil.getAccountManager().removeAccount(GeoContactUtil.getAccount(), new AccountManagerCallback<Boolean>() {

                                        @Override
                                        public void run(AccountManagerFuture<Boolean> arg0) {
                                            SyncPlugin.initSync();
                                            GeoContactUtil.forgetAuthToken();
                                            SQLiteDatabase db = ActiveAndroid.getDatabase();
                                            // A null where clause deletes every row while keeping
                                            // the table.
                                            db.delete("Questionnaire", null, null);
                                            db.delete("ProductCRM", null, null);
                                            db.delete("Survey", null, null);
                                            db.delete("Photo", null, null);
                                            db.delete("Client", null, null);
                                            db.delete("ProductReturned", null, null);
                                            db.delete("Loaded", null, null);
                                            db.delete("EntityType", null, null);
                                            db.delete("UserRoleMobile", null, null);
                                            db.delete("GPSStatus", null, null);
                                            db.delete("Payment", null, null);
                                            db.delete("Warehouse", null, null);
                                            db.delete("Route", null, null);
                                            db.delete("User", null, null);
                                            db.delete("Tour", null, null);
                                            db.delete("OrderProduct", null, null);
                                            db.delete("Entreprises", null, null);
                                            db.delete("FileModel", null, null);
                                            db.delete("GeoFence", null, null);
                                            db.delete("WarehouseEntity", null, null);
                                            db.delete("EntityStatus", null, null);
                                            db.delete("DeliveryProduct", null, null);
                                            db.delete("Event", null, null);
                                            db.delete("Entity", null, null);
                                            // The database is closed before ClearALLData clears
                                            // the application data.
                                            db.close();
                                            ClearALLData clearALLData = new ClearALLData();
                                            clearALLData.clearApplicationData(activity);
                                            // Finishing and restarting with the same intent
                                            // rebuilds the settings screen so the connection entry
                                            // shows the new state.
                                            activity.finish();
                                            activity.startActivity(activity.getIntent());
                                        }
                                    }, null);


                                }
                            })
                            .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else {
                    // When not connected, the account manager runs the add-account flow for this
                    // account type using the activity for its screens.
                    GeoContactUtil.getAccountManager().addAccount("gpcdz.geocontact.pro", null, null, null, activity,
                            new AccountManagerCallback<Bundle>() {
                                @Override
                                public void run(AccountManagerFuture<Bundle> future) {
                                    try {
                                        // getResult throws if the flow was cancelled or failed;
                                        // that is caught and printed, and the activity is then not
                                        // restarted.
                                        future.getResult();
                                        activity.finish();
                                        activity.startActivity(activity.getIntent());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, null);

                }
                return true;
            }
        });
        screen.addPreference(connection);
    }

    /**
     * Needs registerLayers to have run first, otherwise relocateLayer is null.
     */
    public void setEntityToRelocateLayer(Entity entity) {
        relocateLayer.setEntity(entity);
    }

    /**
     * Returns the constructor's stored address or the latest dialog edit, whichever came last, and
     * null before any plugin has been constructed.
     */
    public static String getServerAddress() {
        return hostAddress;
    }
}
