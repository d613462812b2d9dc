/*
 * Checks the server for a newer build and, when one exists, posts a notification that cannot be
 * swiped away and whose tap starts DownloadApkService. Each run reads the installed versionCode
 * and fetches the check endpoint through a blocking JSON request. It notifies only if the server's
 * versionCode is larger. Whatever the outcome, it then sets a wake-up alarm 30 minutes ahead that
 * starts this same service again, so the checks keep repeating on their own.
 */
package dz.geocontact.updater;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.RingtoneManager;
import android.util.Log;

import org.json.JSONObject;

import dz.geocontact.R;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;

public class CheckApkService extends IntentService {
  public static final String LAST_UPDATE_CHECK = "lastUpdateCheck";
  private static final String TAG = CheckApkService.class.getName();
  /**
   * Assigned in onCreate, which runs before onHandleIntent, so notifyUser can use it without a
   * null check.
   */
  NotificationManager notificationManager;

  public CheckApkService() {
    super(TAG);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    PackageManager pm = getPackageManager();
    try {
      // The package is looked up by its fixed name, and only versionCode is read from the result.
      PackageInfo pi = pm.getPackageInfo("dz.geocontact",
          PackageManager.GET_PERMISSIONS);
      int versionCode = pi.versionCode;

      checkApk(versionCode);
    } catch (NameNotFoundException e) {
      Log.e(TAG, e.getMessage());
    }

    // Kept outside the try so that a failed package lookup still schedules the next check.
    scheduleNextUpdate(this);
  }

  private void checkApk(int versionCode) {
    JSONObject apk = GeoContactUtil.BlockingJsonReq(ConstantsUtil.checkUpdate(), null);
    // A null reply from a failed or interrupted request is skipped, and optInt yields 0 for a
    // missing key, so neither case notifies. Example: installed 12 and server 13 notifies; server
    // 12 does nothing.
    if (apk != null && apk.optInt("versionCode") > versionCode) {
      notifyUser();
    }
  }

  private void notifyUser() {
    Intent intent = new Intent(this, DownloadApkService.class);

    PendingIntent pIntent = PendingIntent.getService(this, 0, intent,
        0);

    // build notification
    @SuppressWarnings("deprecation")
    Notification noti = new Notification.Builder(this)
        .setContentTitle("Mise à jour de GéoContact disponible")
        .setContentText("Cliquer ici pour l'installer")
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        .setSmallIcon(R.drawable.ic_launcher).setContentIntent(pIntent)
        .getNotification();
    // FLAG_NO_CLEAR stops clear-all from removing it, so it stays until DownloadApkService cancels
    // it by the same id.
    noti.flags |= Notification.FLAG_NO_CLEAR;
    // This id must match the one cancelled in DownloadApkService.onHandleIntent.
    notificationManager.notify(2325285, noti);
  }

  private static void scheduleNextUpdate(Context ctx) {
    Intent intent = new Intent(ctx, CheckApkService.class);
    // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code before making
    // a new one, so an older alarm holding it no longer fires and only one check stays pending.
    PendingIntent pendingIntent = PendingIntent.getService(ctx, 7347347, intent,
        PendingIntent.FLAG_CANCEL_CURRENT);

    AlarmManager alarmManager = (AlarmManager) ctx
        .getSystemService(ALARM_SERVICE);

    long currentTime = System.currentTimeMillis();

    // 1 * 60 * 30 * 1000 = 1,800,000 ms. RTC_WAKEUP wakes the device at that wall-clock time.
    alarmManager.set(AlarmManager.RTC_WAKEUP,
        currentTime + 1 * 60 * 30 * 1000L, pendingIntent); // 30 minutes next
    // update
  }

}
