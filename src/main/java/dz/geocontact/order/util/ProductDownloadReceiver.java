/*
 * Reacts to the system's download-finished broadcast: only when the finished id equals the id
 * stored in OrderUtil's preferences and DownloadManagerPro reports success does it extract the zip
 * at DOWNLOAD_FILE_NAME in the external-storage folder DOWNLOAD_FOLDER_NAME, entry by entry, into
 * that same folder.
 */
package dz.geocontact.order.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import dz.geocontact.updater.DownloadManagerPro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips the product catalogue once its download has succeeded, into the folder that holds it.
 * The entries keep their names (products/<productId>/<file>), where the catalogue screens look.
 */
public class ProductDownloadReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Both this and the stored id default to -1, so a broadcast without an id matches when no id
    // was ever stored, and then only the status check decides.
    long completeDownloadId = intent.getLongExtra(
        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    SharedPreferences settings = context.getSharedPreferences(
        OrderUtil.PREFERENCE_NAME, Context.MODE_PRIVATE);
    long id = settings.getLong(OrderUtil.KEY_NAME_DOWNLOAD_ID, -1);

    if (completeDownloadId == id) {
      DownloadManagerPro downloadManagerPro = new DownloadManagerPro(
          (DownloadManager) context
              .getSystemService(Context.DOWNLOAD_SERVICE));
      if (downloadManagerPro.getStatusById(id) == DownloadManager.STATUS_SUCCESSFUL) {
        File folder = new File(Environment.getExternalStorageDirectory(), OrderUtil.DOWNLOAD_FOLDER_NAME);
        try (ZipInputStream zin = new ZipInputStream(
            new FileInputStream(new File(folder, OrderUtil.DOWNLOAD_FILE_NAME)))) {
          for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
            File file = new File(folder, ze.getName());
            // The separator suffix rejects sibling prefixes: with folder /sdcard/cat, the entry
            // ../catalog/a resolves to /sdcard/catalog/a, which starts with /sdcard/cat but not
            // /sdcard/cat/, so the unzip stops; files already written stay.
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
              throw new IOException("zip entry outside " + folder + ": " + ze.getName());
            }
            if (ze.isDirectory()) {
              file.mkdirs();
              continue;
            }
            // Needed because an archive may list a file before, or without, the directory entry of
            // its folder.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
              byte[] buffer = new byte[4096];
              // read returns -1 at the end of the current entry, not of the archive.
              for (int n = zin.read(buffer); n != -1; n = zin.read(buffer)) {
                out.write(buffer, 0, n);
              }
            }
          }
        } catch (IOException e) {
          Log.e("Catalogue", "unzip", e);
        }
      }
    }
  }
}
