/*
 * Copies the server's user list into the local User table. onPerformSync sends an empty JSON
 * object, blocks for the SyncUtil reply built through UserDeserializer, and writes each returned
 * user with a replace-on-conflict insert. Unlike the timestamped syncs, it keeps no state between
 * runs and reads only the reply's toGet list, so users missing from the reply stay stored.
 */
package dz.geocontact.sync.user;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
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

import dz.geocontact.sync.util.SyncUtil;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.toolbox.GsonRequest;
import dz.geocontact.volley.toolbox.RequestFuture;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class UserSyncAdapter extends AbstractThreadedSyncAdapter{

    public static final String TAG = UserSyncAdapter.class.getName();

    public UserSyncAdapter(Context context, boolean autoInitialize) {
	super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
	    ContentProviderClient provider, SyncResult syncResult) {
	try {
	    SQLiteDatabase db = Cache.openDatabase();
	    // The request body is empty: no timestamp or ids are sent, and nothing is saved after the
	    // reply.
	    JSONObject reqObj = new JSONObject();
	    SyncUtil res = BlockingGsonReq(ConstantsUtil.getUserList(), reqObj);
	    persistResult(db, res.getToGet());
	} catch (RemoteException e) {
	    // Failures are only printed, and syncResult is never filled in.
	    e.printStackTrace();
	} catch (NullPointerException e){
	    e.printStackTrace();
	} catch (InterruptedException e) {
	    e.printStackTrace();
	} catch (ExecutionException e) {
	    e.printStackTrace();
	}
    }
    
    private void persistResult(SQLiteDatabase db, List<ContentValues> toGet)
	    throws RemoteException {
	if (toGet.size() > 0) {
	    ContentValues[] values = toGet.toArray(new ContentValues[toGet
		    .size()]);
	    int numValues = values.length;
	    // On a UNIQUE or PRIMARY KEY conflict the old row is deleted before the new one goes in,
	    // so columns this ContentValues omits do not keep their earlier values.
	    for (int i = 0; i < numValues; i++)
		db.insertWithOnConflict("User", null, values[i],
			SQLiteDatabase.CONFLICT_REPLACE);
	}
    }
    
    public static SyncUtil BlockingGsonReq(String url, JSONObject jsonReq)
	    throws InterruptedException, ExecutionException {
	RequestFuture<SyncUtil> future = RequestFuture.newFuture();
	GsonBuilder builder = new GsonBuilder();
	builder.registerTypeAdapter(ContentValues.class, new UserDeserializer());
	GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(url, SyncUtil.class, builder,
		jsonReq, future, future);
	future.setRequest(req);
	GeoContactUtil.addToRequestQueue(req);
	return future.get();
    }
    

    private static class UserDeserializer implements
    JsonDeserializer<ContentValues> {
	@Override
	public ContentValues deserialize(JsonElement json, Type type,
		JsonDeserializationContext context) throws JsonParseException {
	    ContentValues value = new ContentValues();
	    JsonObject obj = (JsonObject) json;
	    // userId and username are required; a missing key makes get return null, and the call
	    // throws NullPointerException.
	    value.put("userId", obj.get("userId").getAsLong());
	    value.put("username", obj.get("username").getAsString());
	    // A JSON null firstName is left out of the row rather than stored; a key that is absent
	    // entirely still throws NullPointerException from isJsonNull.
	    if(!obj.get("firstName").isJsonNull())
		value.put("firstName", obj.get("firstName").getAsString());
	    
	    if(!obj.get("lastName").isJsonNull()){
	        value.put("lastName", obj.get("lastName").getAsString());
	    }
	    return value;
	}
    }
}
