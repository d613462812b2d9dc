/*
 * Records a client's return of unsold products. The user picks a client and products from two
 * autocomplete fields, then sets a quantity and a cause for each product in a dialog. The
 * confirmed lines accumulate in productSelecteds, which the list shows. isSelected maps each
 * product's database id to its index in that list, and the dialog and the row remove button must
 * keep the two in step. Validation serializes all lines into one JSON array, saves it as a single
 * ProductReturned tied to the client, and finishes. A client passed in the intent extras locks the
 * client field.
 */
package dz.geocontact.logistics.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.database.ProductReturned;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnsoldProductActivity extends AppCompatActivity {

    /**
     * Key for the client sent to ClientDetailsActivity; it has the same value as the literal used
     * when reading the incoming client.
     */
    private static final String CLIENT = "CLIENT";
    /**
     * Holds the incoming extras and is reused as the bundle sent to the client details screen, so
     * any other incoming keys travel along with the client.
     */
    private Bundle extra;
    private Button addProductBtn;
    private Button infoClientBtn;
    private Button createBtn;

    private AutoCompleteTextView productSpinner;
    private AutoCompleteTextView clientSpinner;

    private ListView listView;

    private List<Product> productList = new ArrayList<Product>();
    private List<Client> clientList = new ArrayList<Client>();

    /**
     * Confirmed return lines, in display order; this same list object is handed to the ListView
     * adapter.
     */
    private ArrayList<ProductSelected> productSelecteds = new ArrayList<>();
    /**
     * Maps a Product database id to that product's index in productSelecteds, so a product is
     * listed at most once and can be edited in place. For example, adding products with ids 7 then
     * 9 gives {7→0, 9→1}.
     */
    private HashMap<Long,Integer> isSelected = new HashMap<Long,Integer>();

    /**
     * The chosen client, null until one is picked or passed in; opening details, adding a line and
     * saving each check it.
     */
    Client cl = null;
    /**
     * The last product picked; it stays set after a line is added, so the same product can be
     * reopened to change its quantity.
     */
    Product product = null;

    /**
     * One return line. The random id lets a row's remove button find this exact entry after
     * positions shift; a replaced line gets a new id.
     */
    class ProductSelected {
        Product p;
        float count;
        String note;
        String id;
        ProductSelected(Product p,float count,String note) {
            this.id = UUID.randomUUID().toString();
            this.p = p;
            this.count = count;
            this.note = note;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsold_product);

        getSupportActionBar().setTitle("Retour client");

        addProductBtn = (Button)findViewById(R.id.selectItem);
        productSpinner = (AutoCompleteTextView)findViewById(R.id.product_list);
        clientSpinner = (AutoCompleteTextView)findViewById(R.id.client_list);
        listView = (ListView)findViewById(R.id.listView);
        infoClientBtn = (Button)findViewById(R.id.info_cl);

        // The super constructor receives productSelecteds itself, so later direct changes to that
        // list are what the rows show after a redraw.
        ProductAdapter productAdapter = new ProductAdapter(productSelecteds);
        listView.setAdapter(productAdapter);

        // Every Product row is offered; ArrayAdapter shows each one through its toString().
        productList = new Select().from(Product.class).execute();
        ArrayAdapter<Product> arrayAdapter = new ArrayAdapter<Product>(this,
                android.R.layout.simple_dropdown_item_1line, productList);
        productSpinner.setAdapter(arrayAdapter);

        // A tap opens the full dropdown without typing.
        productSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                productSpinner.showDropDown();
            }
        });
        productSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current, possibly filtered, items; the product is
                // then reloaded from the database by its id.
                product = Product.load(Product.class,((Product)productSpinner.getAdapter().getItem(position)).getId());
            }
        });

        // With extras present, the client comes only from the "CLIENT" entry, is the single item
        // offered, and cannot be changed.
        if(getIntent().getExtras() != null) {
            extra = getIntent().getExtras();
            // The key argument here must match that used in the other activity
            clientList.add((Client)extra.getSerializable("CLIENT"));
            cl = (Client)extra.getSerializable("CLIENT");
            clientSpinner.setText(cl.toString());
            clientSpinner.setEnabled(false);
            clientSpinner.setClickable(false);
        }else{
            // Without extras, every stored client is offered.
            clientList = new Select().from(Client.class).execute();
        }


        ArrayAdapter<Client> arrayAdapterClient = new ArrayAdapter<Client>(this,
                android.R.layout.simple_dropdown_item_1line, clientList);
        clientSpinner.setAdapter(arrayAdapterClient);

        clientSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clientSpinner.showDropDown();
            }
        });
        clientSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen client is fetched again by its clientID column instead of using the
                // adapter's item directly.
                cl = new Select().from(Client.class).where("clientID = ?",((Client)clientSpinner.getAdapter().getItem(position)).getClientID()).executeSingle();
            }
        });

        createBtn = (Button)findViewById(R.id.btnValidate);


        infoClientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cl != null) {
                    Intent intent = new Intent(UnsoldProductActivity.this,ClientDetailsActivity.class);
                    // The bundle is built once, and the current selection is put under CLIENT on
                    // every click.
                    if(extra == null)
                        extra = new Bundle();
                    extra.putSerializable(CLIENT, cl);
                    intent.putExtras(extra);
                    startActivity(intent);
                }else{
                    CharSequence text = "Veuillez d'abord sélectionner un client";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(UnsoldProductActivity.this, text, duration);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        });


        addProductBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A product and a client must both be chosen before the dialog opens; each missing
                // one gets its own toast and stops here.
                if(product == null) {
                    CharSequence text = "Veuillez d'abord sélectionner un produit";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(UnsoldProductActivity.this, text, duration);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                }else if(cl == null){
                    CharSequence text = "Veuillez d'abord sélectionner un client";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(UnsoldProductActivity.this, text, duration);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                }else {

                    final Dialog dialog = new Dialog(UnsoldProductActivity.this);
                    dialog.setContentView(R.layout.crm_product_return_selected);
                    dialog.setTitle(product.getName());

                    // A product already listed preloads its current quantity, so the dialog edits
                    // that line; a new product starts at 0.
                    if(!isSelected.containsKey(product.getId()))
                        ((EditText) dialog.findViewById(R.id.nbValue)).setText(String.valueOf(0));
                    else{
                        ProductSelected p = productSelecteds.get(isSelected.get(product.getId()));
                        ((EditText) dialog.findViewById(R.id.nbValue)).setText(String.valueOf(p.count));
                    }
                    final EditText note = (EditText)dialog.findViewById(R.id.note);

                    Button dialogButton = (Button) dialog.findViewById(R.id.btnReject);
                    final Spinner dialogSpinner = (Spinner) dialog.findViewById(R.id.spinner_note);

                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(UnsoldProductActivity.this, R.array.unsold_causes, android.R.layout.simple_spinner_item);

                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    dialogSpinner.setAdapter(adapter);
                    // The free-text note stays hidden unless the cause "Autre" is chosen.
                    note.setVisibility(View.INVISIBLE);


                    dialogSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Any cause other than "Autre" is copied into the hidden note, so the
                            // saved note is the cause label. "Autre" clears the note and shows it
                            // for the user's own text.
                            if(dialogSpinner.getSelectedItem().toString().equals("Autre")){
                                note.setText("");
                                note.setVisibility(View.VISIBLE);
                            }else{
                                note.setText(dialogSpinner.getSelectedItem().toString());
                                note.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // Closes the dialog without touching the list.
                    dialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    final Button incBtn = (Button) dialog.findViewById(R.id.btnPlus);
                    incBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An empty field counts as 0. The value is parsed as a float and
                            // written back in float form, so "0" becomes "1.0".
                            float value = (((EditText) dialog.findViewById(R.id.nbValue)).getText().length() == 0 ? 0 : Float.parseFloat(String.valueOf(((EditText) dialog.findViewById(R.id.nbValue)).getText()))) + 1;
                            ((EditText) dialog.findViewById(R.id.nbValue)).setText(String.valueOf(value));
                        }
                    });

                    final Button decBtn = (Button) dialog.findViewById(R.id.btnMinus);
                    decBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            float value = ((EditText) dialog.findViewById(R.id.nbValue)).getText().length() == 0 ? 0 : Float.parseFloat(String.valueOf(((EditText) dialog.findViewById(R.id.nbValue)).getText()));
                            // Decrements only while the value is above 0.
                            if (value > 0) {
                                value--;
                                ((EditText) dialog.findViewById(R.id.nbValue)).setText(String.valueOf(value));
                            }
                        }
                    });

                    final Button btnValidate = (Button)dialog.findViewById(R.id.btnValidate);
                    btnValidate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            float quantity = ((EditText) dialog.findViewById(R.id.nbValue)).getText().length() == 0 ? 0 : Float.parseFloat(String.valueOf(((EditText) dialog.findViewById(R.id.nbValue)).getText()));
                            String note = String.valueOf(((EditText)dialog.findViewById(R.id.note)).getText());

                            // Only a positive quantity changes anything. A new product is appended
                            // and its index recorded, for example index 0 in an empty list. A
                            // listed product has its line replaced at the same index. A quantity
                            // of 0 leaves the list as it was, so a line cannot be removed from the
                            // dialog.
                            if(quantity > 0 && !isSelected.containsKey(product.getId())){
                                productSelecteds.add(new ProductSelected(product,quantity,note));
                                isSelected.put(product.getId(),productSelecteds.size()-1);
                            }else if(quantity > 0 && isSelected.containsKey(product.getId())){
                                productSelecteds.set(isSelected.get(product.getId()),new ProductSelected(product,quantity,note));
                            }
                            // Asks the list to redraw after productSelecteds was changed directly.
                            listView.invalidateViews();
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving needs a client and at least one line.
                if(cl == null || productSelecteds.isEmpty()){
                    CharSequence text = "Vous devez remplir tous les champs !";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(UnsoldProductActivity.this, text, duration);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                }else{

                    ProductReturned unsoldProduct = new ProductReturned();
                    JSONArray jsonArray = new JSONArray();
                    Double total = 0.0;
                    // Each line becomes {productID, note, quantity}, using the product's productId
                    // rather than its database id; UnsoldProductListFragment reads these same keys
                    // back.
                    for(ProductSelected p:productSelecteds){
                        try {
                            JSONObject lotJson = new JSONObject();
                            lotJson.put("productID", p.p.getProductId());
                            lotJson.put("note", p.note);
                            lotJson.put("quantity",p.count);

                            jsonArray.put(lotJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The whole selection is stored as one JSON string in one row, with the client
                    // referenced by clientID and a fresh random uuid.
                    unsoldProduct.setProductList(jsonArray.toString());
                    unsoldProduct.setClientID(cl.getClientID());
                    unsoldProduct.setUuid(UUID.randomUUID().toString());
                    unsoldProduct.save();

                    CharSequence text = "Retour client enregistré";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(UnsoldProductActivity.this, text, duration);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    // After saving, the activity closes and returns to the previous screen.
                    finish();
                }
            }
        });

        // Shows the up arrow, which onOptionsItemSelected handles.
        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The up/home item behaves like Back; every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Draws one row per confirmed line, each with a remove button that edits productSelecteds and
     * isSelected together.
     */
    class ProductAdapter extends ArrayAdapter<ProductSelected> {
        List<ProductSelected> items;

        ProductAdapter(List<ProductSelected> list) {
            super(UnsoldProductActivity.this, R.layout.crm_product_return_adp,list);

            items = new ArrayList<ProductSelected>(list);
            this.setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row is reused; a new one is inflated only when none is given.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.crm_product_return_adp, parent, false);
            }

            final ProductSelected item  = getItem(position);

            TextView label = (TextView) row.findViewById(R.id.crm_product_name);
            TextView labelCount = (TextView) row.findViewById(R.id.crm_product_count);
            TextView labelNote = (TextView) row.findViewById(R.id.note);


            label.setText(item.p.getName());
            labelCount.setText(String.valueOf(item.count));
            // String.valueOf shows a null note as "null".
            labelNote.setText(String.valueOf(item.note));

            final Button removeBtn = (Button)row.findViewById(R.id.removeItem);
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The line is found by its random id rather than by the row position captured
                    // when the row was drawn.
                    for(int i=0;i<productSelecteds.size();i++) {
                        if (productSelecteds.get(i).id.compareTo(item.id) == 0 ){
                            productSelecteds.remove(i);
                            // Removing the product's map entry before reindexing keeps every
                            // remaining entry equal to its list position. For example, {7→0, 9→1,
                            // 4→2} with index 0 removed becomes {9→0, 4→1}.
                            isSelected.remove(item.p.getId());
                            // positions after the removed item shift down by one
                            for (Map.Entry<Long,Integer> entry : isSelected.entrySet()) {
                                if (entry.getValue() > i) {
                                    entry.setValue(entry.getValue() - 1);
                                }
                            }
                            listView.invalidateViews();
                            break;
                        }
                    }
                }
            });
            return row;
        }
    }

}
