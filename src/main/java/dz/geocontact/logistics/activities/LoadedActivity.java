/*
 * Shows the current load of lots and lets the user validate it, turning each lot into a local
 * Warehouse row. On start the activity reads the stored Loaded and Warehouse rows. When a Loaded
 * row exists, getLot parses its lot JSON and the lots are listed; otherwise a LoadGet task fetches
 * the load in the background with getLoad, saves it and fills the list. Validation is allowed only
 * when a load is present and no Warehouse rows existed at start. validate then posts the new
 * status, and on a reply createWarehouse copies every parsed lot into a Warehouse row before the
 * activity finishes or shows the server's message.
 */
package dz.geocontact.logistics.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Loaded;
import dz.geocontact.logistics.database.Warehouse;
import dz.geocontact.logistics.utils.ToastShow;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.Request;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.VolleyError;
import dz.geocontact.volley.toolbox.JsonObjectRequest;
import dz.geocontact.volley.toolbox.RequestFuture;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadedActivity extends AppCompatActivity {
    /**
     * Only element 0 is ever read. LoadGet refills it when the table was empty at start, and the
     * validate button reads this field at click time, so it sees that refill.
     */
    private List<Loaded> loadeds;
    private TextView dateText;
    private ListView listView;
    private ProductAdapter productAdapter;
    private ProgressDialog progress;
    /**
     * Holds the server's info message from the last validation reply. If the reply has no info
     * key, the previous value, initially empty, is shown.
     */
    private String resultStatus = "";
    /**
     * Starts empty so the adapter and createWarehouse have a list even when no load JSON could be
     * parsed.
     */
    private List<Lot> lots = new ArrayList<>();

    /**
     * The pattern has no zero padding, so single-digit days and months print as one digit; getLoad
     * parses incoming dates with the same pattern.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d/M/yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loaded);
        getSupportActionBar().setTitle("Chargement");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dateText = (TextView) findViewById(R.id.date_id);
        listView = (ListView) findViewById(R.id.listView);
        loadeds = new Select()
                .from(Loaded.class)
                .execute();
        final List<Warehouse> warehouses = new Select()
                .from(Warehouse.class)
                .execute();

        // Only the first stored load is used, even if more rows exist.
        if(!loadeds.isEmpty()){
            try {
                    // A JSON error here leaves lots as the empty list, so the list shows no rows.
                    lots = getLot(new JSONArray(loadeds.get(0).getLoadLotJson()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(loadeds.get(0).getLoadedDate() != null){
                dateText.setText(simpleDateFormat.format(loadeds.get(0).getLoadedDate()));

            }
            productAdapter = new ProductAdapter(lots);
            listView.setAdapter(productAdapter);


        }else {
            CharSequence text = "Chargement est Vide";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(this, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // The fetch runs off the UI thread because getLoad blocks on its request future.
            new LoadGet(LoadedActivity.this).execute();
        }

        Button validate = (Button) findViewById(R.id.btnValidate);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // warehouses was read once in onCreate. Validation is refused when there is no
                // load or when Warehouse rows already existed then, so lots are only copied into
                // an empty Warehouse table.
                if(loadeds.isEmpty() ||  !warehouses.isEmpty()) {
                    CharSequence text = "list de chargement est Vide";
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(LoadedActivity.this, text, duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else {
                    validate("VALIDATED", loadeds.get(0).getLoadID());
                }
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> view, View adapterView, int position, long id) {

            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // App icon in action bar clicked; go home
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    public List<Lot> getLot(JSONArray list) {
        List<Lot> temp = new ArrayList<>(
        );
        // Each element must have id and quantity plus a nested lot object with product,
        // productName, id and lotRef; the quantity double is narrowed to float. An element missing
        // any of these throws before the add, is logged and skipped, and the loop moves on. For
        // example, three elements where the second lacks lot yield two Lots.
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject jsonObj = list.getJSONObject(i);
                temp.add(new Lot(
                        Long.valueOf(jsonObj.getLong("id")),
                        jsonObj.getJSONObject("lot").getLong("product"),
                        Float.valueOf((float) jsonObj.getDouble("quantity")),
                        jsonObj.getJSONObject("lot").getString("productName"),
                        jsonObj.getJSONObject("lot").getLong("id"),
                        jsonObj.getJSONObject("lot").getString("lotRef")
                ));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
         return  temp;
    }

    /**
     * Both sync requests are only queued with the sync framework and do not wait for completion.
     * The POST body is {status, loadID}.
     */
    public void validate(String status, long loadID) {
        JSONObject obj = new JSONObject();

        try {
            ContentResolver.requestSync(GeoContactUtil.getAccount(), "dz.geocontact.logistics.sync.client", new Bundle());
            ContentResolver.requestSync(GeoContactUtil.getAccount(), "dz.geocontact.sync.entity", new Bundle());
            obj.put("status", status);
            obj.put("loadID", loadID);

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST, ConstantsUtil.loadValidate(), obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response, int statusCode) {
                            // Warehouse rows are created on any successful HTTP reply, whatever
                            // the body says; the branch taken then depends only on whether a save
                            // happened.
                            Boolean status = createWarehouse();
                            if (status) {
                                progress.dismiss();

                                try {
                                    // info is shown as a bottom toast, and then the activity
                                    // closes.
                                    resultStatus = response.getString("info");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                ToastShow.toastBottom(LoadedActivity.this,resultStatus);
                                finish();
                            } else {
                                progress.dismiss();
                                try {
                                    resultStatus = response.getString("info");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // On this branch the server's info goes into a dialog whose single
                                // button dismisses it and closes the activity.
                                AlertDialog alertDialog = new AlertDialog.Builder(LoadedActivity.this).create();
                                alertDialog.setMessage(resultStatus);
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Error",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                                progress.dismiss();
                                            }
                                        });
                                alertDialog.show();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or HTTP error the dialog is dismissed and the activity
                            // stays open with no message.
                            progress.dismiss();
                        }
                    });

            // The dialog is created before the request is queued, so progress is set by the time
            // any callback dismisses it.
            progress = ProgressDialog.show(this, "", "Validation en cours.... ");
            GeoContactUtil.addToRequestQueue(req);

        } catch (JSONException e) {
            System.out.println(e);
        }
    }

    /**
     * Saves one Warehouse per lot and returns true only when the last save returned an id. With no
     * lots, saved stays null, so an empty load returns false and takes the dialog path in
     * validate.
     */
    public Boolean createWarehouse() {

        Long saved = null;
        for(Lot l : lots) {
            System.out.println(l);
            Warehouse warehouse = new Warehouse();
            warehouse.setLotID(l.lotID);
            warehouse.setQuantity(l.quantity);
            warehouse.setProductID(l.productID);
            warehouse.setLotRef(l.lotRef);
            saved = warehouse.save();
        }
            return saved != null ? true : false;
    }

    /**
     * Fetches the current load with a blocking GET and turns it into a saved Loaded row.
     * future.get() waits for the reply, which is why this is called from LoadGet's background
     * method.
     */
    private Loaded getLoad() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d/M/yyyy");
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        final JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, ConstantsUtil.getLoad(),
                null, future, future);
        GeoContactUtil.addToRequestQueue(request);
        try {
            JSONObject jsonObj = future.get();
            // Only status 200 builds a Loaded; any other code falls through to return null.
            if (future.getStatusCode() == 200) {
                Loaded loaded = new Loaded();
                if (jsonObj == null) {
                    // A 200 reply with no body returns an empty Loaded that is not saved.
                    return loaded;
                } else {
                    try {
                        // id, loadLot, statut, refload and note are required. If any one is
                        // missing, JSONException is thrown and the method returns null without
                        // saving.
                        loaded.setLoadID(Long.parseLong(jsonObj.get("id").toString()));
                        loaded.setLoadLotJson(jsonObj.get("loadLot").toString());
                        loaded.setStatut(jsonObj.get("statut").toString());
                        loaded.setRefLoad(jsonObj.get("refload").toString());
                        loaded.setNote(jsonObj.get("note").toString());
                        // loadedDate is optional; an unparsable date is logged and the load is
                        // still saved without it.
                        if (!jsonObj.isNull("loadedDate")) {
                            try {
                                String temp = jsonObj.getString("loadedDate");
                                loaded.setLoadedDate(simpleDateFormat.parse(temp));
                            } catch (ParseException e) {
                                e.printStackTrace();
                                System.out.println();
                            }

                        }
                        JSONObject tour = null;
                        if (!jsonObj.isNull("tour")) {
                            tour = jsonObj.getJSONObject("tour");

                        }

                        // The tour's entities are kept as a raw JSON string along with the tour
                        // name.
                        if (tour != null) {
                            loaded.setEntities(tour.get("entities").toString());
                            loaded.setName(tour.getString("name"));
                        }
                        // Saving here lets the next onCreate find the load locally instead of
                        // fetching it again.
                        loaded.save();
                        return loaded;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * One entry of the load JSON. createWarehouse copies lotID, productID, quantity and lotRef
     * into a Warehouse row, while productName is used only for display.
     */
    class Lot {


        Long id;
        long productID;
        Float quantity;
        String productName;
        long lotID;
        String lotRef;

        Lot(Long id, long productID, Float quantity, String productName, long lotID, String lotRef) {
            this.id = id;
            this.productID = productID;
            this.quantity = quantity;
            this.productName = productName;
            this.lotID = lotID;
            this.lotRef = lotRef;
        }


    }

    class ProductAdapter extends ArrayAdapter<Lot> {
        List<Lot> items;

        ProductAdapter(List<Lot> products) {
            super(LoadedActivity.this, R.layout.loaded_product_ad, products);

            items = new ArrayList<Lot>(
                    products);

            // Auto-notify is off, so changes to the adapter's list need an explicit
            // notifyDataSetChanged.
            setNotifyOnChange(false);
        }

        public void setLots(List<Lot> products) {
            items = new ArrayList<>(products);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.loaded_product_ad,
                        parent, false);
            }

            Lot item = getItem(position);

            TextView product = (TextView) row.findViewById(R.id.crm_product_name);
            TextView lotRef = (TextView) row.findViewById(R.id.crm_product_lot);
            TextView quantity = (TextView) row.findViewById(R.id.crm_product_quantity);

            product.setText(item.productName);
            lotRef.setText(String.valueOf(item.lotRef));
            // Uses Float.toString output; for example, 12.5 shows as 12.5 and 3 shows as 3.0.
            quantity.setText(String.valueOf(item.quantity));

            return row;
        }

    }


    /**
     * Raw AsyncTask: doInBackground returns getLoad's result, a Loaded or null. onPostExecute runs
     * back on the UI thread, swaps that result into loadeds and rebuilds the adapter; a null
     * result leaves the screen unchanged.
     */
    class LoadGet extends AsyncTask {

        Activity myaActivity = null;

        LoadGet(Activity activity) {
            myaActivity = activity;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Loaded loaded = (Loaded) o;


            if (loaded != null) {
                try {
                    // The list's content is replaced in place, keeping the rule that only element
                    // 0 matters and that the validate button reads the refreshed load.
                    loadeds.clear();
                    loadeds.add(loaded);
                    lots = getLot(new JSONArray(loaded.getLoadLotJson()));
                    productAdapter = new ProductAdapter(lots);
                    listView.setAdapter(productAdapter);
                    if (loadeds.get(0).getLoadedDate() != null) {
                        dateText.setText(simpleDateFormat.format(loadeds.get(0).getLoadedDate()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        protected Object doInBackground(Object[] params) {
            return getLoad();
        }
    }
}
