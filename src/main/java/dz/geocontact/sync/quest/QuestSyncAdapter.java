/*
 * Runs one pull of questionnaires per sync. onPerformSync gathers the stored ids and calls
 * BlockingGsonReq, which waits on a RequestFuture until the answer has been parsed into a
 * SyncUtil. During that parse, QuestDeserializer turns each questionnaire into ContentValues. The
 * deletions and the returned rows are then written straight to the ActiveAndroid database, and the
 * server's timestamp is stored last.
 */
package dz.geocontact.sync.quest;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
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

import dz.geocontact.pro.database.Questionnaire;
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

/**
 * Keeps Questionnaire rows in step with the server. It sends the last sync timestamp and the
 * locally held questIds, then applies the returned deletions and rows.
 */
public class QuestSyncAdapter extends AbstractThreadedSyncAdapter {

    public QuestSyncAdapter(Context context, boolean autoInitialize) {
	super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
	    ContentProviderClient provider, SyncResult syncResult) {
	// Any failure below is only logged and ends this sync. Because QUEST_LAST_SYNC is set only at
	// the end, the next sync asks again from the previous timestamp.
	try {
	    SQLiteDatabase db = Cache.openDatabase();
	    Cursor cursor = db.query(Questionnaire.TABLE_NAME,
		    new String[] { Questionnaire.QUEST_ID }, null, null, null, null, null);
	    List<Long> ids = new ArrayList<Long>();
	    while (cursor.moveToNext()) {
		// Column 0 is QUEST_ID, the only column queried.
		ids.add(cursor.getLong(0));
	    }
	    cursor.close();
	    JSONObject reqObj = new JSONObject();
	    reqObj.put("timestamp", SyncPlugin.QUEST_LAST_SYNC.get());
	    reqObj.put("ids", new JSONArray(ids));
	    // Blocks this sync thread until the server answers. An HTTP or parse error surfaces here
	    // as an ExecutionException.
	    SyncUtil res = BlockingGsonReq(ConstantsUtil.getQuestChanges(), reqObj);
	    // The ids are joined into the SQL text: for example, toDelete [3, 7] gives "<QUEST_ID
	    // column> IN (3, 7)".
	    db.delete(Questionnaire.TABLE_NAME, String.format("%s IN (%s)",
		    Questionnaire.QUEST_ID, TextUtils.join(", ", res.getToDelete())), null);
	    for (ContentValues values : res.getToGet()) {
		// CONFLICT_REPLACE overwrites a stored row that clashes on a unique key instead of
		// failing, so changed and new questionnaires take the same path.
		db.insertWithOnConflict(Questionnaire.TABLE_NAME, null, values,
			SQLiteDatabase.CONFLICT_REPLACE);
	    }
	    SyncPlugin.QUEST_LAST_SYNC.set(res.getTimestamp());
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
     * Must not run on the main thread: answers are delivered on the main looper, which this call
     * would block. The future serves as both listener and error listener, and setRequest lets it
     * cancel the request.
     */
    public static SyncUtil BlockingGsonReq(String url, JSONObject jsonReq)
	    throws InterruptedException, ExecutionException {
	RequestFuture<SyncUtil> future = RequestFuture.newFuture();
	GsonBuilder builder = new GsonBuilder();
	// Every ContentValues in the SyncUtil answer is built by QuestDeserializer rather than by
	// Gson's reflection.
	builder.registerTypeAdapter(ContentValues.class, new QuestDeserializer());
	GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(url,
		SyncUtil.class, builder, jsonReq, future, future);
	future.setRequest(req);
	GeoContactUtil.addToRequestQueue(req);
	return future.get();
    }

    /**
     * Maps one server questionnaire to Questionnaire column values: json (fieldsets) and children
     * are stored as raw text, begin and end (epoch ms) only when given.
     */
    private static class QuestDeserializer implements
	    JsonDeserializer<ContentValues> {
	@Override
	public ContentValues deserialize(JsonElement json, Type type,
		JsonDeserializationContext context) throws JsonParseException {
	    // The element is assumed to be a JSON object. A missing questId, name or json makes get()
	    // return null and throws NullPointerException here; Request turns that into a ParseError,
	    // and the sync sees an ExecutionException.
	    JsonObject obj = (JsonObject) json;
	    ContentValues quest = new ContentValues();
	    quest.put(Questionnaire.QUEST_ID, obj.get("questId").getAsLong());
	    quest.put(Questionnaire.NAME, obj.get("name").getAsString());
	    // toString keeps the raw JSON text of the value for storage.
	    quest.put(Questionnaire.JSON, obj.get("json").toString());
	    if (obj.has("typeId") && !obj.get("typeId").isJsonNull())
		quest.put(Questionnaire.TYPE_ID, obj.get("typeId").getAsLong());
	    if (obj.has("children") && !obj.get("children").isJsonNull())
		quest.put(Questionnaire.CHILDREN, obj.get("children").toString());
	    // Each date key is read under the same name as its column: for example, {"end":
	    // 1700000000000} puts 1700000000000 under end. Absent or null keys leave the column out.
	    for (String date : new String[] { Questionnaire.BEGIN, "end" }) {
		if (obj.has(date) && !obj.get(date).isJsonNull())
		    quest.put(date, obj.get(date).getAsLong());
	    }
	    return quest;
	}
    }
}
