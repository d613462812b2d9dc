/*
 * Downloads company records into the local "Entreprises" table on every sync. It posts an empty
 * JSON object and blocks for the reply. It then inserts or replaces each returned record and saves
 * the reply's timestamp in SyncPlugin.ENTREPRISE_LAST_SYNC. Unlike the client download, it sends
 * no ids or timestamp and deletes nothing. A nested deserializer splits each record's combined
 * value string into phone, company name and an optional uuid column.
 */
package dz.geocontact.logistics.sync.entreprise;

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

import org.json.JSONObject;

public class EntrepriseSyncAdapter extends AbstractThreadedSyncAdapter {

    public EntrepriseSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public EntrepriseSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {

        // There is no check of the extras, so every sync request runs the download.
        SQLiteDatabase db = Cache.openDatabase();
        get(db);

    }

    private void get(SQLiteDatabase db) {

        try {

            // The request body stays empty; no local ids or stored timestamp are sent.
            JSONObject reqObj = new JSONObject();

            SyncUtil res;

            //get from serveur

            res = blockingGsonReq(ConstantsUtil.getEntrepriseChange(), reqObj);

            //persist res

            persistResult(db, res.getToGet());

            //update entreprise last sync

            SyncPlugin.ENTREPRISE_LAST_SYNC.set(res.getTimestamp());


        } catch (NullPointerException e) {
            // A null reply or a null toGet list ends up here, and the stored timestamp is left
            // unchanged.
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
     * CONFLICT_REPLACE deletes any row clashing on a unique or primary key before inserting.
     * Re-sent records therefore overwrite rather than duplicate when the table declares such a
     * key. An empty list writes nothing.
     */
    private void persistResult(SQLiteDatabase dbContent, List<ContentValues> toGet) throws RemoteException {
        final String TABLE = "Entreprises";
        if (toGet.size() > 0) {
            for (ContentValues val : toGet) {
                dbContent.insertWithOnConflict(TABLE, null, val, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    private List<Long> getIds(SQLiteDatabase db) throws RemoteException {
        final String TABLE = "Entreprises";
        String[] projection = {
                "entrepriseID",
        };

        Cursor cursor = db.query(TABLE, projection, null, null, null, null, null);

        List<Long> toReturn = new ArrayList<Long>();

        if (cursor.moveToFirst()) {
            do {
                toReturn.add(cursor.getLong(cursor.getColumnIndex("entrepriseID")));
            } while (cursor.moveToNext());
        }
        return toReturn;
    }

    /**
     * Same blocking pattern as the client download, but ContentValues entries are built by
     * EntrepriseDeserializer. get() waits with no timeout, so the caller's thread blocks until the
     * reply or failure arrives.
     */
    public static SyncUtil blockingGsonReq(String url, JSONObject jsonReq) throws InterruptedException, ExecutionException {
        RequestFuture<SyncUtil> future = RequestFuture.newFuture();

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ContentValues.class, new EntrepriseDeserializer());
        GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(url, SyncUtil.class, builder, jsonReq, future, future);
        future.setRequest(req);
        GeoContactUtil.addToRequestQueue(req);
        return future.get();
    }

    /**
     * Maps one server record to "Entreprises" columns, renaming "id" to entrepriseID. The "id" and
     * "value" keys must be present and non-null, or a runtime exception is thrown.
     */
    private static class EntrepriseDeserializer implements JsonDeserializer<ContentValues> {

        @Override
        public ContentValues deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {

            ContentValues value = new ContentValues();
            JsonObject obj = (JsonObject) json;

            value.put("entrepriseID", obj.get("id").getAsLong());
            // The full combined string is kept too, alongside the parts split out below.
            value.put("value", obj.get("value").getAsString());

            // value is "tel_- _ -_raison sociale[_- _ -_uuid]"
            String[] values = obj.get("value").getAsString().split("_- _ -_");
            System.out.println("avec UUID:" + obj.get("value"));
            // The separator holds no regex metacharacters, so split matches it literally. "A_- _
            // -_B" gives tel A and rs B. A value with no separator has only one part, so values[1]
            // throws.
            value.put("rs", values[1]);
            value.put("tel", values[0]);
            // The uuid is stored only when there are exactly three parts; with four or more it is
            // left out.
            if (values.length == 3)
                value.put("uuid", values[2]);

            // Marks each downloaded row as coming from the server.
            value.put("synch", true);

            return value;
        }
    }
}
