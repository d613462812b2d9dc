/*
 * Pushes every row of the local Payment table to the server, with no pull phase. Each row is
 * posted asynchronously with status "NEW", and the success callback deletes that row when the
 * reply has status 200. Because requests are only queued, onPerformSync can return before any
 * reply arrives, so deletions happen later on the callback. Rows whose request fails stay in the
 * table and are posted again on the next sync.
 */
package dz.geocontact.logistics.sync.payment;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.Cache;

import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.VolleyError;
import dz.geocontact.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSyncAdapter extends AbstractThreadedSyncAdapter {

    public PaymentSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public PaymentSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        SQLiteDatabase db = Cache.openDatabase();
        //send payments
        send(db);
    }


    /**********************************SEND PART**********************************/


    /**
     * Sync payments to remote store
     */
    private void send(final SQLiteDatabase db) {
        // No filter is applied: sent payments are deleted rather than flagged, so every remaining
        // row counts as unsent.
        Cursor cursor = db.query("Payment", null, null, null, null, null, null);
        sendPayments(cursor, db);
    }

    public void sendPayments(Cursor cursor, final SQLiteDatabase db) {
        if (cursor.moveToFirst()) {
            do {
                JSONObject json = new JSONObject();
                try {
                    json.put("clientID", cursor.getLong(cursor.getColumnIndex("clientID")));
                    json.put("note", cursor.getString(cursor.getColumnIndex("note")));
                    json.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                    json.put("value", cursor.getDouble(cursor.getColumnIndex("value")));
                    json.put("status", "NEW");
                } catch (JSONException e) {
                    // Unlike sendOrders there is no continue here, so the row is still posted with
                    // whatever fields were set before the error.
                    e.printStackTrace();
                }
                /**
                 * Id is local id
                 */
                final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                // Runs when the reply arrives, possibly after sendPayments has returned; a non-200
                // status keeps the row.
                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj, int statusCode) {
                        // sent payments are removed locally
                        if (statusCode == 200) {
                            db.delete(
                                    "Payment",
                                    "_id=" + id,
                                    null
                            );
                        }
                    }
                };
                // Failures are only logged; the row is left for the next sync.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.wtf(PaymentSyncAdapter.class.getName(), "fuu", error);
                    }
                };
                JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest
                        .Method.POST, ConstantsUtil.postPayments(), json, listener, errorListener);
                // Queued without waiting, so all rows are sent without blocking the sync thread.
                GeoContactUtil.addToRequestQueue(request);
            } while (cursor.moveToNext());
        }
    }
}
