package dz.geocontact.util;

import android.content.Context;

import java.io.File;

public class ClearALLData {

  /**
   * Wipes the app's files, caches and shared preferences. The database is left to its owner:
   * it has been emptied and closed before.
   */
  public void clearApplicationData(Context context) {
    File prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs");
    String[] names = prefs.list();
    if (names != null) {
      for (String name : names) {
        if (name.endsWith(".xml")) {
          // clearing through the API also empties the copy the process keeps in memory
          context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE)
              .edit().clear().commit();
        }
        deleteFile(new File(prefs, name));
      }
    }
    deleteContent(context.getFilesDir());
    deleteContent(context.getCacheDir());
    deleteContent(context.getExternalCacheDir());
  }

  private static void deleteContent(File dir) {
    File[] files = dir == null ? null : dir.listFiles();
    if (files != null) {
      for (File file : files) {
        deleteFile(file);
      }
    }
  }

  private static void deleteFile(File file) {
    if (file.isDirectory()) {
      deleteContent(file);
    }
    file.delete();
  }
}
