/*
 * Synchronizes the local EntityStatus table with a server list of statuses. onPerformSync collects
 * every stored statusId and posts them with the saved last-sync timestamp. It then blocks on a
 * Gson request whose response carries ids to delete, rows to fetch and a new timestamp. It deletes
 * first, then inserts or replaces the fetched rows, and saves the timestamp last, so if a caught
 * exception interrupts a run the old timestamp stays and the next run sends it again.
 * EntityStatusDeserializer turns each fetched JSON object into ContentValues.
 */
package dz.geocontact.sync.entityStatus;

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

public class EntityStatusSyncAdapter
extends AbstractThreadedSyncAdapter {
	
	public static final String TAG = EntityStatusSyncAdapter.class.getName();

	public EntityStatusSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}
	
	public EntityStatusSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		try {
			SQLiteDatabase db = Cache.openDatabase();
			// Reads only the statusId column of every row, which getIds turns into the id list
			// sent to the server.
			Cursor cursor = db.query("EntityStatus", new String[] { "statusId" }, null, null, null, null, null);
			List<Long> ids = getIds(cursor);
			
			JSONObject reqObj = new JSONObject();
	        reqObj.put("timestamp", SyncPlugin.ENTITY_STATUS_LAST_SYNC.get());
	        reqObj.put("ids", new JSONArray(ids));
	        
	        // Runs on the sync thread and waits here until the response or an error arrives; an
	        // error surfaces as an exception, so the delete, insert and timestamp steps are all
	        // skipped.
	        SyncUtil res = BlockingGsonReq(ConstantsUtil.getEntityStatus(), reqObj);
	        
			deleteStatuses(db, res.getToDelete());
			persistResult(db, res.getToGet());
			SyncPlugin.ENTITY_STATUS_LAST_SYNC.set(res.getTimestamp());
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
	 * Walks the cursor from its first row; an empty table gives an empty list, which is sent as an
	 * empty ids array.
	 */
	private List<Long> getIds(Cursor cursor) {
		List<Long> toReturn = new ArrayList<Long>();
		if (cursor.moveToFirst()) {
			do {
				toReturn.add(cursor.getLong(cursor.getColumnIndex("statusId")));
			} while (cursor.moveToNext());
		}
		return toReturn;
	}
	
	/**
	 * Queues a GsonRequest and blocks on its future, which is registered as both the success and
	 * the error listener, so get() returns the parsed SyncUtil or throws once either one fires. No
	 * timeout is given, so the caller waits as long as the request takes.
	 */
	public static SyncUtil BlockingGsonReq(final String url, final JSONObject jsonReq) throws InterruptedException, ExecutionException {
        RequestFuture<SyncUtil> future = RequestFuture.newFuture();
        GsonBuilder builder = new GsonBuilder();
        // Makes Gson build every ContentValues inside SyncUtil, such as the toGet entries, through
        // EntityStatusDeserializer.
        builder.registerTypeAdapter(ContentValues.class, new EntityStatusDeserializer());
        GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(url,SyncUtil.class, builder, jsonReq,
                future, future);
        future.setRequest(req);
        GeoContactUtil.addToRequestQueue(req);
        return future.get();
    }
	
	private void deleteStatuses(SQLiteDatabase db, List<Long> ids) throws JSONException, RemoteException {
		// Joins the ids into the IN list, e.g. [3, 7] gives statusId IN (3, 7).
		String args = TextUtils.join(", ", ids);
		db.delete("EntityStatus", String.format("statusId IN (%s)", args), null );
	}

	private void persistResult(SQLiteDatabase db, List<ContentValues> toGet) throws RemoteException {
		if (toGet.size() > 0) {
			ContentValues[] values = toGet.toArray(new ContentValues[toGet.size()]);
			for (ContentValues value : values) {
				// CONFLICT_REPLACE lets a re-sent status overwrite the existing row it conflicts
				// with instead of failing the insert.
				db.insertWithOnConflict("EntityStatus", null, value, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}
	
	/**
	 * Maps server field names to column names: {"name":"Open","statusId":4,"defaut":true} becomes
	 * nameStatus=Open, statusId=4, defautStatus=true. Each field is read without a check, so all
	 * three must be present in every object.
	 */
	private static class EntityStatusDeserializer implements JsonDeserializer<ContentValues> {

		@Override
		public ContentValues deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			ContentValues value = new ContentValues();
			JsonObject obj = (JsonObject) json;
			value.put("nameStatus", obj.get("name").getAsString());
			value.put("statusId",obj.get("statusId").getAsLong());
			value.put("defautStatus", obj.get("defaut").getAsBoolean());
			return value;
		}
	}
}
