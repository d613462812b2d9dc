/*
 * Runs when the update notification is tapped. It removes that notification, deletes any earlier
 * archive and queues the newest build with the system DownloadManager into the public downloads
 * folder. The download id returned by enqueue is stored in shared preferences so that
 * CompleteDownloadReciever can recognise the completion broadcast and install the file.
 */
package dz.geocontact.updater;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import dz.geocontact.util.ConstantsUtil;

import java.io.File;

public class DownloadApkService extends IntentService {
  public static final String PREFERENCE_NAME = "geocontactUpdaterPreference";
  public static final String KEY_NAME_DOWNLOAD_ID = "downloadId";
  public static final String DOWNLOAD_FOLDER_NAME = Environment.DIRECTORY_DOWNLOADS;
  public static final String DOWNLOAD_FILE_NAME = "geocontact.apk";
  private static final String TAG = DownloadApkService.class.getName();
  private DownloadManager downloadManager;
  /**
   * Holds the id returned by enqueue, kept only to be saved to preferences at the end of
   * onHandleIntent.
   */
  private long downloadId = 0;

  public DownloadApkService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Same id as the notification posted by CheckApkService.notifyUser; it has FLAG_NO_CLEAR, so
    // it is removed only here.
    mNotificationManager.cancel(2325285);

    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

    File folder = Environment.getExternalStoragePublicDirectory(
        DOWNLOAD_FOLDER_NAME);
    // Runs mkdirs when the folder is missing or when the path exists but is not a directory.
    if (!folder.exists()
        || (folder.exists() && !folder.isDirectory())) {
      folder.mkdirs();
    }

    File f = new File(folder, DOWNLOAD_FILE_NAME);
    // Removes a leftover archive at the fixed path that the receiver opens once the download
    // completes.
    if (f.exists()) {
      f.delete();
    }

    DownloadManager.Request request = new DownloadManager.Request(
        Uri.parse(ConstantsUtil.downloadApk()));

    request.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER_NAME,
        DOWNLOAD_FILE_NAME);
    request.setTitle("GeoContact");
    request.setDescription("Installation de la mise a jour");
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    // Keeps the entry out of the Downloads app, while the VISIBLE setting still shows progress in
    // the notification area.
    request.setVisibleInDownloadsUi(false);
    request.setMimeType("application/vnd.android.package-archive");
    downloadId = downloadManager.enqueue(request);

    SharedPreferences settings = getSharedPreferences(
        PREFERENCE_NAME, MODE_PRIVATE);
    // commit writes synchronously, so the id is stored before this method returns. Each new
    // download overwrites the previous id, and only the latest one will be installed.
    settings.edit().putLong(KEY_NAME_DOWNLOAD_ID, downloadId).commit();

  }

}
