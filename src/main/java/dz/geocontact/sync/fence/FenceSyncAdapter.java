/*
 * Reconciles locally stored GeoFence records with the server's fence list. onPerformSync sends all
 * local fences and queues the request, returning before any answer arrives; the listener does the
 * reconciliation later, and only on status 200. Fences are matched by name. A strictly newer
 * server timestamp overwrites the local geojson and timestamp, a local fence with no match is
 * deleted together with its temporary .obf file, and server entries left unmatched are saved as
 * new fences. asList turns the response into a mutable list so that matched entries can be removed
 * as they are consumed.
 */
package dz.geocontact.sync.fence;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.query.Select;

import dz.geocontact.pro.database.GeoFence;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.VolleyError;
import dz.geocontact.volley.toolbox.DownloadRequest;
import dz.geocontact.volley.toolbox.JsonArrayRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenceSyncAdapter
extends AbstractThreadedSyncAdapter {
	public static final String TAG = FenceSyncAdapter.class.getName();
	
	public FenceSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}
	
	public FenceSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		try {
			JSONObject obj = new JSONObject();
			// Final so the listener can reconcile against the same snapshot of local fences that
			// was sent.
			final List<GeoFence> list=new Select().from(GeoFence.class).execute();

				JSONArray jsonFence=new JSONArray(list);
				obj.put("fence", jsonFence);


			Response.Listener<JSONArray> listener=new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray listFences, int status) {
					List<JSONObject> listfence=asList(listFences);
					if (status == 200) {
						for (GeoFence fence:list)
						{
							String tempname =fence.getName();
							Long localTimestamp=fence.getTimestamp();
							boolean found = false;
							int i;
							for ( i=0;i<listfence.size();i++)
							{
								try {
									JSONObject resFence =listfence.get(i);
									// A missing or null server timestamp counts as 0, so such an
									// entry never replaces a local fence whose timestamp is 0 or
									// more.
									Long timestamp = 0l;
									if (resFence.has("timestamp") && !resFence.isNull("timestamp")) {
										timestamp = Long.parseLong(resFence.get("timestamp").toString());
									}
									String name= resFence.get("name").toString();
									if(name.equals(tempname))
									{
										// Strictly greater: equal timestamps keep the local copy,
										// e.g. local 500 and server 500 leaves the fence unsaved.
										if (timestamp > localTimestamp) {
											fence.setGeojson(resFence.getString("geojson"));
											fence.setTimestamp(timestamp);
											fence.save();
										}
										// Removing the matched entry leaves only unmatched server
										// fences for the insert loop below and keeps one entry
										// from matching two local fences with the same name; the
										// break right after stops the shifted indexes from being
										// skipped.
										listfence.remove(i);
										found = true;
										break;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
							// Fences no longer present on the server are removed locally
							if(!found) {
								deleteObf(fence.getName());
								fence.delete();
							}

						}
						// Entries still here had no local match and become new fences; getLong
						// throws if the timestamp is missing, so such entries are logged and
						// skipped rather than stored with 0.
						for (int i=0;i<listfence.size();i++)
						{
							try {
								JSONObject resFence = listfence.get(i);
								GeoFence f=new GeoFence(resFence.getString("name"),resFence.getString("geojson"),resFence.getLong("timestamp"));
								f.save();
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				}
			};
			Response.ErrorListener errorListener=new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("OBF", "Server response", error);
				}
			};
			JsonArrayRequest req = new JsonArrayRequest(ConstantsUtil.getFencesChanges(), obj, listener, errorListener);
			GeoContactUtil.addToRequestQueue(req);
		}
		catch (Exception e) {
			// Only failures while building or queueing the request land here; errors in the
			// response go to errorListener.
			Log.e("Sync", "Starting obf sync", e);
		}
	}
	/**
	 * Keeps only elements that are JSON objects, e.g. [{...}, 5, {...}] gives two entries, and
	 * returns an ArrayList so callers may remove from it.
	 */
	public static List<JSONObject> asList(JSONArray ja) {
		int len = ja.length();
		ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
		for (int i = 0; i < len; i++) {
			final JSONObject obj = ja.optJSONObject(i);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result;
	}

	/**
	 * Requires a non-empty list, because the last id is read without a check. Ids are joined with
	 * commas, e.g. [4, 9, 12] gives fence=4,9,12. The download is written to tempFence in the temp
	 * directory and unzipped into the app root only on success.
	 */
	private void getObf(List<Long> listids)
	{
		String id="";
		for(int i=0;i<=listids.size()-2;i++)
			id+=listids.get(i).toString()+",";
		id+=listids.get(listids.size()-1);
		final File f=new File(GeoContactUtil.getTmpDir().getPath() + File.separator + "tempFence");
		final File appRoot = GeoContactUtil.getRootFolder();
		String url=ConstantsUtil.getFences()+"?fence="+id;
		DownloadRequest req = new DownloadRequest(url,f.getPath(),new Response.Listener<String>() {
			@Override
			public void onResponse(String response, int statusCode) {
				GeoContactUtil.Unzip(appRoot.getPath(), f);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("OBF", "download", error);

			}
		});
		GeoContactUtil.addToRequestQueue(req);
	}

	private void deleteObf(String name)
	{
		// Targets tempFence/<name>.obf under the temp directory; a missing file just makes delete
		// return false, which is ignored.
		final File f=new File(GeoContactUtil.getTmpDir().getPath() + File.separator + "tempFence"+File.separator+name+".obf");
		f.delete();
	}

}
