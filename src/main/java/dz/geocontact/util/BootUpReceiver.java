/*
 * Starts CheckApkService on any broadcast this receiver gets, whatever its action, which begins
 * the repeating update-check chain.
 */
package dz.geocontact.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dz.geocontact.updater.CheckApkService;

public class BootUpReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    context.startService(new Intent(context, CheckApkService.class));
  }
}
