/*
 * Uploads files recorded in the FileModel table that are not yet marked as synced. onPerformSync
 * selects rows with sync = 0, and sendFiles walks them in order, calling sendFile for each one.
 * sendFile posts the file as multipart data and blocks until the server answers, so uploads run
 * one at a time. A row is marked synced only on the exact reply "succes", so any other reply or an
 * error leaves it for the next run.
 */
package dz.geocontact.sync.file;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.activeandroid.Cache;

import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.toolbox.RequestFuture;
import dz.geocontact.volley.toolbox.SimpleMultiPartRequest;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class FileSyncAdapter extends AbstractThreadedSyncAdapter {


    public FileSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        SQLiteDatabase db = Cache.openDatabase();
        Cursor cursor = db.query("FileModel",null, "sync = ?", new String[] { "0" }, null, null, null);
        sendFiles(cursor, db);
    }

    public void sendFiles(Cursor cursor, SQLiteDatabase db) {
        if(cursor.moveToFirst() ){
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                sendFile(name,id,db);
            }
            while(cursor.moveToNext());
        }
    }


    protected void sendFile(String name,Long id,SQLiteDatabase db){
        // Resolves the stored name against the app files directory; the same name is also sent as
        // a text part, so the server receives it with the payload.
        File file = new File(GeoContactUtil.getFilesDir(), name);

        RequestFuture<String> future = RequestFuture.newFuture();

        SimpleMultiPartRequest req = new SimpleMultiPartRequest(ConstantsUtil.upload(), future, future);
        req.addFile("payload",file.getAbsolutePath());
        req.addMultipartParam("name", "text/plain", ""+name);
        GeoContactUtil.addToRequestQueue(req);

        try {
            // Exact, case-sensitive match on the reply text; anything else leaves sync at 0.
            if(future.get().equals("succes")){
                ContentValues values = new ContentValues();
                values.put("sync", true);
                // Updates only the row that was uploaded, selected by its _id.
                db.update("FileModel", values, "_id="+id,null);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }
}
