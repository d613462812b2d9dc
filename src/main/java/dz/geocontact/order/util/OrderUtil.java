/*
 * Starts a download of the product catalog zip through the system DownloadManager into a fixed
 * folder on public external storage. It then saves the id returned by enqueue in private shared
 * preferences under KEY_NAME_DOWNLOAD_ID. Each call deletes the earlier file and overwrites the
 * stored id, so only the latest download is recorded.
 */
package dz.geocontact.order.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import dz.geocontact.util.ConstantsUtil;

import java.io.File;

public class OrderUtil {
	public static final String PREFERENCE_NAME = "geocontactDownloadPreference";
	public static final String KEY_NAME_DOWNLOAD_ID = "productDownloadId";
	public static final String DOWNLOAD_FOLDER_NAME = "geocontact";
	public static final String DOWNLOAD_FILE_NAME = "products.zip";
	
	public static void downloadProducts(final Context context) {

		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// On cree le repertoire de cotainte s'il n'existe pas
		File localDir = Environment.getExternalStoragePublicDirectory(DOWNLOAD_FOLDER_NAME);
		// mkdirs also creates missing parent folders, so the destination path exists before
		// DownloadManager writes to it.
		if (!localDir.exists() || !localDir.isDirectory()) {
			localDir.mkdirs();
		}
		// On supprime le fichier s'il existe deja
		File destinationFile = new File(localDir, DOWNLOAD_FILE_NAME);
		// Deleting an earlier copy first keeps a single catalog file under the fixed name.
		if (destinationFile.exists()) {
			destinationFile.delete();
		}
		// On Cree la requette
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ConstantsUtil.getProductCatalog()));
		request.setDestinationUri(Uri.fromFile(destinationFile));
		request.setTitle("GeoContact");
		request.setDescription("Téléchargement du catalogue produit");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		// VISIBILITY_VISIBLE shows a notification only while the download runs, and this request
		// stays out of the system Downloads list.
		request.setVisibleInDownloadsUi(false);
		request.setMimeType("application/zip");
	
		// On lance le Téléchargement
		long downloadId = downloadManager.enqueue(request);
	
		// On enregitre l'identifiant du téléchargement
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so the id is on disk before the method returns.
		settings.edit().putLong(KEY_NAME_DOWNLOAD_ID, downloadId).commit();
	
	}
}
