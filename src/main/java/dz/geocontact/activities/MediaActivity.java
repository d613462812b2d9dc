/*
 * Lists the files in the app's "media" folder, lets the user filter them by name, open them in a
 * viewer or delete them, and downloads new ones from the server. The "+" menu item sends a request
 * for the server's file list, getFileNames keeps only entries whose names are not already in
 * files, and the chosen ones are queued with the system DownloadManager. The field files is the
 * unfiltered snapshot that init() writes and that both the filter and getFileNames read, so init()
 * must run before either of them. init() is run again after each delete and each finished download
 * to rebuild the list from disk.
 */
package dz.geocontact.activities;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dz.geocontact.R;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.FilesConstants;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.VolleyError;
import dz.geocontact.volley.toolbox.JsonArrayRequest;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen; the list rows are built by the inner MediaAdapter and the download flow runs
 * through the two showFilesDialog overloads.
 */
public class MediaActivity extends AppCompatActivity {
	public static final String DOWNLOAD_FOLDER_NAME = "geocontact";
	/**
	 * Appended as text to the download path in downloadMedia, so only its string form matters.
	 */
	private static final Object MEDIA_FOLDER = "media";
	private ListView list;
	private int addItemId;
	private EditText inputSearch;
	/**
	 * Full directory listing from the last init(); the filter always searches this list, never the
	 * adapter's current contents, so narrowing the search and then widening it brings hidden files
	 * back.
	 */
	private List<File> files;
	private ImageView delMedia;
	/**
	 * Reassigned on every getView call, so it only refers to the delete icon of the row most
	 * recently bound.
	 */
	OsmandApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_entities);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("M\u00e9dia");
		list = (ListView) findViewById(R.id.listView);
		// The folder is created up front so that init(), at the end of this method, can list it.
		File mediaDir = ((OsmandApplication)getApplication()).getAppPath("media");
		if (!mediaDir.exists() || !mediaDir.isDirectory()) {
			mediaDir.mkdir();
		}
		// The adapter starts empty and is filled by init(); it must be set on the list first
		// because init() reads it back through list.getAdapter().
		MediaAdapter adapter = new MediaAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// getItem indexes the adapter's current, possibly filtered, contents, which
					// matches the positions the ListView shows.
					File file = adapter.getItem(position);
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// The MIME type chosen from the file decides which installed viewer Android
					// offers; if none can handle it, the exception below is printed and nothing
					// opens.
					String type = FilesConstants.getMIMEType(file);
					intent.setDataAndType(Uri.fromFile(file), type);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		inputSearch = (EditText)findViewById(R.id.SearchFilter);
		inputSearch.addTextChangedListener(new TextWatcher() {

			// Each keystroke runs the filter again with the whole field text, and an empty field
			// restores the full list.
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				((MediaAdapter)list.getAdapter()).getFilter().filter(arg0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Fills the list from disk once the views and listeners are in place.
		init();
	}

	/**
	 * addItemId is only valid after onCreateOptionsMenu has run, which Android does before any
	 * menu item can be chosen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == android.R.id.home){
			// The action-bar home arrow acts like the back key.
			super.onBackPressed();
		}
		else if ( itemId == this.addItemId ) {
			showFilesDialog();
		} else {
			// Returning false lets other handlers process items this screen does not own.
			return false;
		}
		return true;
	}

	/**
	 * Fetches the server's media list asynchronously; the selection dialog only opens if the reply
	 * has status 200, and any request error ends in a toast asking the user to check the
	 * connection.
	 */
	private void showFilesDialog() {
		Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
			public void onResponse(JSONArray response, int code) {
				if ( code == 200 ) {
					showFilesDialog(response);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getApplicationContext(), "Veuillez v\u00e9rifier votre connexion internet !",
						Toast.LENGTH_LONG).show();
			}
		};

		JsonArrayRequest req = new JsonArrayRequest(ConstantsUtil.getMedia(), listener, errorListener);

		GeoContactUtil.addToRequestQueue(req);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item's ID is assigned by the menu and kept so onOptionsItemSelected can recognise
		// it.
		final MenuItem item = menu.add("+");
		this.addItemId = item.getItemId();
		item.setIcon(R.drawable.a_9_av_download_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/**
	 * Binds File objects to file_list rows and filters them by name; the constructor turns off
	 * automatic notification so a whole clear-and-refill triggers a single redraw when
	 * notifyDataSetChanged is called.
	 */
	class MediaAdapter extends ArrayAdapter<File> implements Filterable {

		private DecimalFormat df;
		private MediaFilter listFilter;

		MediaAdapter(){
			super(MediaActivity.this, R.layout.file_list, new ArrayList<File>());
			setNotifyOnChange(false);
			// Always two decimals with no forced integer digit: 1536 bytes gives "1.50 Ko" in a
			// locale using a dot, while 0 bytes gives ".00 o".
			df = new DecimalFormat("#.00");
		}
		/**
		 * Looks up a drawable whose name comes from FilesConstants; getIdentifier returns 0 when
		 * there is no such resource, and the generic file icon is used instead.
		 */
		public int getFileIcon(File f){
			String iconName = FilesConstants.getFileIcon(f);
			Resources res = getResources();
			int icon = res.getIdentifier(iconName, "drawable",
					getPackageName());
			if(icon <= 0) {
				icon = R.drawable.icon_file;
			}
			return icon;
		}

		/**
		 * Chooses the unit by size: under 1024 bytes in "o", 1048576 bytes and above in "Mo"
		 * (2621440 bytes → 2.50 Mo), and everything in between in "Ko".
		 */
		public String getFileSize(File file) {
			double bytes = file.length();
			String lengthToShow;
			if (bytes < 1024) {
				lengthToShow = df.format(bytes) + " o";
			} else if (bytes >= 1024 * 1024) {
				lengthToShow = df.format(bytes / 1024 / 1024) + " Mo";
			} else {
				lengthToShow = df.format(bytes / 1024) + " Ko";
			}
			return lengthToShow;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.file_list, parent, false);
			}

			TextView labelView = (TextView) row.findViewById(R.id.file_name);
			TextView desc = (TextView) row.findViewById(R.id.file_size);
			ImageView iconView = (ImageView) row.findViewById(R.id.file_icon);
			delMedia = (ImageView) row.findViewById(R.id.del_media);
			final File file = getItem(position);
			labelView.setText(file.getName());
			desc.setText(getFileSize(file));
			iconView.setImageResource(getFileIcon(file));
			delMedia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MediaActivity.this);
					builder.setTitle("Suppression des medias");
					builder.setMessage("Etes-vous sur de vouloir supprimer ce media?");

					builder.setPositiveButton(R.string.default_buttons_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// After deletion init() rereads the folder, which also resets the list
							// to the unfiltered view even when search text is still entered.
							file.delete();
							init();
						}
					}).setNegativeButton(R.string.default_buttons_cancel, null);
					builder.show();

				}
			});
			return row;
		}

		@Override
		public Filter getFilter() {
			// Created lazily and reused for every later call, so each filter request goes through
			// the same Filter instance.
			if (listFilter == null)
				listFilter = new MediaFilter();

			return listFilter;
		}

		private final class MediaFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<File> listToFilter = files;
				if(constraint == null || constraint.length() == 0 ) {
					//no filter
					results.values = listToFilter;
					results.count = listToFilter.size();

				} else {
					constraint = constraint.toString().toLowerCase();
					List<File> filter = new ArrayList<File>();
					for(int i=0; i<listToFilter.size(); i++) {
						String name = listToFilter.get(i).getName().toLowerCase();
						if(name.indexOf(constraint.toString()) != -1 ) {
							filter.add(listToFilter.get(i));
						}
					}
					results.values = filter;
					results.count = filter.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				clear();
				if(results.values != null){
					for( File file : (Collection<File>) results.values){
						add( file );
					}
					notifyDataSetChanged();

				}
			}
		}
	}

	/**
	 * Shows a multi-choice dialog of downloadable names; if the JSON cannot be read, the error is
	 * printed and no dialog appears.
	 */
	private void showFilesDialog(final JSONArray response) {
		Map<String, Long> tmpMap;
		try {
			tmpMap = getFileNames(response);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		final Map<String, Long> map = tmpMap;
		final ArrayList<String> mSelectedItems = new ArrayList<String>();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The names come from a HashMap, so their order in the dialog is not fixed, and the
		// dialog's which index always refers back into this same array.
		final String[] names = map.keySet().toArray(new String[]{});
		builder.setTitle("Fichier \u00E0 t\u00E9l\u00E9charger")
				.setMultiChoiceItems(names, null,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which, boolean isChecked) {
								if (isChecked) {
									// If the user checked the item, add it to the
									// selected items
									mSelectedItems.add(names[which]);
								} else if (mSelectedItems.contains(names[which])) {
									// Else, if the item is already in the array, remove
									// it
									mSelectedItems.remove(names[which]);
								}
							}
						})
				// Set the action buttons
				.setPositiveButton(R.string.default_buttons_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mProgressDialog = new ProgressDialog(MediaActivity.this);
						mProgressDialog.setMessage("Téléchargement du media");
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

						// Starts one DownloadManager job per selected name and registers a
						// separate receiver for each, so each job's completion is matched by its
						// own ID.
						for(final String name : mSelectedItems) {
							final long downloadId = downloadMedia(MediaActivity.this,name, map.get(name));
							// -1 means downloadMedia refused the name because its path would fall
							// outside the media folder; no spinner or receiver is set up for it.
							if (downloadId == -1) {
								continue;
							}
							mProgressDialog.show();
							BroadcastReceiver onComplete=new BroadcastReceiver() {
								public void onReceive(Context ctxt, Intent intent) {
									long completedId=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

									// ACTION_DOWNLOAD_COMPLETE is broadcast for every finished
									// download, so only this job's ID reloads the list,
									// unregisters this receiver and hides the spinner.
									if ( downloadId == completedId ) {
										init();
										MediaActivity.this.unregisterReceiver(this);
										mProgressDialog.hide();
									}
								}
							};
							registerReceiver(onComplete,
									new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
						}
					}
				})
				.setNegativeButton(R.string.default_buttons_cancel, null);

		builder.show();
	}
	/**
	 * Builds the target path <external storage>/geocontact/media/<fileName>, creating the folders
	 * when needed, and returns the DownloadManager ID or -1 when the path check fails.
	 */
	public long downloadMedia(Context context, String fileName, Long id) {
		String service = Context.DOWNLOAD_SERVICE;
		DownloadManager downloadManager;
		downloadManager = (DownloadManager) context.getSystemService(service);

		String folderPath = new StringBuilder(
				Environment.getExternalStorageDirectory()
						.getAbsolutePath())
				.append(File.separator)
				.append(DOWNLOAD_FOLDER_NAME)
				.append(File.separator)
				.append(MEDIA_FOLDER)
				.toString();

		File folder = new File(folderPath);

		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdirs();
		}

		File f = new File(folder, fileName);
		// A name such as "../x" resolves to a canonical path outside the folder, so nothing is
		// queued for it.
		if (!isInsideFolder(folder, f)) {
			return -1;
		}
		//if file already exists, delete it
		if ( f.exists() ) {
			// Any existing file with this name is removed before the download is queued to write
			// to the same path.
			f.delete();
		}

		final Uri uri = Uri.parse(ConstantsUtil.downloadMedia()).buildUpon().build();
		Uri.Builder uriBuilder = uri.buildUpon();
		// The server identifies the file by the numeric id from the listing, passed as the "id"
		// query parameter.
		uriBuilder.appendQueryParameter("id", id.toString());
		DownloadManager.Request request = new DownloadManager.Request(uriBuilder.build());

		request.setDestinationUri(Uri.fromFile(f));

		request.setTitle(fileName);
		request.setDescription("Téléchargement en cours...");

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		// The job is hidden from the system Downloads app while the notification still shows its
		// progress.
		request.setVisibleInDownloadsUi(false);
		return downloadManager.enqueue(request);
	}

	/**
	 * Compares canonical paths so that ".." segments and symbolic links are resolved first; the
	 * appended separator stops a sibling such as "media2" from matching "media", and any I/O error
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File f) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads "nom" and "id" from each JSON object and skips names that exactly match
	 * (case-sensitive) a file in files; if the server sends the same name twice, the later id
	 * overwrites the earlier one.
	 */
	private Map<String, Long> getFileNames(JSONArray response) throws JSONException {
		Map<String, Long> newFiles = new HashMap<String, Long>();
		for ( int i =0; i < response.length(); i++ ) {
			JSONObject obj = response.getJSONObject(i);
			String name = obj.getString("nom");
			Long id = obj.getLong("id");
			boolean isNew = true;
			for ( File file : files ) {
				if ( file.getName().equals(name) ) {
					isNew = false;
					break;
				}
			}
			if ( isNew ) {
				newFiles.put(name, id);
			}
		}
		return newFiles;
	}

	/**
	 * Rebuilds the adapter from what is on disk and replaces files with a fixed-size list backed
	 * by the listing array.
	 */
	private void init() {
		ArrayAdapter<File> adapter = (ArrayAdapter<File>) this.list.getAdapter();
		adapter.clear();
		OsmandApplication app = ((OsmandApplication)getApplication());
		File mediaDir = app.getAppPath("media");
		File[] listFiles = mediaDir.listFiles();
		files = Arrays.asList(listFiles);
		for (File item : listFiles) {
			adapter.add(item);
		}
		// Needed because the adapter has notify-on-change turned off, so the add() calls above do
		// not redraw the list.
		adapter.notifyDataSetChanged();
	}

	private ProgressDialog mProgressDialog;
}
