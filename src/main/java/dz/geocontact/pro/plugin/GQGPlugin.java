/*
 * Adds survey actions to the map. It registers two global preferences and keeps a list of
 * top-level questionnaires, which a loader started in mapActivityCreate fills. Its context-menu
 * items open SurveyActivity with a bundle that holds a MODE value and, as the case requires, the
 * survey, questionnaire, entity and coordinates. A long press on a Survey offers editing it, on an
 * Entity the questionnaires of its type, and anywhere else the loaded top-level questionnaires for
 * a new survey at that point. The GQGLayer it owns is created, shown and hidden according to
 * SHOW_SURVEYS, and SURVEY_TYPE is passed to it as a filter.
 */
package dz.geocontact.pro.plugin;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.activeandroid.loader.ModelLoader;
import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.newui.survey.SurveyActivity;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.Questionnaire;
import dz.geocontact.pro.database.Survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandPlugin;
import net.norlalix.plus.OsmandSettings;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.views.OsmandMapTileView;

import org.json.JSONException;
import org.json.JSONObject;

public class GQGPlugin extends OsmandPlugin {

    private static final String ID = "dz.geocontact.gqg";
    private OsmandApplication app;
    private GQGLayer layer;

    /**
     * Global preference, default true; updateLayers reads it to decide whether the layer is on the
     * map.
     */
    public final OsmandSettings.OsmandPreference<Boolean> SHOW_SURVEYS;
    /**
     * Global preference, default 0, passed to the layer through setFilter; selectPOIFilterLayer
     * resets it to 0.
     */
    public final OsmandSettings.OsmandPreference<Long> SURVEY_TYPE;

    /**
     * Questionnaires offered for a long press on empty map. Only QuestLoader.onLoadFinished fills
     * it and onLoaderReset empties it, so it stays empty until the first load finishes.
     */
    private List<Questionnaire> list = new ArrayList<>();

    public GQGPlugin(OsmandApplication app) {
        this.app = app;
        SHOW_SURVEYS = app.getSettings().registerBooleanPreference("geocontact_show_surveys", true).makeGlobal();
        SURVEY_TYPE = app.getSettings().registerLongPreference("geocontact_survey_type", 0l).makeGlobal();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean init(final OsmandApplication app) {
        return true;
    }


    @Override
    public void mapActivityCreate(MapActivity activity) {
        // Loader id 9384 identifies this loader within the activity's LoaderManager, and
        // initLoader reuses an existing loader with that id instead of creating a second one.
        QuestLoader loader = new QuestLoader(activity);
        activity.getLoaderManager().
                initLoader(9384, null, loader);

    }

    public void reinit() {
        // Before registerLayers has created a layer there is nothing to reload, so the call is
        // skipped.
        if (layer != null)
            layer.initList();
    }

    @Override
    public void registerMapContextMenuActions(final MapActivity mapActivity, final double latitude, final double longitude, ContextMenuAdapter adapter, final Object selectedObj) {
        // registerMenu accepts any Activity, so the same menu can be built outside a MapActivity.
        registerMenu(mapActivity, latitude, longitude, adapter, selectedObj);
    }

    public void registerMenu(final Activity mapActivity, final double latitude, final double longitude, ContextMenuAdapter adapter, final Object selectedObj) {
        // The selected object picks one of three menus: a Survey, an Entity, or anything else,
        // including no object at all.
        if (selectedObj instanceof Survey) {
            final Survey survey = (Survey) selectedObj;
            // The item id is the survey's questId as an int. MODE 2 is also the value this class
            // passes for the Valider action.
            adapter.registerSelectedItemWithStringName(survey.getQuestId().intValue(), "Editer " + survey.getQuestName(), -1,
                    0, new ContextMenuAdapter.OnContextMenuClick() {
                        @Override
                        public void onContextMenuClick(int id, int pos, boolean isChecked, DialogInterface dialog) {

                            Intent i = new Intent(mapActivity, SurveyActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("SURVEY", survey);
                            bundle.putInt("MODE", 2);
                            i.putExtras(bundle);
                            mapActivity.startActivity(i);
                        }
                    }, -1);

        } else if (selectedObj instanceof Entity) {
            // Only questionnaires whose typeId equals the entity's typeId are listed; if none
            // match, no items are added for this entity.
            List<Questionnaire> questionnaires = new Select().from(Questionnaire.class).where("typeId = ?", ((Entity) selectedObj).getTypeId()).execute();

            final List<Questionnaire> finalQuestionnaires = questionnaires;
            ContextMenuAdapter.OnContextMenuClick listener = new ContextMenuAdapter.OnContextMenuClick() {
                @Override
                public void onContextMenuClick(int resId, int pos, boolean isChecked, DialogInterface dialog) {
                    for (Questionnaire questionnaire : finalQuestionnaires) {
                        // The clicked item's id is compared with the database id that each item
                        // was registered with below, and the first match opens newSurveyForEntity.
                        if (resId == questionnaire.getId().intValue()) {
                            newSurveyForEntity(mapActivity, (Entity) selectedObj, questionnaire, latitude, longitude);
                            break;
                        }
                    }
                }
            };
            for (Questionnaire questionnaire : questionnaires) {
                adapter.registerSelectedItemWithStringName(questionnaire.getId().intValue(), questionnaire.getName(), -1,
                        R.drawable.ic_description, listener, -1);
            }


        } else {

            ContextMenuAdapter.OnContextMenuClick listener = new ContextMenuAdapter.OnContextMenuClick() {
                @Override
                public void onContextMenuClick(int id, int pos, boolean isChecked, DialogInterface dialog) {
                    // Unlike the entity branch, this reads the field list at click time, so it
                    // reflects the latest load rather than the one present when the menu was
                    // built.
                    for (Questionnaire questionnaire : list) {
                        if (id == questionnaire.getId().intValue()) {
                            Intent i = new Intent(mapActivity, SurveyActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("QUESTIONNAIRE", questionnaire);
                            bundle.putDouble("LATITUDE", latitude);
                            bundle.putDouble("LONGITUDE", longitude);
                            // MODE 1 goes with every new-survey start in this class; here the
                            // bundle carries only the point and no ENTITY.
                            bundle.putInt("MODE", 1);
                            i.putExtras(bundle);
                            mapActivity.startActivity(i);
                            break;
                        }
                    }

                }
            };
            for (Questionnaire questionnaire : list) {
                adapter.registerSelectedItemWithStringName(questionnaire.getId().intValue(), questionnaire.getName(), -1, R.drawable.ic_description, listener, -1);
            }
        }

    }

    /**
     * Decides how to open a survey for an entity and questionnaire by looking up two existing
     * surveys. If neither is found, it starts a new survey directly. Otherwise a dialog titled
     * with the questionnaire name offers Voir Dernier when a synchronised survey exists, Valider
     * when a pending one exists, and Nouveau only when no pending one exists. For example, a
     * synchronised survey with no pending one gives Voir Dernier and Nouveau, while a pending
     * survey alone gives just Valider.
     */
    public static void newSurveyForEntity(final Context context, final Entity entity, final Questionnaire questionnaire, final double latitude, final double longitude) {

        // executeSingle yields one matching row or null. lastSurvey is the latest synchronised
        // survey (synch = 1) and notValidatedSurvey is a pending one (valid = 0), both for this
        // entity and questionnaire.
        final Survey lastSurvey = new Select().from(Survey.class).where("entityUUID = ? AND questId = ? AND synch = ?", entity.getUuid(), questionnaire.getQuestId(), 1).orderBy("date DESC").executeSingle();
        // This query has no orderBy, so when several pending surveys exist, the one executeSingle
        // returns depends on the query's row order.
        final Survey notValidatedSurvey = new Select().from(Survey.class).where("entityUUID = ? AND questId = ? AND valid = ?", entity.getUuid(), questionnaire.getQuestId(), 0).executeSingle();
        if (notValidatedSurvey != null || lastSurvey != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(questionnaire.getName());

            if (lastSurvey != null)
                builder.setPositiveButton("Voir Dernier", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent i = new Intent(context, SurveyActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SURVEY", lastSurvey);
                        // MODE 0 appears only here, for opening the latest synchronised survey.
                        bundle.putInt("MODE", 0);
                        i.putExtras(bundle);
                        context.startActivity(i);
                    }
                });

            if (notValidatedSurvey != null)
                builder.setNeutralButton("Valider", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(context, SurveyActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SURVEY", notValidatedSurvey);
                        bundle.putInt("MODE", 2);
                        i.putExtras(bundle);
                        context.startActivity(i);
                    }
                });

            // From this dialog, a new survey can be started only while no pending survey exists.
            if (notValidatedSurvey == null)

                builder.setNegativeButton("Nouveau", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(context, SurveyActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("QUESTIONNAIRE", questionnaire);
                        bundle.putSerializable("ENTITY", entity);
                        bundle.putDouble("LATITUDE", latitude);
                        bundle.putDouble("LONGITUDE", longitude);
                        bundle.putInt("MODE", 1);
                        i.putExtras(bundle);
                        context.startActivity(i);
                    }
                });
            builder.show();

        } else {
            // This is the same bundle as the Nouveau button, used when neither survey exists, so
            // no dialog is shown.
            Intent i = new Intent(context, SurveyActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("QUESTIONNAIRE", questionnaire);
            bundle.putSerializable("ENTITY", entity);
            bundle.putDouble("LATITUDE", latitude);
            bundle.putDouble("LONGITUDE", longitude);
            bundle.putInt("MODE", 1);
            i.putExtras(bundle);
            context.startActivity(i);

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

    @Override
    public void registerLayers(MapActivity activity) {
        // Removing the previous layer first keeps repeated calls from leaving two layers on the
        // map view; 3.6f is the same value updateLayers uses when it re-adds the layer.
        if (layer != null)
            activity.getMapView().removeLayer(layer);
        layer = new GQGLayer();
        activity.getMapView().addLayer(layer, 3.6f);
    }

    @Override
    public void registerLayerContextMenuActions(final OsmandMapTileView mapView, ContextMenuAdapter adapter, final MapActivity mapActivity) {
        ContextMenuAdapter.OnContextMenuClick listener =
                new ContextMenuAdapter.OnContextMenuClick() {
                    @Override
                    public void onContextMenuClick(int itemId, int pos, boolean isChecked, DialogInterface dialog) {
                        // Only the questionnaire layer item is handled here; any other item id
                        // does nothing.
                        if (itemId == R.string.layer_questionnaire) {
                            if (isChecked) {
                                // selectPOIFilterLayer calls updateLayers while SHOW_SURVEYS still
                                // holds its old value; the updateLayers call below then applies
                                // the new one.
                                selectPOIFilterLayer(mapView, mapActivity);
                            }
                            SHOW_SURVEYS.set(isChecked);
                            updateLayers(mapView, mapActivity);
                        }
                    }
                };
        // The checkbox state comes from SHOW_SURVEYS, with 1 for checked and 0 for unchecked.
        adapter.registerSelectedItem(R.string.layer_questionnaire, SHOW_SURVEYS.get() ? 1 : 0, R.drawable.ic_description, listener, 2);
    }

    private void selectPOIFilterLayer(OsmandMapTileView mapView, MapActivity activity) {
        List<String> listNames = new ArrayList<>();
        List<Questionnaire> list;

        list = new Select().from(Questionnaire.class).execute();
        for (Questionnaire type : list) {
            listNames.add(type.getName());
        }
        listNames.add(0, "Tout");
        // Whenever the layer is switched on, the type filter is reset to 0 and the map is
        // refreshed so the change is drawn.
        SURVEY_TYPE.set(0l);
        updateLayers(mapView, activity);
        activity.getMapView().refreshMap();
    }


    @Override
    public void updateLayers(OsmandMapTileView mapView, MapActivity activity) {
        if (SHOW_SURVEYS.get()) {
            // registerLayers both creates and adds the layer, so the contains check below then
            // finds it already present.
            if (layer == null) {
                registerLayers(activity);
            }
            // The filter is pushed on every update, so a changed SURVEY_TYPE reaches the layer
            // even when it is already shown.
            layer.setFilter(SURVEY_TYPE.get());
            if (!mapView.getLayers().contains(layer)) {
                mapView.addLayer(layer, 3.6f);
            }
        } else {
            if (layer != null) {
                // The layer object is kept after removal, so turning the preference back on
                // re-adds the same instance.
                mapView.removeLayer(layer);
            }
        }
    }


    /**
     * Fills the plugin's list from the Questionnaire table through ModelLoader and narrows it to
     * the questionnaires offered on an empty-map long press.
     */
    class QuestLoader implements LoaderManager.LoaderCallbacks<List<Questionnaire>> {
        private Activity activity;

        QuestLoader(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Loader<List<Questionnaire>> onCreateLoader(int id, Bundle bundle) {
            return new ModelLoader<Questionnaire>(activity, Questionnaire.class, true);
        }

        @Override
        public void onLoadFinished(Loader<List<Questionnaire>> loader, List<Questionnaire> data) {
            // The list is rebuilt from scratch on each load, so entries from an earlier load never
            // remain.
            list.clear();
            Set<Long> ids = new HashSet<>();
            for (Questionnaire questionnaire : data) {
                try {
                    // Each questionnaire's children text is parsed as a JSON object whose keys are
                    // read as questIds. Text that fails to parse is logged and adds no ids, but
                    // that questionnaire can still be listed.
                    JSONObject children = new JSONObject(questionnaire.getChildren());
                    if (children != null) {

                        Iterator<String> iterator = children.keys();
                        while (iterator.hasNext()) {
                            // Keys are parsed as longs so that they can be compared with
                            // getQuestId below.
                            ids.add(Long.parseLong(iterator.next()));
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sorting by name, ignoring case, orders the menu alphabetically, for example alpha,
            // Beta, gamma.
            Collections.sort(data, new Comparator<Questionnaire>() {
                @Override
                public int compare(Questionnaire quest, Questionnaire quest2) {

                    return quest.getName().compareToIgnoreCase(quest2.getName());
                }
            });

            for (Questionnaire questionnaire : data) {
                // A questionnaire is kept only if it has no positive typeId and its questId is not
                // a key in any children object. For example, if questionnaire A's children has the
                // key 7, the questionnaire with questId 7 is left out even when its typeId is
                // null.
                if ((questionnaire.getTypeId() == null || questionnaire.getTypeId() <= 0) && !ids.contains(questionnaire.getQuestId())){
                    list.add(questionnaire);
                }
            }

        }

        @Override
        public void onLoaderReset(Loader<List<Questionnaire>> listLoader) {
            // Once the loader is reset its data is no longer used, so the menu offers no
            // questionnaires until the next load.
            list.clear();
        }
    }

}
