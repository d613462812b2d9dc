/*
 * Uploads locally stored deliveries and removes the ones the server acknowledges. Each sync reads
 * the whole "DeliveryProduct" table and builds one JSON object per row, parsing its products text
 * into an array. It queues an asynchronous POST for each object. Deletion happens later in each
 * response callback, keyed by the row's _id captured before the request. Rows whose request fails,
 * or gets a code other than 200, stay for the next sync. onPerformSync returns once the requests
 * are queued, not when they finish.
 */
package dz.geocontact.logistics.sync.deliveryProduct;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import com.activeandroid.Cache;

import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.VolleyError;
import dz.geocontact.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryProductSyncAdapter extends AbstractThreadedSyncAdapter {

    public DeliveryProductSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public DeliveryProductSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {

        // There is no extras check, so every sync request triggers an upload.
        SQLiteDatabase db = Cache.openDatabase();
        send(db);
    }

    private void send(SQLiteDatabase db) {
        // A null projection with no selection returns all columns of every row.
        Cursor cursor = db.query("DeliveryProduct", null, null, null, null, null, null);
        sendDelivers(cursor, db);
    }

    /**
     * Walks the cursor from its first row; an empty cursor queues nothing. db is final because the
     * callbacks use it after this method has returned.
     */
    public void sendDelivers(Cursor cursor, final SQLiteDatabase db) {
        if (cursor.moveToFirst()) {
            do {
                final JSONObject jsonDeliveryProduct = new JSONObject();
                // A field that fails to convert, such as products text that is not a JSON array,
                // is printed, and the row is not sent and stays for the next sync.
                try {
                    jsonDeliveryProduct.put("orderUuid", cursor.getString(cursor.getColumnIndex("orderUuid")));
                    jsonDeliveryProduct.put("total", cursor.getFloat(cursor.getColumnIndex("total")));
                    jsonDeliveryProduct.put("clientID", cursor.getLong(cursor.getColumnIndex("clientID")));
                    jsonDeliveryProduct.put("date", cursor.getString(cursor.getColumnIndex("date")));
                    String products = cursor.getString(cursor.getColumnIndex("products"));
                    jsonDeliveryProduct.put("products", new JSONArray(products));
                    jsonDeliveryProduct.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }


                // Captured per row, so each callback deletes its own row even though the cursor
                // has moved on by the time the reply arrives.
                final long id = cursor.getLong(cursor.getColumnIndex("_id"));


                Response.Listener<JSONObject> mDeliverListener = new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response, int code) {
                        // Only a 200 code leads to deletion; any other code leaves the row in
                        // place.
                        if (code == 200) {
                            try {
                                // getLong throws if "id" is missing or not numeric. The catch
                                // below then logs it and the row is kept.
                                Long deliveryID = response.getLong("id");
                                if (deliveryID != null) {
                                    //Delete json order from sqlite
                                    db.delete("DeliveryProduct", BaseColumns._ID + "=" + id, null);
                                }

                                // This runs after the delete. A missing "info" key is therefore
                                // only logged and does not restore the row.
                                Log.i("crm_delivery_sync ", response.getString("info"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("crm_delivery_product", e.getMessage());
                            }
                        }
                    }
                };

                Response.ErrorListener mDeliverErrorListener = new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // The failure is only logged; the row stays and is sent again on a later
                        // sync.
                        Log.wtf(DeliveryProductSyncAdapter.class.getName(), "fuu", error);
                    }
                };

                // Each row gets its own request and listeners, with the row's JSON as the POST
                // body.
                JsonObjectRequest mReq = new JsonObjectRequest(JsonObjectRequest.Method.POST,
                        ConstantsUtil.postDelivery(),
                        jsonDeliveryProduct,
                        mDeliverListener,
                        mDeliverErrorListener);

                // Queued, not sent here; the loop moves to the next row immediately.
                GeoContactUtil.addToRequestQueue(mReq);
            } while (cursor.moveToNext());
        }
    }
}
