/*
 * Sends the truck's whole stock back to a warehouse. onCreate shows the local Warehouse rows and
 * starts loadWarehouses, whose reply fills the spinner. The validate button checks for stock and a
 * selected warehouse, asks for confirmation, then calls unload with that warehouse's id. unload
 * sends every stock line, shows a progress dialog that both listeners dismiss, and on a 200 reply
 * deletes all Warehouse and Loaded rows and closes the screen.
 */
package dz.geocontact.logistics.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Loaded;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.database.Warehouse;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.util.UuidConverter;
import dz.geocontact.volley.Request;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.VolleyError;
import dz.geocontact.volley.toolbox.JsonArrayRequest;
import dz.geocontact.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unloads the truck: the stock lines (Warehouse rows) are sent back to a warehouse chosen from the
 * server's list. Once the server accepts the unload, the truck's stock is emptied, so a new load
 * can be validated in LoadedActivity.
 */
public class UnloadActivity extends AppCompatActivity {
    /**
     * Read once in onCreate. The same list is shown and sent, so rows added later elsewhere are
     * not included until the screen is reopened.
     */
    private List<Warehouse> stock;
    private Spinner warehouseSpinner;
    /**
     * Filled in step with warehouseNames by loadWarehouses, so one spinner position indexes both
     * lists.
     */
    private final List<Long> warehouseIds = new ArrayList<>();
    private final List<String> warehouseNames = new ArrayList<>();
    /**
     * Created in unload just before the request is queued, and dismissed by whichever listener
     * runs.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unload);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Déchargement");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        stock = new Select().from(Warehouse.class).execute();
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new StockAdapter(stock));
        // An empty stock only shows a notice. The screen stays open, and the validate button
        // refuses later.
        if (stock.isEmpty()) {
            Toast toast = Toast.makeText(this, "Le stock du camion est vide", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        warehouseSpinner = (Spinner) findViewById(R.id.warehouse_spinner);
        // The request is asynchronous, so the spinner has no items until its reply arrives.
        loadWarehouses();

        Button validate = (Button) findViewById(R.id.btnValidate);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no items, the spinner reports -1, which the range check below rejects. The
                // same check rejects a position outside a list that was reloaded.
                final int position = warehouseSpinner.getSelectedItemPosition();
                if (stock.isEmpty()) {
                    Toast.makeText(UnloadActivity.this, "Le stock du camion est vide", Toast.LENGTH_LONG).show();
                } else if (position < 0 || position >= warehouseIds.size()) {
                    Toast.makeText(UnloadActivity.this, "Choisissez un dépôt", Toast.LENGTH_LONG).show();
                } else {
                    new AlertDialog.Builder(UnloadActivity.this)
                            .setMessage("Décharger tout le stock vers " + warehouseNames.get(position) + " ?")
                            .setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // position was captured when the button was clicked; the id is
                                    // read only when Yes is tapped.
                                    unload(warehouseIds.get(position));
                                }
                            })
                            .setNegativeButton(R.string.default_buttons_no, null)
                            .show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * GET /warehouse/getAll: a JSON array of warehouses {id, name}, offered in the spinner.
     */
    private void loadWarehouses() {
        JsonArrayRequest req = new JsonArrayRequest(ConstantsUtil.loadWarehouse(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response, int statusCode) {
                        // On a non-200 reply or an empty body, the spinner keeps its previous
                        // items.
                        if (statusCode != 200 || response == null) {
                            return;
                        }
                        // Both lists are cleared together, so a second reply replaces the entries
                        // rather than appending to them.
                        warehouseIds.clear();
                        warehouseNames.clear();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                // getLong throws before either list is touched, so an entry
                                // without a usable id is skipped whole and the lists keep equal
                                // length; optString below never throws.
                                long id = obj.getLong("id");
                                warehouseIds.add(id);
                                // A warehouse without a name is listed by its id; for example, id
                                // 7 shows as "7".
                                warehouseNames.add(obj.optString("name", String.valueOf(id)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The adapter wraps warehouseNames, the list whose indices match
                        // warehouseIds.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(UnloadActivity.this,
                                android.R.layout.simple_spinner_item, warehouseNames);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        warehouseSpinner.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request leaves the spinner as it was, so validation keeps
                        // asking for a warehouse if none was loaded.
                        Toast.makeText(UnloadActivity.this, "Veuillez vérifier votre connexion internet !",
                                Toast.LENGTH_LONG).show();
                    }
                });
        GeoContactUtil.addToRequestQueue(req);
    }

    /**
     * POST /unload/mCreate {uuid, warehouseID, lots: [{lotID, productID, lotRef, quantity}]}. A 200
     * reply empties the truck's stock and its load; the reply's info, when given, is shown.
     */
    private void unload(long warehouseId) {
        JSONObject obj = new JSONObject();
        try {
            JSONArray lots = new JSONArray();
            // Every stock line becomes one lot entry, in the order the table returned.
            for (Warehouse line : stock) {
                JSONObject lot = new JSONObject();
                lot.put("lotID", line.getLotID());
                lot.put("productID", line.getProductID());
                lot.put("lotRef", line.getLotRef());
                lot.put("quantity", Float.valueOf(line.getQuantity()));
                lots.put(lot);
            }
            obj.put("uuid", UuidConverter.randomUUID());
            obj.put("warehouseID", warehouseId);
            obj.put("lots", lots);
        } catch (JSONException e) {
            // If building the body fails, nothing is sent and no progress dialog appears.
            e.printStackTrace();
            return;
        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, ConstantsUtil.unloadCreate(), obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response, int statusCode) {
                        // The dialog is dismissed first, since each branch below shows a toast or
                        // a dialog instead.
                        progress.dismiss();
                        // The server's info text, or "" when the reply has none or is null.
                        String info = response != null ? response.optString("info", "") : "";
                        if (statusCode == 200) {
                            // Clearing Warehouse and Loaded only on a 200 reply keeps the stock
                            // when the server refuses, so the unload can be retried.
                            new Delete().from(Warehouse.class).execute();
                            new Delete().from(Loaded.class).execute();
                            Toast.makeText(UnloadActivity.this, info.isEmpty() ? "Déchargement effectué" : info,
                                    Toast.LENGTH_LONG).show();
                            // Closing prevents a second validation from resending the in-memory
                            // stock list, which still holds the deleted rows.
                            finish();
                        } else {
                            // Any status other than 200 keeps the local data and shows the
                            // server's info or a generic failure message.
                            new AlertDialog.Builder(UnloadActivity.this)
                                    .setMessage(info.isEmpty() ? "Échec du déchargement" : info)
                                    .setNeutralButton(R.string.default_buttons_ok, null)
                                    .show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and server errors also keep the local data.
                        progress.dismiss();
                        Toast.makeText(UnloadActivity.this, "Veuillez vérifier votre connexion internet !",
                                Toast.LENGTH_LONG).show();
                    }
                });

        // Set before the request is queued, because both listeners dismiss it.
        progress = ProgressDialog.show(this, "", "Déchargement en cours.... ");
        GeoContactUtil.addToRequestQueue(req);
    }

    class StockAdapter extends ArrayAdapter<Warehouse> {

        StockAdapter(List<Warehouse> list) {
            // Uses the same list as stock, so the rows shown are exactly the lots that unload
            // sends.
            super(UnloadActivity.this, R.layout.warehouse_product_ad, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // convertView is reused when the list recycles a row; a new row is inflated only when
            // there is none.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.warehouse_product_ad, parent, false);
            }

            Warehouse item = getItem(position);
            TextView product = (TextView) row.findViewById(R.id.crm_product_name);
            TextView lotRef = (TextView) row.findViewById(R.id.crm_product_lot);
            TextView quantity = (TextView) row.findViewById(R.id.crm_product_quantity);

            // One Product query runs for each row every time it is drawn. With no matching
            // product, the row shows the product id instead of a name.
            Product p = new Select().from(Product.class)
                    .where("productId = ?", item.getProductID()).executeSingle();
            product.setText(p != null ? p.getName() : String.valueOf(item.getProductID()));
            lotRef.setText(String.valueOf(item.getLotRef()));
            quantity.setText(String.valueOf(item.getQuantity()));
            return row;
        }
    }
}
