/*
 * Handles download-complete broadcasts by matching their id against the one DownloadApkService
 * saved in shared preferences. When the ids match and the download succeeded, it rebuilds the
 * saved archive's path under the public downloads folder. It opens the package installer on that
 * file only when the file is a non-empty regular file and its package name and signer set equal
 * the running app's. The preference name, key, folder and file constants repeat those in
 * DownloadApkService and must stay identical for the handoff to work.
 */
package dz.geocontact.updater;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CompleteDownloadReciever extends BroadcastReceiver {
  public static final String PREFERENCE_NAME = "geocontactUpdaterPreference";
  public static final String KEY_NAME_DOWNLOAD_ID = "downloadId";
  public static final String DOWNLOAD_FOLDER_NAME = Environment.DIRECTORY_DOWNLOADS;
  public static final String DOWNLOAD_FILE_NAME = "geocontact.apk";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts for other downloads carry a different id and fail the comparison below, so they
    // are ignored.
    long completeDownloadId = intent.getLongExtra(
        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    SharedPreferences settings = context.getSharedPreferences(
        PREFERENCE_NAME, Context.MODE_PRIVATE);
    long id = settings.getLong(KEY_NAME_DOWNLOAD_ID, -1);

    if (completeDownloadId == id) {
      DownloadManagerPro downloadManagerPro = new DownloadManagerPro(
          (DownloadManager) context
              .getSystemService(Context.DOWNLOAD_SERVICE));
      // A failed, paused or pending status leaves the file alone and shows nothing.
      if (downloadManagerPro.getStatusById(id) == DownloadManager.STATUS_SUCCESSFUL) {
        // Install the downloaded apk

        StringBuilder path = new StringBuilder(
            Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        // Mirrors the destination set by setDestinationInExternalPublicDir in DownloadApkService,
        // giving <external storage>/Download/geocontact.apk.
        path.append(File.separator);
        path.append(DOWNLOAD_FOLDER_NAME);
        path.append(File.separator);
        path.append(DOWNLOAD_FILE_NAME);

        install(context, path.toString());

      }
    }
  }

  /**
   * Returns true only when the installer activity was started; onReceive ignores the result.
   */
  private static boolean install(Context context, String targetPath) {
    boolean isInstall = false;
    Intent intent = new Intent(Intent.ACTION_VIEW);
    File file = new File(targetPath);
    // The checks short-circuit left to right, so the archive is parsed for its signatures only
    // after the file checks pass.
    if (file != null && file.length() > 0 && file.exists() && file.isFile()
        && isSignedLikeInstalledApp(context, targetPath)) {
      intent.setDataAndType(Uri.parse("file://" + targetPath),
          "application/vnd.android.package-archive");
      // without this flag android returned a intent error!
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      isInstall = true;
    }
    return isInstall;
  }

  /**
   * Returns false when the archive cannot be parsed, carries no signatures, or declares a package
   * name other than the running app's. Otherwise it compares signer sets.
   */
  private static boolean isSignedLikeInstalledApp(Context context, String archivePath) {
    PackageManager pm = context.getPackageManager();
    PackageInfo archive = pm.getPackageArchiveInfo(archivePath,
        PackageManager.GET_SIGNATURES);
    if (archive == null || archive.signatures == null
        || archive.signatures.length == 0
        || !context.getPackageName().equals(archive.packageName)) {
      return false;
    }
    try {
      PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
          PackageManager.GET_SIGNATURES);
      if (installed.signatures == null || installed.signatures.length == 0) {
        return false;
      }
      // Sets make the comparison ignore order and duplicates, but both sides must hold exactly the
      // same signatures: an archive with one extra or one missing signer fails.
      Set<Signature> archiveSignatures = new HashSet<Signature>(
          Arrays.asList(archive.signatures));
      Set<Signature> installedSignatures = new HashSet<Signature>(
          Arrays.asList(installed.signatures));
      return archiveSignatures.equals(installedSignatures);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

}
