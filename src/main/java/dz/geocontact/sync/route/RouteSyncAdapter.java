/*
 * Keeps the local Route table and the route .obf files in the app root folder in step with the
 * server. onPerformSync posts the local routes, and the response listener compares them by name
 * with the server's list: routes the server lacks are deleted along with their file, and newer or
 * unknown routes are collected. getObf then downloads the collected ids as one archive on a
 * separate thread. Only after that archive has been unzipped are the Route rows saved or updated,
 * in one transaction. Errors are logged and are not recorded in syncResult.
 */
package dz.geocontact.sync.route;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import dz.geocontact.pro.database.Route;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.VolleyError;
import dz.geocontact.volley.toolbox.DownloadRequest;
import dz.geocontact.volley.toolbox.JsonArrayRequest;
import dz.geocontact.volley.toolbox.RequestFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteSyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String TAG = RouteSyncAdapter.class.getName();

    public RouteSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public RouteSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        try {
            JSONObject obj = new JSONObject();
            // The listener reads this list when the reply arrives. ids and updatedRoute are filled
            // there and later read by the download thread.
            final List<Route> list = new Select().from(Route.class).execute();
            final List<Long> ids = new ArrayList<Long>();
            final List<Route> updatedRoute = new ArrayList<Route>();
            JSONArray jsonRoute = new JSONArray(list);
            obj.put("route", jsonRoute);
            Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>(
            ) {

                @Override
                public void onResponse(JSONArray listRoutes, int statusCode) {
                    List<JSONObject> listroute = asList(listRoutes);
                    // Any other status leaves local rows and files untouched.
                    if (statusCode == 200) {
                        // Example: local "12" with timestamp 100 matches a server entry "12" with
                        // timestamp 150, so it is queued with 150. Local "7" has no server entry,
                        // so 7.obf and its row are deleted. A server-only "30" is queued by the
                        // loop after this one.
                        for (Route route : list) {
                            final String tempname = route.getName();
                            Long localTimestamp = route.getTimestamp();
                            boolean found = false;
                            //is it deleted?
                            for (int i = 0; i < listroute.size(); i++) {
                                try {
                                    JSONObject resRoute = listroute.get(i);
                                    // Both values are read through toString, so numeric and string
                                    // JSON values both parse. A missing key throws JSONException,
                                    // which skips only that entry.
                                    Long timestamp = Long.parseLong(resRoute.get("timestamp").toString());
                                    String name = resRoute.get("name").toString();
                                    if (name.equals(tempname)) {
                                        if (timestamp > localTimestamp) {
                                            updatedRoute.add(new Route(name, timestamp));
                                        }
                                        // Removing the match keeps it from pairing with another
                                        // local route. It also leaves listroute holding only
                                        // server routes with no local row. The break exits before
                                        // the shifted indexes could skip an element.
                                        listroute.remove(i);
                                        found = true;
                                        break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // No server entry has this name, so the map file and the row are both
                            // removed.
                            if (!found) {
                                //delete
                                deleteObf(route.getName());
                                route.delete();
                            }
                        }

                        // Leftover entries are routes that exist only on the server and are always
                        // queued. An entry missing its name or timestamp throws in getString or
                        // getLong and is skipped.
                        for (int i = 0; i < listroute.size(); i++) {
                            try {
                                JSONObject resRoute = listroute.get(i);
                                updatedRoute.add(new Route(resRoute.getString("name"), resRoute.getLong("timestamp")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (updatedRoute.size() > 0) {
                            for (Route route : updatedRoute) {
                                // Route names must be numeric strings, because they are parsed as
                                // the ids sent in the download query. A non-numeric name throws
                                // NumberFormatException here.
                                ids.add(Long.parseLong(route.getName()));
                            }
                            // getObf blocks until the download completes, so it runs on its own
                            // thread rather than on the listener's.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Waits for the download, so a failed one saves no row
                                    // and the next sync asks for the routes again.
                                    if (!getObf(ids))
                                        return;
                                    ActiveAndroid.beginTransaction();
                                    try {
                                        for (Route route : updatedRoute) {
                                            // Rows are matched by name. An existing route only
                                            // gets the newer timestamp, and a missing one is
                                            // inserted.
                                            Boolean check = new Select().from(Route.class).where("name = ?", route.name).exists();
                                            if (check) {
                                                new Update(Route.class)
                                                        .set("timestamp = ?", route.getTimestamp())
                                                        .where("name = ?", route.name)
                                                        .execute(); // update
                                            } else {
                                                route.save(); // save
                                            }
                                        }
                                        ActiveAndroid.setTransactionSuccessful();
                                    } finally {
                                        // If an exception skips setTransactionSuccessful,
                                        // endTransaction rolls back, so no partial set of rows is
                                        // written.
                                        ActiveAndroid.endTransaction();
                                    }
                                }
                            });
                            t.start();
                        }
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("OBF", "Server response", error);
            }
        };

            // obj carries the local routes under "route". The reply is handled asynchronously, so
            // onPerformSync returns before any comparison runs.
            JsonArrayRequest req = new JsonArrayRequest(ConstantsUtil.getRoutesChanges(), obj, listener, errorListener);
            GeoContactUtil.addToRequestQueue(req);
        } catch (Exception e) {
            Log.e("Sync", "Starting obf sync", e);
        }
    }

    /**
     * Copies the array into a new mutable list, which the listener can shrink without touching the
     * JSONArray. Elements that are not JSON objects make optJSONObject return null and are left
     * out.
     */
    public static List<JSONObject> asList(final JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Requests all routes in one download as a comma-separated id list, e.g. [12, 7, 30] becomes
     * "?route=12,7,30", and waits for it; false if it failed. listids must not be empty, because
     * reading the last element fails on an empty list. The only caller checks this first.
     */
    private boolean getObf(List<Long> listids) {
        String id = "";
        // The loop stops one short of the end so that the last id gets no trailing comma. For a
        // single id such as [12], it adds nothing.
        for (int i = 0; i <= listids.size() - 2; i++) {
            id += listids.get(i).toString() + ",";
        }
        id += String.valueOf(listids.get(listids.size() - 1));
        // The archive is written to a fixed temp file and extracted into the root folder, where
        // deleteObf looks for name.obf files.
        File f = new File(GeoContactUtil.getTmpDir().getPath() + File.separator + "tempRoute");
        final File appRoot = GeoContactUtil.getRootFolder();
        String url = ConstantsUtil.getRoutes() + "?route=" + id;
        final RequestFuture<String> done = RequestFuture.newFuture();
        DownloadRequest req = new DownloadRequest(url, f.getPath(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response, int statusCode) {
                // Unzipping happens before the future completes, so getObf returns true only once
                // the files are in place.
                GeoContactUtil.Unzip(appRoot.getPath(), f);
                done.onResponse(response, statusCode);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("OBF", "download", error);
                done.onErrorResponse(error);
            }
        });
        GeoContactUtil.addToRequestQueue(req);
        try {
            // A download error delivered through the future, or an interrupt while waiting, lands
            // in the catch and yields false.
            done.get();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes name.obf from the root folder. The boolean from delete is not checked, so a missing
     * file or failed delete goes unnoticed.
     */
    private void deleteObf(String name) {
        File f = new File(GeoContactUtil.getRootFolder().getPath() + File.separator + name + ".obf");
        f.delete();
    }
}
