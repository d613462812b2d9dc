/*
 * Pulls the product catalogue from the server into the local ProductCRM table, with no send phase.
 * It posts the stored last-sync timestamp and every local productId, then blocks for a SyncUtil
 * reply listing rows to delete and rows to upsert. It applies the deletes, then the upserts, and
 * only then saves the new timestamp.
 */
package dz.geocontact.logistics.sync.product;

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

@SuppressWarnings("ALL")
public class ProductSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * mContext is set only by the two-argument constructor; with the three-argument one it stays
     * null.
     */
    Context mContext;
    ContentResolver mContentResolver;
    /**
     * Set up the sync adapter
     */
    public ProductSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Set up the sync adapter, allowing parallel syncs to be chosen
     */
    public ProductSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Only the pull runs.
        SQLiteDatabase db = Cache.openDatabase();
        //get products
        get(db);
    }

    /**
     * Get products
     */
    private void get(SQLiteDatabase db) {
        // Any caught exception stops the remaining steps, including the timestamp update, so the
        // next sync requests changes from the same timestamp again.
        try {
            /**
             * Get ids from local db
             */
            List<Long> ids = getIds(db);
            JSONObject reqObj = new JSONObject();
            reqObj.put("timestamp", SyncPlugin.PRODUCT_LAST_SYNC.get());
            reqObj.put("ids", new JSONArray(ids));
            /**
             * Get data to get/delete
             */
            SyncUtil res = ProductSyncAdapter.blockingGsonReq(ConstantsUtil.getProductCRM(), reqObj);
            // Deleting before upserting means a productId listed in both toDelete and toGet ends
            // up present with the new values.
            delete(db, res.getToDelete());
            persistResult(db, res.getToGet());
            // Advanced only after both writes completed.
            SyncPlugin.PRODUCT_LAST_SYNC.set(res.getTimestamp());
        } catch (NullPointerException e) {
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
     * Persist result to db
     */
    private void persistResult(final SQLiteDatabase db, List<ContentValues> toGet) throws RemoteException {
        // Each row goes in with CONFLICT_REPLACE, so a clash on a unique key removes the old row
        // and inserts the new one. Columns absent from the values therefore take their defaults
        // rather than keeping old data.
        if (toGet.size() > 0) {
            //get
            for (ContentValues values : toGet) {
                db.insertWithOnConflict(
                        "ProductCRM",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE
                );
            }
        }
    }

    /**
     * return all local ids
     */
    private List<Long> getIds(SQLiteDatabase db) throws RemoteException {
        // Reads productId from every row; an empty table yields an empty list.
        Cursor cursor = db.query(
                "ProductCRM",
                new String[]{"productId"},
                null,
                null,
                null,
                null,
                null
        );
        List<Long> toReturn = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                toReturn.add(cursor.getLong(cursor.getColumnIndex("productId")));
            } while (cursor.moveToNext());
        }
        return toReturn;
    }

    /**
     * Same blocking pattern as in the order sync, but ContentValues are built by
     * ProductDeserializer; get() blocks until a reply, and errors arrive as ExecutionException.
     */
    public static SyncUtil blockingGsonReq(String url, JSONObject jsonReq) throws InterruptedException, ExecutionException {
        RequestFuture<SyncUtil> future = RequestFuture.newFuture();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ContentValues.class, new ProductDeserializer());
        GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(
                url,
                SyncUtil.class, builder, jsonReq, future, future);
        future.setRequest(req);
        GeoContactUtil.addToRequestQueue(req);
        return future.get(); // this will block
    }

    /**
     * delete products
     */
    private void delete(SQLiteDatabase db, List<Long> ids) throws JSONException, RemoteException {
        // For ids [4, 9] the clause becomes "productId IN (4, 9)".
        String args = TextUtils.join(", ", ids);
        db.delete(
                "ProductCRM",
                String.format("productId IN (%s)", args),
                null
        );
    }

    /**
     * Product deserializer
     */
    private static class ProductDeserializer implements JsonDeserializer<ContentValues> {
        @Override
        public ContentValues deserialize(JsonElement json, Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            ContentValues value = new ContentValues();
            final JsonObject obj = (JsonObject) json;
            value.put("productId", obj.get("id").getAsLong());
            value.put("name", obj.get("name").getAsString());
            value.put("productfieldsvalues", obj.get("productfieldsvalues").toString());
            value.put("reference", obj.get("reference").getAsString());
            if (!obj.get("price").isJsonNull())
                value.put("price", obj.get("price").getAsFloat());
            if (!obj.get("description").isJsonNull())
                value.put("description", obj.get("description").getAsString());
            if (!obj.get("tva").isJsonNull())
                value.put("tva", obj.get("tva").getAsDouble());
            if (!obj.get("priceCatalogue").isJsonNull())
                value.put("priceCatalogue", obj.get("priceCatalogue").toString());
            if (!obj.get("category").isJsonNull())
                value.put("category", obj.get("category").getAsString());
            if (!obj.get("defaultImage").isJsonNull())
                value.put("defaultImage", obj.get("defaultImage").getAsString());
            // barcode may be absent altogether; the other optional fields are checked only for a
            // JSON null.
            if (obj.has("barcode") && !obj.get("barcode").isJsonNull())
                value.put("barcode", obj.get("barcode").getAsString());
            return value;
        }
    }
}
