/*
 * Wraps a DownloadManager to look up a single download's status by its id.
 */
package dz.geocontact.updater;

import android.app.DownloadManager;
import android.database.Cursor;

public class DownloadManagerPro {

  private final DownloadManager downloadManager;

  public DownloadManagerPro(DownloadManager downloadManager) {
    this.downloadManager = downloadManager;
  }

  /**
   * The DownloadManager.STATUS_* of the download, or -1 when the manager does not know the id.
   */
  public int getStatusById(long downloadId) {
    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
    // A null cursor is handled like an unknown id.
    if (cursor == null) {
      return -1;
    }
    try {
      // No row means the manager does not know the id. Otherwise the first row's COLUMN_STATUS
      // gives the state.
      return cursor.moveToFirst()
          ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
    } finally {
      // Closed on every path, including when reading the column throws.
      cursor.close();
    }
  }
}
