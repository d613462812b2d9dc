/*
 * Syncs the local Tour table with the server in one blocking pass. onPerformSync sends every
 * stored tourId plus the last saved sync timestamp and waits for the parsed SyncUtil reply. It
 * then deletes the tourIds the reply lists, inserts or updates the rows it returns, and only then
 * saves the reply's timestamp. TourDeserializer turns each returned tour object into the
 * ContentValues that persistResult writes.
 */
package dz.geocontact.sync.tour;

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
import android.os.RemoteException;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dz.geocontact.logistics.database.Tour;
import dz.geocontact.sync.SyncPlugin;
import dz.geocontact.sync.util.SyncUtil;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.toolbox.GsonRequest;
import dz.geocontact.volley.toolbox.RequestFuture;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TourSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Assigned only by the two-argument constructor; the three-argument one leaves it null.
     */
    Context mContext;
    ContentResolver mContentResolver;

    public static final String TAG = TourSyncAdapter.class
	    .getName();

    public TourSyncAdapter(Context context, boolean autoInitialize) {
	super(context, autoInitialize);
	this.mContext = context;
	this.mContentResolver = context.getContentResolver();
    }

    public TourSyncAdapter(Context context, boolean autoInitialize,
	    boolean allowParallelSyncs) {
	super(context, autoInitialize, allowParallelSyncs);
	mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
	    ContentProviderClient provider, SyncResult syncResult) {
	try {
	    SQLiteDatabase db = Cache.openDatabase();
	    JSONObject reqObj = new JSONObject();
	    reqObj.put("timestamp", SyncPlugin.TOUR_LAST_SYNC.get());
	    reqObj.put("ids", new JSONArray(getIds(db)));
	    SyncUtil res = BlockingGsonReq(ConstantsUtil.getTourChanges(), reqObj);
	    // Deletion runs before persisting, so a tourId listed in both replies is removed and then
	    // inserted again from the new values.
	    delete(db, res.getToDelete());
	    persistResult(db, res.getToGet());
	    // Reached only when the request, delete and persist all succeeded; any caught exception
	    // skips it, so the next sync resends the old timestamp.
	    SyncPlugin.TOUR_LAST_SYNC.set(res.getTimestamp());
	} catch (RemoteException | JSONException | InterruptedException | ExecutionException
		| NullPointerException e) {
	    // Errors are only printed, and syncResult is never filled in.
	    e.printStackTrace();
	}
    }

    // Inserts unknown tours and updates the ones already stored
    private void persistResult(SQLiteDatabase db, List<ContentValues> toGet)
	    throws RemoteException {
	if (toGet.size() > 0) {
	    for (ContentValues values : toGet) {
		// Looks the row up through the ActiveAndroid Tour model, but writes go straight to the
		// "Tour" table through db, matched by the same tourId.
		Tour existing = new Select().from(Tour.class)
			.where("tourId = " + values.getAsLong("tourId"))
			.executeSingle();
		// A missing row means insert; otherwise update changes only the columns present in values,
		// so a tour whose date failed to parse keeps its previously stored date.
		if (existing == null) {
		    db.insert("Tour", null, values);
		    continue;
		}
		db.update("Tour", values, "tourId=" + values.getAsLong("tourId"), null);
	    }
	}
    }

    private List<Long> getIds(SQLiteDatabase db) throws RemoteException {
	Cursor cursor = db.query("Tour", new String[] { "tourId" }, null, null,
		null, null, null);
	List<Long> toReturn = new ArrayList<Long>();
	// Collects the tourId of every row; an empty table yields an empty list, sent as an empty JSON
	// array.
	if (cursor.moveToFirst()) {
	    do {
		toReturn.add(cursor.getLong(cursor.getColumnIndex("tourId")));
	    } while (cursor.moveToNext());
	}
	return toReturn;
    }

    /**
     * Blocks the calling thread in future.get() until the request completes. A failed request
     * surfaces as ExecutionException. Values typed as ContentValues inside SyncUtil are built by
     * TourDeserializer.
     */
    public static SyncUtil BlockingGsonReq(String url, JSONObject jsonReq)
	    throws InterruptedException, ExecutionException {
	RequestFuture<SyncUtil> future = RequestFuture.newFuture();
	GsonBuilder builder = new GsonBuilder();
	builder.registerTypeAdapter(ContentValues.class, new TourDeserializer());
	// The future is passed as both the success and the error listener, which is what lets
	// future.get() either return the reply or throw.
	GsonRequest<SyncUtil> req = new GsonRequest<SyncUtil>(url,
		SyncUtil.class, builder, jsonReq, future, future);
	future.setRequest(req);
	GeoContactUtil.addToRequestQueue(req);
	return future.get();
    }

    private void delete(SQLiteDatabase db, List<Long> ids)
	    throws JSONException, RemoteException {
	// For ids [3, 7] this builds "tourId IN (3, 7)"; with no ids it becomes "tourId IN ()", which
	// SQLite accepts and which matches no rows.
	String args = TextUtils.join(", ", ids);
	db.delete("Tour", String.format("tourId IN (%s)", args), null);
    }

    private static class TourDeserializer implements
	    JsonDeserializer<ContentValues> {
	@Override
	public ContentValues deserialize(JsonElement json, Type type,
		JsonDeserializationContext context) throws JsonParseException {
	    // Expects the day first, then the month, a four-digit year and a 24-hour time; a new
	    // formatter per call means no instance is shared between threads.
	    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
		    Locale.FRANCE);
	    // The element must be a JSON object, or this cast throws ClassCastException.
	    JsonObject obj = (JsonObject) json;
	    Date date = null;
	    try {
		// A missing "date" key makes get return null, and the NullPointerException thrown here is
		// not caught by the ParseException handler.
		date = df.parse(obj.get("date").getAsString());
	    } catch (ParseException e) {
		e.printStackTrace();
	    }
	    ContentValues tour = new ContentValues();
	    tour.put("tourId", obj.get("tourId").getAsLong());
	    tour.put("name", obj.get("name").getAsString());
	    // Keeps the whole "entities" element, whatever its JSON type, as its serialized JSON text.
	    tour.put("entities", obj.get("entities").toString());
	    // Stored as epoch milliseconds. A date that failed to parse leaves the column unset.
	    if (date != null)
		tour.put("date", date.getTime());
	    return tour;
	}
    }
}
