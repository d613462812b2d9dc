/*
 * Syncs the local EntityType table with the server in one blocking pass, keyed by typeId.
 * onPerformSync gathers the stored typeIds and sends them with the last saved sync timestamp. It
 * deletes the typeIds the reply lists, writes the returned types with replace-on-conflict inserts,
 * then saves the reply's timestamp. EntityTypeDeserializer builds each returned row, turning the
 * color string into an int.
 */
package dz.geocontact.sync.type;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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

public class TypeSyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String TAG = TypeSyncAdapter.class.getName();

    public TypeSyncAdapter(Context context, boolean autoInitialize) {
	super(context, autoInitialize);
    }

    public TypeSyncAdapter(Context context, boolean autoInitialize,
	    boolean allowParallelSyncs) {
	super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
	    ContentProviderClient provider, SyncResult syncResult) {
	try {
	    SQLiteDatabase db = Cache.openDatabase();
	    // Only the typeId column is read; getIds walks this cursor from its first row.
	    Cursor cursor = db.query("EntityType",
		    new String[] { "typeId" }, null, null, null, null, null);
	    List<Long> ids = getIds(cursor);
	    JSONObject reqObj = new JSONObject();
	    reqObj.put("timestamp",
		    SyncPlugin.TYPE_LAST_SYNC.get());
	    reqObj.put("ids", new JSONArray(ids));
	    SyncUtil res = BlockingGsonReq(ConstantsUtil.getTypeChanges(),
		    reqObj);
	    // Deleting before inserting means a typeId present in both lists ends up stored with the
	    // new values.
	    deleteTypes(db, res.getToDelete());
	    persistResult(db, res.getToGet());
	    // Saved only after delete and insert both succeed; a caught exception keeps the old
	    // timestamp for the next run.
	    SyncPlugin.TYPE_LAST_SYNC.set(res
		    .getTimestamp());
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

    private void persistResult(SQLiteDatabase db, List<ContentValues> toGet)
	    throws RemoteException {
	if (toGet.size() > 0) {
	    ContentValues[] values = toGet.toArray(new ContentValues[toGet
		    .size()]);
	    int numValues = values.length;
	    for (int i = 0; i < numValues; i++) {
		// CONFLICT_REPLACE deletes any row that breaks a UNIQUE or PRIMARY KEY constraint and
		// inserts this one; if typeId has no such constraint, every call adds another row.
		db.insertWithOnConflict("EntityType", null, values[i],
			SQLiteDatabase.CONFLICT_REPLACE);
	    }
	}
    }

    private List<Long> getIds(Cursor cursor) {
	List<Long> toReturn = new ArrayList<Long>();
	// An empty table yields an empty list, sent as an empty JSON array.
	if (cursor.moveToFirst()) {
	    do {
		toReturn.add(cursor.getLong(cursor
			.getColumnIndex("typeId")));
	    }while (cursor.moveToNext());
	}
	return toReturn;
    }

    public static SyncUtil BlockingGsonReq(String url, JSONObject jsonReq)
	    throws InterruptedException, ExecutionException {
	RequestFuture<SyncUtil> future = RequestFuture.newFuture();
	GsonBuilder builder = new GsonBuilder();
	builder.registerTypeAdapter(ContentValues.class, new EntityTypeDeserializer());
	GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(url,
		SyncUtil.class, builder, jsonReq, future, future);
	future.setRequest(req);
	GeoContactUtil.addToRequestQueue(req);
	return future.get();
    }

    private void deleteTypes(SQLiteDatabase db, List<Long> ids)
	    throws JSONException, RemoteException {
	// For ids [2, 9] this builds "typeId IN (2, 9)"; an empty list gives "typeId IN ()", which
	// matches no rows.
	String args = TextUtils.join(", ", ids);
	db.delete("EntityType", String.format("typeId IN (%s)", args), null);
    }

    private static class EntityTypeDeserializer implements
	    JsonDeserializer<ContentValues> {
	@Override
	public ContentValues deserialize(JsonElement json, Type type,
		JsonDeserializationContext context) throws JsonParseException {
	    ContentValues value = new ContentValues();
	    JsonObject obj = (JsonObject) json;
	    System.out.println(obj.toString());
	    value.put("name", obj.get("name").getAsString());
	    value.put("typeId", obj.get("typeId").getAsLong());
	    // Stores the "json" element as its serialized JSON text, whatever its type.
	    value.put("json", obj.get("json").toString());
	    // Color.parseColor takes "#RRGGBB", "#AARRGGBB" or a color name; "#FF0000" becomes
	    // 0xFFFF0000 because six digits get full alpha, and an unknown string throws
	    // IllegalArgumentException.
	    value.put("color", Color.parseColor(obj
		    .get("color").getAsString()));
	    return value;
	}
    }
}
