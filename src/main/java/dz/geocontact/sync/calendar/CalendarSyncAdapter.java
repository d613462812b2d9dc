/*
 * Two-way sync of the local Event table with a server, run through onPerformSync. The upload phase
 * POSTs each row whose synch flag is 0, one request per row. It waits on a latch until every
 * request has answered and stores the returned server eventId on success. Unless the run is
 * upload-only, a download phase then sends the last-sync timestamp, the stored eventIds and a date
 * window. It deletes the rows the answer lists, replaces or inserts the events built by
 * EventDeserializer, and saves the new timestamp. Caught download failures are only printed, and
 * the saved timestamp stays as it was.
 */
package dz.geocontact.sync.calendar;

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
import dz.geocontact.volley.AuthFailureError;
import dz.geocontact.volley.Request;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.VolleyError;
import dz.geocontact.volley.toolbox.GsonRequest;
import dz.geocontact.volley.toolbox.RequestFuture;
import dz.geocontact.volley.toolbox.StringRequest;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {

	public CalendarSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	public CalendarSyncAdapter(Context context, boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		SQLiteDatabase db = Cache.openDatabase();

		// send() waits for every upload's answer, so the download below already sends the
		// server ids that the answers stored.
		send(db);

		// SYNC_EXTRAS_UPLOAD is set on syncs that are asked only to push local changes, and such a
		// run skips the download.
		if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD))
			get(db);
	}

	private void get(SQLiteDatabase db) {
		try {
			// The window starts at midnight today, moved back to the Sunday that starts the week.
			// Example: on Wednesday the 17th the week's Sunday is the 14th, so dateD is Sunday the
			// 7th at 00:00 and dateF, 22 days later, is Monday the 29th at 00:00. On Friday the
			// 19th the date first moves on a week, so dateD becomes Sunday the 14th.
			GregorianCalendar cal = new GregorianCalendar();

			cal.set(Calendar.HOUR_OF_DAY, 0); // today is always included!
			cal.clear(Calendar.MINUTE);
			cal.clear(Calendar.SECOND);
			cal.clear(Calendar.MILLISECOND);
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
					|| cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				// if today is a Friday or Saturday start counting from next
				// week
				cal.add(Calendar.WEEK_OF_YEAR, 1);
			}

			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			cal.add(Calendar.DATE, -7);
			Date dateD = new Date(cal.getTimeInMillis());
			cal.add(Calendar.DAY_OF_MONTH, 22);
			Date dateF = new Date(cal.getTimeInMillis());
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss",
					Locale.FRANCE);

			// Every stored eventId is sent along with the timestamp saved by the last completed
			// download.
			List<Long> ids = getEventIds(db);
			JSONObject reqObj = new JSONObject();
			reqObj.put("timestamp", SyncPlugin.EVENT_LAST_SYNC.get());
			reqObj.put("ids", new JSONArray(ids));
			reqObj.put("dateD", df.format(dateD));
			reqObj.put("dateF", df.format(dateF));
			SyncUtil res = blockingGsonReqEv(ConstantsUtil.getEventChanges(),
					reqObj);
			// Deleting before persisting means an id in both lists ends up stored with the
			// returned values.
			deleteEvents(db, res.getToDelete());
			persistResult(db, res.getToGet());
			// This line runs only after both database steps, so any caught failure keeps the old
			// timestamp and the next run asks again from it.
			SyncPlugin.EVENT_LAST_SYNC.set(res.getTimestamp());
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
	 * Reads eventId from every Event row in the order the query returns them; an empty table gives
	 * an empty list.
	 */
	private List<Long> getEventIds(SQLiteDatabase db) {
		Cursor cursor = db.query("Event",
				new String[] { "eventId" }, null, null, null,
				null, null);

		List<Long> toReturn = new ArrayList<Long>();
		if (cursor.moveToFirst()) {
			do {
				toReturn.add(cursor.getLong(cursor
						.getColumnIndex("eventId")));
			} while (cursor.moveToNext());
		}
		return toReturn;
	}

	/**
	 * Replaces the row of an eventId already stored, as the survey table does.
	 */
	private void persistResult(SQLiteDatabase db, List<ContentValues> toGet) {

		if (toGet.size() > 0) {
			// With CONFLICT_REPLACE a clashing row is deleted and a new one inserted. Columns
			// missing from values, such as begin after a failed date parse, therefore take their
			// defaults instead of keeping the old data.
			for (ContentValues values : toGet)
				db.insertWithOnConflict("Event", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Sends jsonReq to URL and blocks until the answer is parsed into a SyncUtil, with
	 * EventDeserializer building each ContentValues element. The future is both the success and
	 * the error listener, so get() returns the parsed body or throws ExecutionException carrying
	 * the request's error.
	 */
	public static SyncUtil blockingGsonReqEv(String URL, JSONObject jsonReq)
			throws InterruptedException, ExecutionException {
		RequestFuture<SyncUtil> future = RequestFuture.newFuture();

		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(ContentValues.class, new EventDeserializer());
		GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(URL,
				SyncUtil.class, builder, jsonReq, future, future);

		future.setRequest(req);
		GeoContactUtil.addToRequestQueue(req);

		return future.get();
	}

	/**
	 * The ids are written into the SQL text rather than bound: [4, 9] gives "eventId IN (4, 9)".
	 * An empty list gives "eventId IN ()", which SQLite accepts and which matches no row.
	 */
	private void deleteEvents(SQLiteDatabase db, List<Long> ids)
			throws JSONException {

		String args = TextUtils.join(", ", ids);

		db.delete("Event",
				String.format("%s IN (%s)", "eventId", args),
				null);
	}

	private void send(SQLiteDatabase db) {
		// ContentValues stores booleans as 1 or 0, so "0" selects the rows the server has not yet
		// confirmed.
		Cursor cursor = db.query("Event", null,
				"synch" + " = ?",
				new String[] { "0" }, null, null, null);
		sendEvents(cursor, db);
	}

	/**
	 * Sends one POST per row, then waits for all the answers. On 200 the response body is taken
	 * as the server eventId and the row is marked synced. Errors or other statuses leave
	 * synch = 0, so the row is sent again next sync.
	 */
	public void sendEvents(Cursor cursor, final SQLiteDatabase db) {

		// Dates go out month first with a 24-hour clock in the device locale, unlike the day-first
		// format used by the download.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm",
				Locale.getDefault());
		// The latch holds one count per row, and each request's listener or error listener counts
		// down once; with no rows, await returns at once.
		final CountDownLatch answered = new CountDownLatch(cursor.getCount());
		if (cursor.moveToFirst()) {
			do {

				final Map<String, String> obj = new HashMap<String, String>();
				final long id = cursor.getLong(cursor.getColumnIndex("_id"));

				Date beginDate = new Date(cursor.getLong(cursor
						.getColumnIndex("begin")));
				Date endDate = new Date(cursor.getLong(cursor
						.getColumnIndex("end")));
				obj.put("title", cursor.getString(cursor
						.getColumnIndex("title")));
				obj.put("start", dateFormat.format(beginDate));
				obj.put("end", dateFormat.format(endDate));
				// A null entityUUID is sent as an empty string, while a null userId below is left
				// out entirely.
				obj.put(
						"entity_uuid",
						cursor.getString(cursor
								.getColumnIndex("entityUUID")) != null ? cursor
								.getString(cursor
										.getColumnIndex("entityUUID"))
								: "");
				if (cursor.getString(cursor.getColumnIndex("userId")) != null)
					obj.put("userId", cursor.getString(cursor
							.getColumnIndex("userId")));

				Response.Listener<String> listener = new Response.Listener<String>() {
					@Override
					public void onResponse(String response, int status) {
						if (status == 200) {
							ContentValues values = new ContentValues();
							values.put("eventId",
									Long.parseLong(response));
							values.put("synch", true);
							db.update("Event", values, "_id=" + id,
									null);
						}
						// The count goes down whatever the status, so a non-200 answer does not
						// stall await.
						answered.countDown();
					}
				};

				Response.ErrorListener errorListener = new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.wtf(CalendarSyncAdapter.class.getName(), "fuu",
								error);
						answered.countDown();
					}
				};

				// StringRequest sends getParams as a form-encoded POST body, so every value in obj
				// must be a string.
				StringRequest req = new StringRequest(Request.Method.POST,
						ConstantsUtil.postEvents(), listener, errorListener) {

					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						return obj;
					};

				};
				GeoContactUtil.addToRequestQueue(req);

			} while (cursor.moveToNext());

		}
		try {
			// If this thread is interrupted, await returns before all answers arrive, and late
			// callbacks may still update rows afterwards.
			answered.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Turns one server event into Event columns. dateD is required: a missing one throws, and one
	 * that fails to parse leaves begin and end unset. dateF and uuid are optional, and a missing one
	 * leaves its column unset.
	 */
	private static class EventDeserializer implements
			JsonDeserializer<ContentValues> {



		@Override
		public ContentValues deserialize(JsonElement json, Type type,
				JsonDeserializationContext context) throws JsonParseException {
			ContentValues value = new ContentValues();
			// Dates are read as 24-hour and day first; dateD and dateF must follow this pattern or
			// the parse fails.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
					Locale.FRANCE);
			JsonObject obj = (JsonObject) json;
			Date debut = null, end = null;
			try {
				debut = df.parse(obj.get("dateD").getAsString());
				if (obj.has("dateF") && !obj.get("dateF").isJsonNull())
					end = df.parse(obj.get("dateF").getAsString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			value.put("eventId",
					obj.get("eventId").getAsDouble());
			// A start date that failed to parse leaves the column unset.
			if (debut != null)
				value.put("begin", debut.getTime());

			if (obj.has("uuid") && !obj.get("uuid").isJsonNull())
				value.put("entityUUID", obj.get("uuid").getAsString());

			if (end != null)
				value.put("end", end.getTime());

			value.put("title", obj.get("titre").getAsString());
			// Downloaded rows are marked synced so that send() does not upload them back.
			value.put("synch", true);
			return value;
		}

	}
}
