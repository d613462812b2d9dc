/*
 * Pulls client changes from the server into the local "Client" table during a sync. Unless the
 * "upload" extra is true, it does the following on the sync thread. It collects every local
 * clientID and posts them with the stored client sync timestamp, then blocks for the reply. It
 * deletes the rows the reply marks for deletion, inserts or replaces the returned rows, and
 * finally stores the reply's timestamp. Gson parses the reply, and a nested deserializer turns
 * each client object into column values. Any caught exception is printed and ends the pass before
 * the timestamp is saved, so the next sync starts again from the same point.
 */
package dz.geocontact.logistics.sync.client;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dz.geocontact.sync.SyncPlugin;
import dz.geocontact.sync.util.SyncUtil;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.toolbox.GsonRequest;
import dz.geocontact.volley.toolbox.RequestFuture;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSyncAdapter extends AbstractThreadedSyncAdapter {

    public ClientSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public ClientSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // Rows are read and written directly through ActiveAndroid's open database, not through
        // the provider client passed in.
        SQLiteDatabase db = Cache.openDatabase();

        // A missing "upload" extra reads as false, so a plain sync request downloads. With
        // "upload" set to true, this adapter does nothing.
        if (!extras.getBoolean("upload")) {
            get(db);
        }
    }

    /**
     * Deleting comes before inserting. An id that appears in both reply lists therefore ends up
     * present, with the new values. The timestamp is stored last, so it only advances after both
     * writes have run.
     */
    private void get(SQLiteDatabase db) {

        try {

            // Every local id is sent, not just changed ones. An empty table sends an empty JSON
            // array.
            List<Long> ids = getIds(db);


            JSONObject reqObj = new JSONObject();
            reqObj.put("timestamp", SyncPlugin.CLIENT_LAST_SYNC.get());
            reqObj.put("ids", new JSONArray(ids));

            SyncUtil res;


            // Blocks this sync thread until the server answers or the request fails.
            res = blockingGsonReq(ConstantsUtil.getClientChanges(),reqObj);


            /*
             * delete old clients
             */
            delete(db, res.getToDelete());


            /*
             * add updated
             */
            persistResult(db, res.getToGet());

            /*
             * update client last sync
             */
            SyncPlugin.CLIENT_LAST_SYNC.set(res.getTimestamp());


        } catch (NullPointerException e) {
            // A reply whose lists are null ends up here, for example through toGet.size() or
            // joining a null id list.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * CONFLICT_REPLACE deletes any row that clashes on a unique or primary key and then inserts
     * the new one. Columns the deserializer skipped therefore take their defaults, not their old
     * values. An empty list writes nothing.
     */
    private void persistResult(SQLiteDatabase dbContent, List<ContentValues> toGet) throws RemoteException {
        final String TABLE = "Client";
        if (toGet.size() > 0) {
            for (ContentValues val : toGet) {
                dbContent.insertWithOnConflict(TABLE, null, val, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * Reads the clientID of every row in the table. An empty table yields an empty list.
     */
    private List<Long> getIds(SQLiteDatabase db) throws RemoteException {
        final String TABLE = "Client";
        String[] projection = {
                "clientID",
        };
        Cursor cursor = db.query(TABLE, projection, null, null, null, null, null);

        List<Long> toReturn = new ArrayList<Long>();

        if (cursor.moveToFirst()) {
            do {
                toReturn.add(cursor.getLong(cursor.getColumnIndex("clientID")));
            } while (cursor.moveToNext());
        }
        return toReturn;
    }

    /**
     * The future is registered as both success and error listener. get() then returns the parsed
     * SyncUtil or throws ExecutionException wrapping the failure. It waits with no timeout, so it
     * must run on a thread that may block.
     */
    public static SyncUtil blockingGsonReq(String url, JSONObject jsonReq) throws InterruptedException, ExecutionException {
        RequestFuture<SyncUtil> future = RequestFuture.newFuture();

        GsonBuilder builder = new GsonBuilder();
        // Every ContentValues inside the SyncUtil reply, such as the toGet entries, is built by
        // ClientDeserializer.
        builder.registerTypeAdapter(ContentValues.class, new ClientDeserializer());
        GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(url, SyncUtil.class, builder, jsonReq, future, future);
        future.setRequest(req);
        GeoContactUtil.addToRequestQueue(req);
        return future.get();
    }

    /**
     * The ids are joined into one SQL list: [3, 7] becomes "clientID IN (3, 7)". An empty list
     * gives "IN ()", which SQLite accepts and which matches no row.
     */
    private void delete(SQLiteDatabase db, List<Long> ids) throws JSONException, RemoteException {
        final String TABLE = "Client";

        String args = TextUtils.join(", ", ids);
        db.delete(TABLE, String.format("clientID IN (%s)", args), null);
    }

    /**
     * Maps one server client object to "Client" columns, renaming "id" to clientID. The required
     * keys id, uuid, clientCategory and isLimited must be present and non-null, or a runtime
     * exception is thrown. The optional keys must still be present, because obj.get returns null
     * for absent keys. An explicit JSON null leaves that column out.
     */
    private static class ClientDeserializer implements JsonDeserializer<ContentValues> {

        @Override
        public ContentValues deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {

            ContentValues value = new ContentValues();
            JsonObject obj = (JsonObject) json;

            value.put("clientID", obj.get("id").getAsLong());
            value.put("uuid", obj.get("uuid").getAsString());
            value.put("clientCategory", obj.get("clientCategory").getAsString());
            // Marks each downloaded row as coming from the server.
            value.put("synch", true);

            if (!obj.get("creditLimit").isJsonNull())
                value.put("creditLimit", obj.get("creditLimit").getAsDouble());


            if (!obj.get("creditBalance").isJsonNull())
                value.put("creditBalance", obj.get("creditBalance").getAsDouble());


            // The nested JSON is stored as raw text; for example, an entities array is kept as its
            // JSON string.
            if (!obj.get("entities").isJsonNull())
                value.put("entities", obj.get("entities").toString());


            if (!obj.get("ref").isJsonNull())
                value.put("ref", obj.get("ref").getAsString());


            if (!obj.get("paymentHistory").isJsonNull())
                value.put("paymentHistory", obj.get("paymentHistory").toString());


            if (!obj.get("orderHistory").isJsonNull())
                value.put("orderHistory", obj.get("orderHistory").toString());


            if (!obj.get("deliveryHistory").isJsonNull())
                value.put("deliveryHistory", obj.get("deliveryHistory").toString());

            value.put("isLimited", obj.get("isLimited").getAsBoolean());

            return value;
        }
    }
}
