/*
 * Pulls the signed-in account's mobile role list from the server and rewrites the local
 * UserRoleMobile table with it. onPerformSync opens the ActiveAndroid database and hands it to
 * get. get posts the account name, blocks until the SyncUtil response arrives, empties the table,
 * inserts each returned row and then stores the response timestamp as the last sync time. The
 * nested deserializer is registered on the request's Gson builder and turns each server object
 * into ContentValues. Caught failures are only printed, and syncResult is not written.
 */
package dz.geocontact.logistics.sync.roleMobileUser;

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

import org.json.JSONException;
import org.json.JSONObject;

public class UserRoleMobileSyncAdapter extends AbstractThreadedSyncAdapter {


    public UserRoleMobileSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public UserRoleMobileSyncAdapter(Context context, boolean autoInitialize,
                                     boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Runs on the sync adapter's background thread, which is why the blocking network call inside
     * get is allowed here.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        SQLiteDatabase db = Cache.openDatabase();
            get(db);


    }


    /**
     * The order of the steps matters: the delete runs only after future.get returns, so a network
     * failure (InterruptedException or ExecutionException) leaves the old rows in place. If the
     * response has a null toGet list, persistResult throws NullPointerException after the delete.
     * That exception is caught here, which leaves the table empty and the timestamp unchanged.
     */
    private void get(SQLiteDatabase db){
        try {
            JSONObject reqObj = new JSONObject();
            reqObj.put("username",GeoContactUtil.getAccountName());
            SyncUtil res = blockingGsonReq(
                    ConstantsUtil.getUserRoleMobileChange(),
                    reqObj);
            // the server sends the full role list, so the table is replaced
            db.delete("UserRoleMobile", null, null);
            persistResult(db, res.getToGet());
            // The timestamp is reached only when every insert ran without an exception being
            // thrown, so a failed run does not advance the last-sync marker.
            SyncPlugin.USER_MOBILE_ROLE_LAST_SYNC.set(res.getTimestamp());
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Inserts each row with CONFLICT_REPLACE, so a row that conflicts with an existing one
     * replaces it instead of aborting the insert; an empty list writes nothing.
     */
    private void persistResult(SQLiteDatabase db, List<ContentValues> toGet) throws RemoteException {
        if(toGet.size() > 0){
            for (ContentValues values : toGet) {
                db.insertWithOnConflict("UserRoleMobile", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            }
        }
    }

    /**
     * Reads the usermobileroleID column of every row in UserRoleMobile and returns the values in
     * cursor order, or an empty list when the table has no rows.
     */
    private List<Long> getIds(SQLiteDatabase db) throws RemoteException {
        Cursor cursor = db.query("UserRoleMobile", new String[]{"usermobileroleID"}, null, null, null, null, null);

        List<Long> toReturn = new ArrayList<Long>();
        if (cursor.moveToFirst()) {
            do {
                toReturn.add(cursor.getLong(cursor.getColumnIndex("usermobileroleID")));
            } while (cursor.moveToNext());
        }
        return toReturn;
    }



    /**
     * Sends the JSON body to url and waits for the reply. The same future serves as both the
     * success and the error listener, so a server error comes back from future.get as an
     * ExecutionException. The call blocks its thread, so it must not run on the main thread.
     */
    public static SyncUtil blockingGsonReq(String url, JSONObject jsonReq)
            throws InterruptedException, ExecutionException {

        // Futures for server communication
        RequestFuture<SyncUtil> future = RequestFuture.newFuture();
        GsonBuilder builder = new GsonBuilder();
        // Registering the adapter makes Gson build every ContentValues inside SyncUtil, such as
        // the toGet entries, through UserRoleMobileDeserializer.
        builder.registerTypeAdapter(ContentValues.class, new UserRoleMobileDeserializer());
        GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(url, SyncUtil.class,
                builder, jsonReq, future, future);
        future.setRequest(req);
        GeoContactUtil.addToRequestQueue(req);
        return future.get();
    }

    /**
     * private Json deserializer.
     *
     */
    private static class UserRoleMobileDeserializer implements JsonDeserializer<ContentValues> {
        @Override
        public ContentValues deserialize(JsonElement json, Type type,
                                         JsonDeserializationContext context) throws JsonParseException {
            // Maps id to usermobileroleID and name to username, then derives two flags from role.
            // For example, role "NFC" gives CB false and nfc true, "Code a barre" gives CB true
            // and nfc false, and any other role sets both flags to false.
            ContentValues value = new ContentValues();
            JsonObject obj = (JsonObject) json;
            value.put("usermobileroleID", obj.get("id").getAsLong());
            value.put("username", obj.get("name").getAsString());
            if(obj.get("role").getAsString().equals("Code a barre"))
                value.put("CB", true);
            else
                value.put("CB", false);

            if(obj.get("role").getAsString().equals("NFC"))
                value.put("nfc", true);
            else
                value.put("nfc", false);

            // Every row built from server data is marked synch=true.
            value.put("synch",true);

            return value;
        }
    }

}
