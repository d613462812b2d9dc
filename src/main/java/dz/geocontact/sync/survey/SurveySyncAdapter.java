/*
 * Synchronizes rows of the Survey table in both directions through raw SQLite. onPerformSync first
 * posts each valid survey not yet synchronized, one blocking request per row, and marks every
 * accepted one as synchronized. Unless the upload extra is set, it then pulls changes: it sends
 * the last-sync timestamp with all local uuids, deletes the uuids the server lists, and inserts or
 * replaces the surveys it returns. Finally it stores the server's new timestamp. Every server call
 * waits on a RequestFuture, so each step finishes before the next begins.
 */
package dz.geocontact.sync.survey;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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
import dz.geocontact.volley.Request;
import dz.geocontact.volley.toolbox.GsonRequest;
import dz.geocontact.volley.toolbox.JsonObjectRequest;
import dz.geocontact.volley.toolbox.RequestFuture;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveySyncAdapter extends AbstractThreadedSyncAdapter {

    Context mContext;
    ContentResolver mContentResolver;

    public SurveySyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.mContext = context;
        mContentResolver = context.getContentResolver();
    }

    public SurveySyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        //First try to send survey created offline
        SQLiteDatabase db = Cache.openDatabase();
        send(db);
        // getBoolean returns false when the extra is absent, so a pull follows unless the caller
        // asks for upload only.
        boolean isUpload = extras.getBoolean("upload");
        if (!isUpload) {
            get(db);
        }
    }

    private void send(SQLiteDatabase db) {
        //all survey that are not sync
        Cursor cursor = db.query("Survey", null, "synch = ? AND valid = ?", new String[]{"0", "1"}, null, null, "parentUuid ASC");
        // Rows are sent in parentUuid order. SQLite sorts NULLs first, so surveys without a parent
        // go before those that have one.
        sendSurveys(cursor, db);
    }

    private void get(final SQLiteDatabase db) {
        try {
            List<Long> ids = getUuids(db);
            JSONObject reqObj = new JSONObject();
            // The server answers with what changed since this timestamp, measured against the
            // uuids the device already holds.
            reqObj.put("timestamp", SyncPlugin.SURVEY_LAST_SYNC.get());
            reqObj.put("ids", new JSONArray(ids));
            SyncUtil res = blockingGsonReq(ConstantsUtil.getSurveyChanges(), reqObj);
            // The new timestamp is stored only after the deletes and inserts succeed. An exception
            // here keeps the old timestamp, so the next sync asks for the same changes again.
            delete(db, res.getToDelete());
            persistResult(db, res.getToGet());
            //timestamp
            SyncPlugin.SURVEY_LAST_SYNC.set(res.getTimestamp());
        } catch (NullPointerException e) {
            // A null SyncUtil or a missing list from the reply surfaces as this exception, and the
            // timestamp stays unchanged.
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    private void persistResult(SQLiteDatabase db, List<ContentValues> toGet) {
        if (toGet.size() > 0) {
            for (ContentValues values : toGet) {
                // CONFLICT_REPLACE removes any row that clashes on a unique constraint and inserts
                // the new values in its place.
                db.insertWithOnConflict("Survey", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    private List<Long> getUuids(SQLiteDatabase db) {
        // Returns the uuid of every row, synchronized or not, read as a number.
        Cursor cursor = db.query("Survey", new String[]{"uuid"}, null, null, null, null, null);
        List<Long> toReturn = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                toReturn.add(cursor.getLong(cursor.getColumnIndex("uuid")));
            } while (cursor.moveToNext());
        }
        return toReturn;
    }

    public static SyncUtil blockingGsonReq(String url, JSONObject jsonReq) throws InterruptedException, ExecutionException {
        RequestFuture<SyncUtil> future = RequestFuture.newFuture();
        GsonBuilder builder = new GsonBuilder();
        // This lets Gson build the ContentValues elements inside SyncUtil through
        // SurveyDeserializer.
        builder.registerTypeAdapter(ContentValues.class, new SurveyDeserializer());
        // The future serves as both the success and the error listener, so an error reply makes
        // get throw ExecutionException.
        GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(url, SyncUtil.class, builder, jsonReq, future, future);
        future.setRequest(req);
        GeoContactUtil.addToRequestQueue(req);
        return future.get(); // this will block
    }

    /**
     * Maps server fields to Survey columns: entityUuid becomes entityUUID and dateCreated becomes
     * date. questId, questName, dateCreated and json must be present, or a NullPointerException is
     * thrown.
     */
    private static class SurveyDeserializer implements JsonDeserializer<ContentValues> {
        @Override
        public ContentValues deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            ContentValues value = new ContentValues();
            JsonObject obj = (JsonObject) json;
            value.put("questId", obj.get("questId").getAsLong());
            value.put("questName", obj.get("questName").getAsString());
            if (obj.has("entityUuid") && !obj.get("entityUuid").isJsonNull()) {
                value.put("entityUUID", obj.get("entityUuid").getAsString());
            }
            value.put("date", obj.get("dateCreated").getAsLong());
            // Rows from the server are stored as synchronized and valid, so send never posts them
            // back.
            value.put("synch", true);
            value.put("valid", true);
            // The json field is stored as serialized JSON text, not as a parsed value.
            value.put("json", obj.get("json").toString());
            if(obj.has("uuid") && !obj.get("uuid").isJsonNull()){
                value.put("uuid", obj.get("uuid").getAsString());
            }
            return value;
        }
    }

    private void delete(SQLiteDatabase db, List<Long> ids) throws JSONException {
        // The ids are numbers placed directly into the IN list: [3, 9] gives uuid IN (3, 9).
        String args = TextUtils.join(", ", ids);
        db.delete("Survey", String.format("uuid IN (%s)", args), null);
    }

    /**
     * Posts each row under the server's field names, such as questId as idQuest and date as
     * dateCreationMobile. Optional entity and parent uuids are sent only when the column is not
     * NULL.
     */
    public void sendSurveys(Cursor cursor, SQLiteDatabase db) {
        if (cursor.moveToFirst()) {
            do {
                try {
                    JSONObject obj = new JSONObject();
                    // _id, not uuid, identifies the row to mark after the post.
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    obj.put("json", cursor.getString(cursor.getColumnIndex("json")));
                    obj.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                    obj.put("idQuest", cursor.getLong(cursor.getColumnIndex("questId")));
                    int idEntity = cursor.getColumnIndex("entityUUID");
                    if (!cursor.isNull(idEntity)) {
                        obj.put("entityUuid", cursor.getString(idEntity));
                    }
                    int idParent = cursor.getColumnIndex("parentUuid");
                    if (!cursor.isNull(idParent)) {
                        obj.put("parentUuid", cursor.getString(idParent));
                    }
                    obj.put("clongitude", cursor.getDouble(cursor.getColumnIndex("creationLongitude")));
                    obj.put("clatitude", cursor.getDouble(cursor.getColumnIndex("creationLatitude")));
                    obj.put("longitude", cursor.getDouble(cursor.getColumnIndex("longitude")));
                    obj.put("latitude", cursor.getDouble(cursor.getColumnIndex("latitude")));
                    obj.put("dateCreationMobile", cursor.getLong(cursor.getColumnIndex("date")));
                    obj.put("dateValidationMobile", cursor.getLong(cursor.getColumnIndex("validationDate")));
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, ConstantsUtil.postSurvey(), obj, future, future);
                    GeoContactUtil.addToRequestQueue(req);
                    // This blocks until the post finishes. An error reply throws
                    // ExecutionException, which is caught below so the remaining rows are still
                    // sent.
                    future.get();
                    // Only a 200 marks the row synchronized. Any other outcome leaves synch at 0,
                    // so the next send retries the row.
                    if (future.getStatusCode() == 200) {
                        ContentValues values = new ContentValues();
                        values.put("synch", true);
                        db.update("Survey", values, "_id=" + id, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
    }
}
