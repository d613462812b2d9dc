/*
 * Keeps the local OrderProduct table in step with a server in two phases on one database handle
 * taken from Cache.openDatabase. First each row with synch 0 is posted on its own, blocking on the
 * reply, and the row is then updated or deleted. Then it pulls changes: it sends the stored
 * last-sync timestamp and every local orderID, upserts the returned rows, deletes the returned
 * orderIDs and saves the new timestamp. Sending first lets the pulled id list include orderIDs the
 * server has just written back.
 */
package dz.geocontact.logistics.sync.orderProduct;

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
import android.util.Log;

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
import dz.geocontact.volley.toolbox.JsonObjectRequest;
import dz.geocontact.volley.toolbox.RequestFuture;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderProductSyncAdapter extends AbstractThreadedSyncAdapter {

    public OrderProductSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public OrderProductSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Errors in the send phase are caught row by row inside sendOrders, so the pull phase
        // still runs after a failed send.
        SQLiteDatabase db = Cache.openDatabase();
        //send orders
        send(db);
        //get orders
        get(db);
    }

    /**
     * Any caught exception ends the pull early and skips the timestamp update, so the next sync
     * asks again from the old timestamp. A null toGet list from the response fails at size() and
     * lands in the NullPointerException catch.
     */
    private void get(SQLiteDatabase db) {
        try {
            /**
             * Get ids from local db
             */
            List<Long> ids = getIds(db);
            JSONObject reqObj = new JSONObject();
            reqObj.put("timestamp", SyncPlugin.ORDER_PRODUCT_LAST_SYNC.get());
            // The array has one entry per local row, for example [12, 15]; rows sharing an orderID
            // repeat it.
            reqObj.put("ids", new JSONArray(ids));
            /**
             * Get data to get/delete
             */
            SyncUtil res = blockingGsonReq(ConstantsUtil.getOrderProductChanges(), reqObj);
            // Upserts run before deletes, so an orderID listed in both ends up removed.
            persistResult(db, res.getToGet());
            //delete
            delete(db, res.getToDelete());
            // Reached only after both writes finished without an exception.
            SyncPlugin.ORDER_PRODUCT_LAST_SYNC.set(res.getTimestamp());
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * CONFLICT_REPLACE makes a row that clashes on a unique key replace the stored one; an empty
     * list writes nothing.
     */
    private void persistResult(SQLiteDatabase db, List<ContentValues> toGet) throws RemoteException {
        if (toGet.size() > 0) {
            //get
            for (ContentValues values : toGet) {
                db.insertWithOnConflict(
                        "OrderProduct",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * return all local order ids
     */
    private List<Long> getIds(SQLiteDatabase db) throws RemoteException {
        // Reads the orderID column of every row with no filter; an empty table yields an empty
        // list.
        Cursor cursor = db.query(
                "OrderProduct",
                new String[]{"orderID"},
                null,
                null,
                null,
                null,
                null
        );
        List<Long> toReturn = new ArrayList<Long>();
        if (cursor.moveToFirst()) {
            do {
                toReturn.add(cursor.getLong(cursor.getColumnIndex("orderID")));
            } while (cursor.moveToNext());
        }
        return toReturn;
    }

    /**
     * Registering the deserializer for ContentValues makes Gson build any ContentValues in the
     * SyncUtil response through OrderProductDeserializer. The future serves as both success and
     * error listener, and it is given the request before queueing. get() blocks the calling thread
     * until a reply or an error arrives; a failed request surfaces as ExecutionException.
     */
    public static SyncUtil blockingGsonReq(String url, JSONObject jsonReq) throws InterruptedException, ExecutionException {
        RequestFuture<SyncUtil> future = RequestFuture.newFuture();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ContentValues.class, new OrderProductDeserializer());
        GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(
                url,
                SyncUtil.class, builder, jsonReq, future, future);
        future.setRequest(req);
        GeoContactUtil.addToRequestQueue(req);
        return future.get(); // this will block
    }

    /**
     * delete orders
     */
    private void delete(SQLiteDatabase db, List<Long> ids) throws JSONException, RemoteException {
        // For ids [3, 7] the where clause becomes "orderID IN (3, 7)".
        String args = TextUtils.join(", ", ids);
        db.delete(
                "OrderProduct",
                String.format("orderID IN (%s)", args),
                null
        );
    }


    /**********************************SEND PART**********************************/


    /**
     * Sync unsynced orders to remote store
     */
    private void send(final SQLiteDatabase db) {
        // Picks rows never acknowledged by the server; a 200 reply sets synch to true or removes
        // the row.
        Cursor cursor = db.query("OrderProduct", null, "synch = ?",
                new String[]{"0"}, null, null, null);
        sendOrders(cursor, db);
    }

    /**
     * Each row becomes one POST, sent one after another and awaited before moving on. Any row that
     * fails to build, fails to send, gets a non-200 reply or a reply missing a field keeps synch 0
     * and is sent again on the next sync.
     */
    public void sendOrders(Cursor cursor, final SQLiteDatabase db) {
        if (cursor.moveToFirst()) {
            do {
                JSONObject json = new JSONObject();
                try {
                    // Sends the row's current orderID, which may be one the server wrote back
                    // earlier.
                    json.put("id", cursor.getLong(cursor.getColumnIndex("orderID")));
                    json.put("clientID", cursor.getLong(cursor.getColumnIndex("clientID")));
                    json.put("clientUuid", cursor.getString(cursor.getColumnIndex("clientUuid")));
                    json.put("date", cursor.getString(cursor.getColumnIndex("date")));
                    json.put("note", cursor.getString(cursor.getColumnIndex("note")));
                    json.put("status", cursor.getString(cursor.getColumnIndex("status")));
                    // The products column holds JSON array text. If it does not parse, the row
                    // is not sent and stays unsynced.
                    String productsJson = cursor.getString(cursor.getColumnIndex("products"));
                    json.put("products", new JSONArray(productsJson));
                    json.put("total", cursor.getFloat(cursor.getColumnIndex("total")));
                    json.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                    json.put("ref", cursor.getString(cursor.getColumnIndex("ref")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // In a do-while loop, continue jumps to the condition, so moveToNext still
                    // runs and the loop advances to the next row.
                    continue;
                }
                /**
                 * Id is local id
                 */
                final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest
                        .Method.POST, ConstantsUtil.postOrders(), json, future, future);
                GeoContactUtil.addToRequestQueue(request);
                try {
                    JSONObject jsonObj = future.get();
                    //Retrieve the status code
                    int statusCode = future.getStatusCode();
                    if (statusCode == 200) {
                        try {
                            Long orderID = jsonObj.getLong("id");
                            // response must carry a uuid
                            jsonObj.getString("uuid");
                            // toString keeps products as JSON array text, the form sendOrders
                            // parses back.
                            String products = jsonObj.get("products").toString();
                            String status = jsonObj.get("status").toString();
                            if (orderID != null) {
                                //persist remote id in order product table
                                ContentValues values = new ContentValues();
                                values.put("orderID", orderID);
                                values.put("products", products);
                                // Orders the server reports as DELIVERED are dropped locally
                                // instead of being marked synced.
                                if (status.equals("DELIVERED")) {
                                    db.delete(
                                            "OrderProduct",
                                            "_id=" + id,
                                            null
                                    );
                                } else {
                                    values.put("synch", true);
                                    db.update(
                                            "OrderProduct",
                                            values,
                                            "_id=" + id,
                                            null
                                    );
                                }
                            }
                            // A reply without "info" throws here after the row was already updated
                            // or deleted, so only the log line is lost.
                            Log.i("crm_order_product", jsonObj.getString("info"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("crm_order_product", e.getMessage());
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * OrderProduct deserializer
     */
    private static class OrderProductDeserializer implements JsonDeserializer<ContentValues> {
        @Override
        public ContentValues deserialize(JsonElement json, Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            ContentValues value = new ContentValues();
            final JsonObject obj = (JsonObject) json;
            value.put("orderID", obj.get("id").getAsLong());
            value.put("clientID", obj.get("clientID").getAsDouble());
            value.put("status", obj.get("status").getAsString());
            if (!obj.get("promotional").isJsonNull())
                value.put("promotional", obj.get("promotional").getAsString());
            // Stored as raw JSON text, the same form sendOrders later parses with new JSONArray.
            value.put("products", obj.get("products").toString());
            value.put("uuid", obj.get("uuid").getAsString());
            value.put("ref", obj.get("ref").getAsString());
            value.put("clientUuid", obj.get("clientUuid").getAsString());
            value.put("total", obj.get("total").getAsFloat());
            // Marks the row as matching the server copy.
            value.put("synch", true);
            return value;
        }
    }
}
