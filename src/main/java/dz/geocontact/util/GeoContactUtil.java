/*
 * Static helper shared across the app. init reads the Wi-Fi MAC address, registers the
 * host-address and validated preferences with defaults that depend on whether the build is
 * debuggable, and creates the tmp, files and photo folders. initRequestQueue sets up the request
 * queue and a small bitmap cache. The account helpers look up accounts of one fixed type through
 * AccountManager and cache a bearer token, which addToRequestQueue attaches to each request while
 * such an account exists; BlockingJsonReq turns that path into a synchronous call. Because all
 * state is static, init and initRequestQueue must run before the methods that depend on them.
 */
package dz.geocontact.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;

import dz.geocontact.calendar.database.Event;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.EntityType;
import dz.geocontact.pro.database.GPSStatus;
import dz.geocontact.pro.database.Questionnaire;
import dz.geocontact.pro.database.Survey;
import dz.geocontact.sync.SyncPlugin;
import dz.geocontact.volley.Request;
import dz.geocontact.volley.RequestQueue;
import dz.geocontact.volley.toolbox.ImageLoader;
import dz.geocontact.volley.toolbox.JsonObjectRequest;
import dz.geocontact.volley.toolbox.RequestFuture;
import dz.geocontact.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandSettings;
import net.norlalix.plus.activities.LocalIndexHelper;
import net.norlalix.plus.activities.LocalIndexInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoContactUtil {

  public final static String BACKUP_DIR = "backup";
  private static final String PHOTO = "photo/";
  private static final String FILES = "files/";
  private static final String TMP = "tmp/";
  /**
   * Set by levelDebug during init; getServerAddress, and so every ConstantsUtil URL, reads it on
   * each call.
   */
  public static OsmandSettings.CommonPreference<String> HOST_ADDRESS_PREF;
  public static OsmandSettings.CommonPreference<Boolean> VALIDATED;
  private static String mac = null;
  /**
   * Cached bearer token. It stays null until the first successful getAuthToken and is reset by
   * forgetAuthToken.
   */
  private static String token;
  private static AccountManager mAccountManager;
  private static RequestQueue mRequestQueue;
  private static File root;
  private static File files;
  private static File photo;
  private static File tmp;
  private static File attachment;
  private static ImageLoader mImageLoader;

  /**
   * levelDebug must run here before any URL is built, because getServerAddress dereferences
   * HOST_ADDRESS_PREF.
   */
  public static void init(OsmandApplication application) {
    mAccountManager = AccountManager.get(application);
    levelDebug(application);
    WifiManager mainWifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);

    // When Wi-Fi is off, it is switched on just long enough to read the connection info and then
    // switched off again, so mac is read in both branches.
    if (mainWifi.isWifiEnabled()) {
      // WifiInfo class retrieves all essential information about current Wi-fi connection if any
      WifiInfo wifiInfo = mainWifi.getConnectionInfo();

      mac = wifiInfo.getMacAddress();
    } else {
      mainWifi.setWifiEnabled(true);

      WifiInfo wifiInfo = mainWifi.getConnectionInfo();

      mac = wifiInfo.getMacAddress();

      mainWifi.setWifiEnabled(false);
    }

    root = application.getAppPath("");
    tmp = application.getAppPath(TMP);
    // mkdir creates only the last path segment, so these three folders rely on the application
    // folder from getAppPath already existing.
    if (!tmp.exists()) {
      tmp.mkdir();
    }
    files = application.getAppPath(FILES);
    if (!files.exists()) {
      files.mkdir();
    }
    photo = application.getAppPath(PHOTO);
    if (!photo.exists()) {
      photo.mkdir();
    }
  }

  private static void levelDebug(OsmandApplication application) {
    boolean debug = false;
    // Tests the FLAG_DEBUGGABLE bit. Debug builds default the host to SERVER_ADDRESS_DEFAULT and
    // validated to true; release builds default the host to "" and validated to false.
    if ((0 != (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
      debug = true;
    }

    if (debug) {
      GeoContactUtil.HOST_ADDRESS_PREF = application.getSettings().registerStringPreference("geocontact_host_address", ConstantsUtil.SERVER_ADDRESS_DEFAULT).makeGlobal();
      GeoContactUtil.VALIDATED = application.getSettings().registerBooleanPreference("geocontact_is_validated", true).makeGlobal();
    } else {
      GeoContactUtil.HOST_ADDRESS_PREF = application.getSettings().registerStringPreference("geocontact_host_address", "").makeGlobal();
      GeoContactUtil.VALIDATED = application.getSettings().registerBooleanPreference("geocontact_is_validated", false).makeGlobal();
    }
  }

  public static File getRootFolder() {
    return root;
  }

  public static void backupDB(Context context) {
    // The name has a resolution of one second, so two backups taken in the same second write to
    // the same file.
    String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(new Date());
    File db = new File(ActiveAndroid.getDatabase().getPath());

    File routedir = ((OsmandApplication) context.getApplicationContext()).getAppPath(BACKUP_DIR);
    routedir.mkdirs();
    File backup = new File(routedir, formattedDate + ".db" + ".gz");
    // Copies the database file in 1024-byte chunks into gzip. Closing gzipOS first writes the gzip
    // trailer before the file stream closes. An IOException is only printed, and the method
    // returns normally.
    try {
      FileInputStream fis = new FileInputStream(db);
      FileOutputStream fos = new FileOutputStream(backup);
      GZIPOutputStream gzipOS = new GZIPOutputStream(fos);
      byte[] buffer = new byte[1024];
      int len;
      while ((len = fis.read(buffer)) != -1) {
        gzipOS.write(buffer, 0, len);
      }
      //close resources
      gzipOS.close();
      fos.close();
      fis.close();
    } catch (IOException e) {
      e.printStackTrace();
    }


  }

  /**
   * Fetches the token once and caches it. blockingGetAuthToken waits for AccountManager, so this
   * must not run on the main thread. On any listed exception, token stays null, the method returns
   * null, and the next call tries again.
   */
  public static String getAuthToken() {
    if (token == null) {
      try {
        token = mAccountManager.blockingGetAuthToken(getAccount(), "Bearer", true);
      } catch (OperationCanceledException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (AuthenticatorException e) {
        e.printStackTrace();
      }
    }

    return token;
  }

  /**
   * Drops the cached token so the next getAuthToken asks AccountManager again.
   */
  public static void forgetAuthToken() {
    token = null;
  }

  /**
   * Returns null when no account of the type exists; otherwise it returns the first account's
   * name.
   */
  public static String getAccountName() {
    if (!isConnected()) return null;

    Account availableAccounts[] = mAccountManager.getAccountsByType("gpcdz.geocontact.pro");
    return availableAccounts[0].name;
  }

  public static Account getAccount() {
    if (!isConnected()) return null;

    Account availableAccounts[] = mAccountManager.getAccountsByType("gpcdz.geocontact.pro");
    return availableAccounts[0];
  }

  /**
   * Parses the account's ROLES user data as a JSON array. Returns null when no account exists or
   * the data is not valid JSON.
   */
  public static JSONArray getRoles() {
    JSONArray role = null;
    Account account = getAccount();

    if (account != null) {
      try {
        role = new JSONArray(mAccountManager.getUserData(account, "ROLES"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return role;
  }

  /**
   * Compares each role with exact, case-sensitive equality; an entry that cannot be read is
   * printed and skipped.
   */
  public static boolean isDelivery() {
    JSONArray roles = getRoles();

    if (roles != null) {

      for (int j = 0; j < roles.length(); j++) {
        try {
          if (roles.getString(j).equals("ROLE_DELIVERY")) {
            return true;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    return false;
  }

  public static boolean isDeliveryAuto() {
    JSONArray roles = getRoles();

    if (roles != null) {

      for (int j = 0; j < roles.length(); j++) {
        try {
          if (roles.getString(j).equals("ROLE_AUTO_DELIVERY")) {
            return true;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    return false;
  }

  /**
   * True when at least one account of the fixed type is registered on the device; it does not
   * check the network.
   */
  public static boolean isConnected() {
    Account availableAccounts[] = mAccountManager.getAccountsByType("gpcdz.geocontact.pro");

    return availableAccounts.length > 0;
  }

  public static String getMacAddress() {
    return mac;
  }

  public static String getServerAddress() {
    return HOST_ADDRESS_PREF.get();
  }

  public static AccountManager getAccountManager() {
    return mAccountManager;
  }

  /**
   * Removes the tmp folder itself, not just its contents; only init creates it again.
   */
  public static void deleteTMPFolder(Context context) {
    File tmp = ((OsmandApplication) context.getApplicationContext()).getAppPath(TMP);
    try {
      delete(tmp);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes depth-first and ignores the result of each delete. A directory is removed only if it
   * is empty after its children are processed, so one undeletable file keeps all its ancestors.
   * Example: tmp/a/b.txt deletes b.txt, then a, then tmp.
   */
  public static void delete(File file) throws IOException {
    if (file.isDirectory()) {
      //directory is empty, then delete it
      if (file.list().length == 0) {
        file.delete();
        System.out.println("Directory is deleted : " + file.getAbsolutePath());
      } else {
        //list all the directory contents
        String files[] = file.list();
        for (String temp : files) {
          //construct the file structure
          File fileDelete = new File(file, temp);
          //recursive delete
          delete(fileDelete);
        }
        //check the directory again, if empty then delete it
        if (file.list().length == 0) {
          file.delete();
          System.out.println("Directory is deleted : " + file.getAbsolutePath());
        }
      }

    } else {
      //if file, then delete it
      file.delete();
      System.out.println("File is deleted : " + file.getAbsolutePath());
    }
  }

  /**
   * Replaces any earlier queue and image loader; requests already added to an earlier queue stay
   * on that queue.
   */
  public static void initRequestQueue(Context ctx) {
    // getApplicationContext() is key, it keeps you from leaking the
    // Activity or BroadcastReceiver if someone passes one in.
    mRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext());

    mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
      private final LruCache<String, Bitmap>
          cache = new LruCache<String, Bitmap>(20);

      @Override
      public Bitmap getBitmap(String url) {
        return cache.get(url);
      }

      @Override
      public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
      }
    });
  }

  public static RequestQueue getRequestQueue() {
    return mRequestQueue;
  }

  /**
   * Adds the Authorization header only while an account exists. getAuthToken may block, and
   * getRequestQueue returns null until initRequestQueue has run.
   */
  public static <T> void addToRequestQueue(Request<T> req) {
    if (isConnected()) {
      String auth = "Bearer " + GeoContactUtil.getAuthToken();
      req.addHeader("Authorization", auth);
    }

    GeoContactUtil.getRequestQueue().add(req);
  }

  /**
   * Unlike the other members, this is an instance method, so it needs a GeoContactUtil instance.
   */
  public ImageLoader getImageLoader() {
    return mImageLoader;
  }

  public static File getFilesDir() {
    return files;
  }

  public static File getTmpDir() {
    return tmp;
  }

  public static File getPhotoDir() {
    return photo;
  }

  /**
   * The future serves as both the success and error listener, so get() returns the parsed reply or
   * throws ExecutionException. It returns null on a request error or on interruption. get() has no
   * timeout, so the calling thread waits until the request ends.
   */
  public static JSONObject BlockingJsonReq(String url, JSONObject jsonReq) {
    RequestFuture<JSONObject> future = RequestFuture.newFuture();
    JsonObjectRequest req = new JsonObjectRequest(url, jsonReq, future, future);
    future.setRequest(req);
    GeoContactUtil.addToRequestQueue(req);
    JSONObject toReturn = null;

    try {
      toReturn = future.get(); // this will block
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    }

    return toReturn;
  }

  /**
   * Clears six tables in turn, then calls SyncPlugin.initSync once the rows are gone.
   */
  public static void deleteDB() {
    new Delete().from(Entity.class).execute();
    new Delete().from(EntityType.class).execute();
    new Delete().from(Survey.class).execute();
    new Delete().from(Questionnaire.class).execute();
    new Delete().from(Event.class).execute();
    new Delete().from(GPSStatus.class).execute();

    SyncPlugin.initSync();
  }

  /**
   * Writes each entry into final_dir, dropping the last 6 characters of its name and appending
   * ".obf"; for example "region123456" becomes "region.obf". A name shorter than 6 characters, or
   * one that resolves outside final_dir, throws. The catch logs it, and the remaining entries are
   * skipped.
   */
  public static void Unzip(String final_dir, File zipped_file) {
    try {
      FileInputStream fin = new FileInputStream(zipped_file);
      ZipInputStream zin = new ZipInputStream(fin);
      ZipEntry ze = null;
      while ((ze = zin.getNextEntry()) != null) {
        String name = ze.getName().substring(0, ze.getName().length() - 6) + ".obf";
        File obfFile = new File(final_dir + File.separator + name);
        // Compares canonical paths with a trailing separator, so the entry must resolve strictly
        // inside final_dir; a sibling such as "dir2" does not match "dir".
        if (!obfFile.getCanonicalPath().startsWith(new File(final_dir).getCanonicalPath() + File.separator)) {
          throw new IOException("zip entry outside " + final_dir + ": " + ze.getName());
        }
        if (obfFile.exists()) {
          obfFile.delete();
        }
        FileOutputStream fout = new FileOutputStream(final_dir + File.separator + name);
        // Copies one byte per read call until the current entry ends (-1).
        for (int c = zin.read(); c != -1; c = zin.read()) {
          fout.write(c);
        }

        zin.closeEntry();
        fout.close();

        File finalobfFile = new File(final_dir + File.separator + name);

        // Builds a MAP_DATA LocalIndexInfo for the written file; the object is not kept.
        new LocalIndexInfo(LocalIndexHelper.LocalIndexType.MAP_DATA, finalobfFile, false);

      }
      zin.close();
    } catch (Exception e) {
      Log.e("File Generator", "unzip", e);
    }

  }


}
