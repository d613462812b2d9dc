/*
 * Two-way sync of the local Entity table with a server. Each run first clears ENTITY_SYNC_ERROR.
 * It then uploads the rows whose synch flag is 0 one at a time, blocking on each POST and storing
 * the returned entityId on a 200 answer. Unless the run is upload-only, it then downloads changes
 * since ENTITY_LAST_SYNC, deletes the listed rows, and replaces or inserts the ones built by
 * EntityDeserializer. Upload failures are counted in the SyncResult stats and the flag ends up
 * holding whether this run recorded any; download failures are only printed.
 */
package dz.geocontact.sync.entity;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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

public class EntitySyncAdapter extends AbstractThreadedSyncAdapter {

	public EntitySyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	public EntitySyncAdapter(Context context, boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient prsovider,
			SyncResult syncResult) {
		// The flag is reset first so that an error from an earlier run does not outlive a clean
		// one.
		SyncPlugin.ENTITY_SYNC_ERROR.set(false);
		SQLiteDatabase db = Cache.openDatabase();

		send(db, syncResult);
		if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD))
			get(db);

		// hasError is true once any soft or hard error has been counted, which here means
		// numIoExceptions or numParseExceptions from the upload.
		SyncPlugin.ENTITY_SYNC_ERROR.set(syncResult.hasError());
	}

	private void get(SQLiteDatabase db) {
		try {
			List<Long> ids = getIds(db);
			JSONObject reqObj = new JSONObject();

			reqObj.put("timestamp", SyncPlugin.ENTITY_LAST_SYNC.get());
			reqObj.put("ids", new JSONArray(ids));
			SyncUtil res = blockingGsonReq(ConstantsUtil.getEntityChanges(),
					reqObj);
			// Deleting before inserting means an id listed in both ends up stored with the
			// returned values.
			delete(db, res.getToDelete());
			persistResult(db, res.getToGet());
			// Any caught failure above skips this line, so the next run asks again from the old
			// timestamp.
			SyncPlugin.ENTITY_LAST_SYNC.set(res.getTimestamp());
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

	private void persistResult(SQLiteDatabase db, List<ContentValues> toGet) {

		if (toGet.size() > 0) {
			for (ContentValues values : toGet)
				db.insertWithOnConflict("Entity", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	private List<Long> getIds(SQLiteDatabase db) {
		Cursor cursor = db.query("Entity",
				new String[] { "entityId" }, null, null,
				null, null, null);

		List<Long> toReturn = new ArrayList<Long>();
		if (cursor.moveToFirst()) {
			do {
				toReturn.add(cursor.getLong(cursor
						.getColumnIndex("entityId")));
			} while (cursor.moveToNext());
		}
		return toReturn;
	}

	/**
	 * Uses the same blocking pattern as the event download, with EntityDeserializer building each
	 * ContentValues. get() returns the parsed SyncUtil or throws ExecutionException with the
	 * request's error.
	 */
	public static SyncUtil blockingGsonReq(String URL, JSONObject jsonReq)
			throws InterruptedException, ExecutionException {
		RequestFuture<SyncUtil> future = RequestFuture.newFuture();
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(ContentValues.class, new EntityDeserializer());
		GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(URL,
				SyncUtil.class, builder, jsonReq, future, future);

		future.setRequest(req);
		GeoContactUtil.addToRequestQueue(req);

		return future.get();
	}

	/**
	 * The ids are written into the SQL text: [3, 8] gives "entityId IN (3, 8)". An empty list
	 * gives "entityId IN ()", which SQLite accepts and which matches nothing.
	 */
	private void delete(SQLiteDatabase db, List<Long> ids)
			throws JSONException {

		String args = TextUtils.join(", ", ids);

		db.delete("Entity", String.format("%s IN (%s)",
				"entityId", args), null);
	}

	private void send(SQLiteDatabase db, SyncResult syncResult) {
		// Stored booleans are 0 or 1, so this picks the rows the server has not yet confirmed.
		Cursor cursor = db.query("Entity", null,
				"synch" + " = ?", new String[] { "0" }, null,
				null, null);
		sendEntities(cursor, db, syncResult);
	}

	/**
	 * Rows are sent in sequence, and each request is awaited before the next row is read. A
	 * failure is counted and the loop moves on, leaving that row unsynced for the next run.
	 */
	public void sendEntities(Cursor cursor, SQLiteDatabase db,
			SyncResult syncResult) {

		if (cursor.moveToFirst()) {

			do {
				try {

					JSONObject obj = new JSONObject();
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					obj.put("json", cursor.getString(cursor
							.getColumnIndex("json")));
					obj.put("uuid", cursor.getString(cursor
							.getColumnIndex("uuid")));
					obj.put("typeId", cursor.getLong(cursor
							.getColumnIndex("typeId")));
					obj.put("longitude", cursor.getDouble(cursor
							.getColumnIndex("longitude")));
					obj.put("latitude", cursor.getDouble(cursor
							.getColumnIndex("latitude")));
					// The local creation coordinates go out as clatitude and clongitude, and the
					// attachmentUuid column goes out as attachmentsUuid.
					obj.put("clatitude", cursor.getDouble(cursor
							.getColumnIndex("creationLatitude")));
					obj.put("clongitude", cursor.getDouble(cursor
							.getColumnIndex("creationLongitude")));
					obj.put("statusId", cursor.getLong(cursor
							.getColumnIndex("statusId")));
					obj.put("attachmentsUuid", cursor.getString(cursor
							.getColumnIndex("attachmentUuid")));
					obj.put("dateCreationMobile", cursor.getLong(cursor
							.getColumnIndex("creationDate")));

					RequestFuture<JSONObject> future = RequestFuture
							.newFuture();
					JsonObjectRequest req = new JsonObjectRequest(
							Request.Method.POST, ConstantsUtil.postPoi(), obj, future,
							future);
					GeoContactUtil.addToRequestQueue(req);
					// Blocks until this row's answer arrives; a request error surfaces here as
					// ExecutionException.
					JSONObject response = future.get();
					// Any status other than 200 leaves synch at 0, so the row is retried on the
					// next run.
					if (future.getStatusCode() == 200) {
						ContentValues values = new ContentValues();
						// A response without an integer entityId throws JSONException, which is
						// counted as a parse error, and the row stays unsynced.
						values.put("entityId",
								response.getInt("entityId"));
						values.put("synch", true);
						db.update("Entity", values, "_id=" + id, null);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// numParseExceptions counts as a hard error and numIoExceptions below as a
					// soft one; both make hasError true.
					syncResult.stats.numParseExceptions++;
				} catch (InterruptedException e) {
					e.printStackTrace();
					syncResult.stats.numIoExceptions++;
				} catch (ExecutionException e) {
					e.printStackTrace();
					syncResult.stats.numIoExceptions++;
				}
			} while (cursor.moveToNext());

		}

	}

	/**
	 * Maps one server entity to Entity columns. latitudeCurrent and longitudeCurrent become
	 * creationLatitude and creationLongitude, dateCreated becomes creationDate, and identifier
	 * becomes toShow. Coordinates are set only when they are not JSON null. identifier, statusId,
	 * attachmentsUuid and photo are set only when they are present and not null.
	 */
	private static class EntityDeserializer implements
			JsonDeserializer<ContentValues> {


		@Override
		public ContentValues deserialize(JsonElement json, Type type,
				JsonDeserializationContext context) throws JsonParseException {
			ContentValues value = new ContentValues();

			JsonObject obj = (JsonObject) json;

			if (!obj.get("latitude").isJsonNull())
				value.put("latitude", obj.get("latitude")
						.getAsDouble());
			if (!obj.get("longitude").isJsonNull())
				value.put("longitude",
						obj.get("longitude").getAsDouble());
			if (!obj.get("latitudeCurrent").isJsonNull())
				value.put("creationLatitude",
						obj.get("latitudeCurrent").getAsDouble());
			if (!obj.get("longitudeCurrent").isJsonNull())
				value.put("creationLongitude",
						obj.get("longitudeCurrent").getAsDouble());

			value.put("typeId",
					obj.get("typeId").getAsLong());
			value.put("typeName", obj.get("typeName")
					.getAsString());
			value.put("entityId",
					obj.get("entityId").getAsLong());
			value.put("creationDate", obj
					.get("dateCreated").getAsLong());
			if (obj.has("identifier") && !obj.get("identifier").isJsonNull())
				value.put("toShow", obj.get("identifier").getAsString());

			// Downloaded rows are marked synced so that send() does not upload them back.
			value.put("synch", true);
			// parseColor turns "#RRGGBB" text into an ARGB int, so "#FF0000" becomes 0xFFFF0000;
			// text it cannot read throws IllegalArgumentException.
			value.put("color",
					Color.parseColor((obj.get("color").getAsString())));
			// toString gives the element's JSON text, so an object keeps its nesting and a string
			// value keeps its quotes.
			value.put("json", obj.get("json").toString());
			value.put("uuid", obj.get("uuid").getAsString());
			if (obj.has("statusId") && !obj.get("statusId").isJsonNull())
				value.put("statusId", obj.get("statusId")
						.getAsString());
			if (obj.has("attachmentsUuid")
					&& !obj.get("attachmentsUuid").isJsonNull())
				value.put("attachmentUuid", obj
						.get("attachmentsUuid").getAsString());
			if (obj.has("photo") && !obj.get("photo").isJsonNull())
				value.put("photo", obj.get("photo").getAsString());
			return value;

		}

	}
}
