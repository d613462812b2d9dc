/*
 * Records a sale delivered to one client. The user picks a client and builds a list of sale lines
 * in deliveryEntries, either from a multi-select product dialog or from a barcode scan, then edits
 * each line's quantity, price and lots. Each line is shown by ProductAdapter, and isSelected maps
 * a product ID to its line's position so a product is added only once. After every change to the
 * list the views are invalidated and the two totals are recomputed by getTotalDelivredProduct. On
 * validation the lines become an OrderProduct: if the order would push the client past the credit
 * limit, a payment dialog is shown instead; otherwise the order, the client's new balance and a
 * linked DeliveryProduct are saved.
 */
package dz.geocontact.logistics.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.google.zxing.Result;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.DeliveryProduct;
import dz.geocontact.logistics.database.OrderProduct;
import dz.geocontact.logistics.database.Payment;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.database.Warehouse;
import dz.geocontact.logistics.utils.CustomDialog;
import dz.geocontact.logistics.utils.OrderEntriesDTO;
import dz.geocontact.logistics.utils.PriceCatalogDTO;
import dz.geocontact.logistics.utils.SpinnerMulti;
import dz.geocontact.logistics.utils.ToastShow;
import dz.geocontact.newui.util.FormatageSI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité de vente : sélection des produits pour un client et enregistrement de la commande livrée.
 */
public class SaleDeliveryActivity extends AppCompatActivity {
    /**
     * Bundle key for a Client. It is read from the starting intent and put again when opening
     * ClientDetailsActivity or PaymentWithoutPrinterActivity.
     */
    public static final String CLIENT = "CLIENT";
    /**
     * TTC and HT key the map returned by getTotalDelivredProduct: the total with TVA and the total
     * before TVA.
     */
    public static final String TTC = "TTC";
    public static final String HT = "HT";

    /**
     * TTC_DELIVERY keys the total with TVA of the lines whose isSale() is true.
     */
    public static final String TTC_DELIVERY = "TTC_DELIVERY";
    public static final String HT_DELIVERY = "HT_DELIVERY";
    private Button addButton;
    private Button infoClButton;
    private ListView listView;

    /**
     * Both total views are looked up again with findViewById before each update, so these fields
     * are only set once a total is first shown.
     */
    private TextView orderTotal;
    private TextView orderTotalHtt;

    /**
     * Products that have at least one Warehouse row with quantity > 0. The add-product dialog
     * lists it, and choosing a category replaces it.
     */
    private List<Product> productList = new ArrayList<>();
    /**
     * Either the single client passed in the intent, or every client in the table. It is replaced
     * by a one-client list after a payment.
     */
    private List<Client> clientList = new ArrayList<>();
    private Spinner spinnerClient;
    private AutoCompleteTextView categorySpinner;

    /**
     * Maps a product ID to the index that product's line had in deliveryEntries when it was added.
     * It stops a product from being added twice and pre-ticks that product in the add dialog.
     */
    private HashMap<Long, Integer> isSelected = new HashMap<>();
    /**
     * The sale lines. ProductAdapter reads this same list, and the totals and the saved order are
     * built from it.
     */
    List<OrderEntriesDTO> deliveryEntries = new ArrayList<>();
    /**
     * Extras of the starting intent. They are reused as the bundle passed to the other activities,
     * and created empty if needed.
     */
    private Bundle extra;
    private Product product = null;
    /**
     * Last category picked in the category field. The empty string stands for all categories.
     */
    private String category = "";
    /**
     * Holds the products ticked in the add-product dialog, keyed by product ID. It is emptied
     * when the dialog opens and after each validation.
     */
    private HashMap<Long, Product> listProductSelectedDialog = new HashMap<>();

    /**
     * Builds the screen and wires every listener. The client list depends on whether the intent
     * carries extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delivery_sale);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Vente");
        addButton = findViewById(R.id.selectItem);
        infoClButton = findViewById(R.id.info_cl);
        Button barcode = findViewById(R.id.barcode);
        barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The scanner view is shown in its own dialog. The dismiss listener stops the
                // camera whether the dialog closes after a scan or is closed by the user.
                ZXingScannerView mScannerView = new ZXingScannerView(SaleDeliveryActivity.this);
                AlertDialog.Builder adb = new AlertDialog.Builder(SaleDeliveryActivity.this);
                Dialog d = adb.setView(mScannerView).create();
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mScannerView.stopCamera();
                    }
                });
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

                // The window attributes are copied, widened to MATCH_PARENT and applied after
                // show() so that the dialog fills the screen.
                lp.copyFrom(d.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                d.show();
                d.getWindow().setAttributes(lp);
                mScannerView.setResultHandler(new ZXingScannerView.ResultHandler() {
                    @Override
                    public void handleResult(Result result) {
                        // Dismissing first releases the camera through the dismiss listener before
                        // the database lookup.
                        d.dismiss();
                        // The decoded text is matched against the barcode column. executeSingle
                        // gives null when no product matches.
                        Product product = new Select()
                                .from(Product.class)
                                .where("barcode = ?", result.getText())
                                .executeSingle();
                        if (product == null) {
                            Toast.makeText(SaleDeliveryActivity.this, "Le produit scanné n'a pas été trouvé", Toast.LENGTH_LONG).show();
                            d.dismiss();
                        } else {
                            Double productPrice = 0.0;
                            JSONArray priceJson = null;
                            try {
                                // If the catalogue is not valid JSON, the scan is abandoned and
                                // nothing is added.
                                priceJson = new JSONArray(product.getPriceCatalogue());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            Client clientSelected = (Client) spinnerClient.getSelectedItem();
                            // The catalogue price for the client's category is used only when the
                            // client has a category and the product's catalogue holds it.
                            // Otherwise the base product price is used.
                            if (clientSelected.getClientCategory() != null && priceJson.length() > 0) {
                                try {
                                    // For example, a client in category "B" and a catalogue
                                    // holding only "A" makes get return null, so the base price is
                                    // used. If this second parse fails, productPrice stays 0.0.
                                    PriceCatalogDTO categoryPrice = PriceCatalogDTO.getPricesMap(new JSONArray(product.getPriceCatalogue())).get(clientSelected.getClientCategory());
                                    productPrice = categoryPrice != null ? categoryPrice.getPrice() : (double) product.getPrice();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else
                                productPrice = (double) product.getPrice();
                            // A new line has no lot and a delivered quantity of 0, so it adds
                            // nothing to the totals until it is edited through the line dialog.
                            Long lotID = null;
                            Long value = 0L;
                            OrderEntriesDTO productSelected = new OrderEntriesDTO();
                            productSelected.setLot(lotID);
                            productSelected.setProductID(product.getProductId());
                            productSelected.setTva(product.getTva());
                            productSelected.setPrice(productPrice.floatValue());
                            productSelected.setQuantityDelivered(value);
                            productSelected.setQuantityLeft(0);
                            // A product that already has a line is left as it is; the scan does
                            // not raise its quantity.
                            if (!isSelected.containsKey(productSelected.getProductID())) {
                                deliveryEntries.add(productSelected);
                                // The line was just appended, so its index is size minus one.
                                isSelected.put(product.getProductId(), deliveryEntries.size() - 1);
                            }
                            listView.invalidateViews();


                            // Totals are recomputed over all lines and shown through FormatageSI.
                            HashMap<String, Double> totals = getTotalDelivredProduct(deliveryEntries);
                            orderTotal = findViewById(R.id.total);
                            orderTotalHtt = findViewById(R.id.totalHtt);

                            orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                            orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));
                            listProductSelectedDialog.clear();
                        }
                    }
                });
                // The camera is started only after the result handler is set.
                mScannerView.startCamera();
            }
        });

        spinnerClient = findViewById(R.id.client_list);
        listView = findViewById(R.id.listView);
        ProductAdapter productAdapter = new ProductAdapter(deliveryEntries);
        listView.setAdapter(productAdapter);
        // distinct removes repeats when a product has several warehouse rows with stock, so each
        // product appears once.
        productList = new Select()
                .distinct()
                .from(Product.class)
                .innerJoin(Warehouse.class)
                .on("ProductCRM.productId = Warehouse.productID")
                .and("quantity > 0")
                .execute();
        ArrayAdapter<Product> productAdapterSpinner = new ArrayAdapter<Product>(this, android.R.layout.simple_dropdown_item_1line, productList);
        // With extras, the intent must hold a Client under CLIENT. That client is reloaded from
        // the table by clientID, and the spinner is locked to it.
        if (getIntent().getExtras() != null) {
            extra = getIntent().getExtras();
            Client clTemp = new Select()
                    .from(Client.class)
                    .where("clientID = ?", ((Client) getIntent().getSerializableExtra(CLIENT)).getClientID())
                    .executeSingle();
            clientList.add(clTemp);
            spinnerClient.setEnabled(false);
            spinnerClient.setClickable(false);
            // A limited client who already carries a positive credit balance is sent to the
            // payment screen, and this activity finishes.
            if (clTemp.getIsLimited() && clTemp.getCreditBalance() > 0) {
                Intent intent = new Intent(this, PaymentWithoutPrinterActivity.class);
                extra.putSerializable(CLIENT, clTemp);
                intent.putExtras(extra);
                startActivity(intent);
                finish();
            }
        } else clientList = new Select().from(Client.class).execute();
        final ArrayAdapter<Client> arrayAdapterClient = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, clientList);
        arrayAdapterClient.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerClient.setAdapter(arrayAdapterClient);
        categorySpinner = findViewById(R.id.category);
        final List<String> categoryList = new ArrayList<>();
        // The leading empty entry means all categories. Each category is then added once, in
        // product order: products in X, Y, X give "", X, Y.
        categoryList.add("");
        for (Product p : productList)
            if (!categoryList.contains(p.getCategory())) categoryList.add(p.getCategory());
        ArrayAdapter<String> categoryAddapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryList);
        categoryAddapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAddapter);
        // A click opens the full list at once, so the field acts like a spinner rather than
        // needing typed text.
        categorySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                categorySpinner.showDropDown();
            }
        });
        categorySpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty choice reloads all stocked products; any other choice keeps only
                // stocked products of that category. The new productList is what the next add
                // dialog shows.
                category = (String) categorySpinner.getAdapter().getItem(position);
                if (category != null) {
                    if (category.equals("")) {
                        productList.clear();
                        productList = new Select()
                                .distinct()
                                .from(Product.class)
                                .innerJoin(Warehouse.class)
                                .on("ProductCRM.productId = Warehouse.productID")
                                .and("quantity > 0")
                                .execute();
                        new ArrayAdapter<Product>(SaleDeliveryActivity.this, android.R.layout.simple_dropdown_item_1line, productList);
                    } else {
                        productList.clear();
                        productList = new Select()
                                .from(Product.class)
                                .innerJoin(Warehouse.class)
                                .on("ProductCRM.productId = Warehouse.productID")
                                .and("quantity > 0")
                                .where("category = ?", category)
                                .execute();
                        new ArrayAdapter<Product>(SaleDeliveryActivity.this, android.R.layout.simple_dropdown_item_1line, productList);
                    }
                }
            }
        });
        // Opens the selected client's details. The client is passed in extra, which is created
        // when the activity started without extras.
        infoClButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Client cl = (Client) spinnerClient.getSelectedItem();
                if (cl != null) {
                    Intent intent = new Intent(SaleDeliveryActivity.this, ClientDetailsActivity.class);
                    if (extra == null) extra = new Bundle();
                    extra.putSerializable(CLIENT, cl);
                    intent.putExtras(extra);
                    startActivity(intent);

                } else {
                    CharSequence text = "Client est Vide";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(SaleDeliveryActivity.this, text, duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }


            }
        });

        // Opens a dialog with one checkbox per product in productList. Validate adds a line for
        // each ticked product.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each dialog starts from no ticks, so products ticked in a cancelled one are not
                // added.
                listProductSelectedDialog.clear();
                final Dialog dialog = new Dialog(SaleDeliveryActivity.this);
                dialog.setContentView(R.layout.crm_multipl_product);
                ListView listViewDialog = dialog.findViewById(R.id.listView);
                Button validate = dialog.findViewById(R.id.btnValidate);
                validate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each ticked product is priced the same way as a scanned one: the
                        // client's category price from the catalogue if present, otherwise the
                        // base price.
                        for (Product product : listProductSelectedDialog.values()) {

                            Double productPrice = 0.0;
                            JSONArray priceJson = null;
                            try {
                                priceJson = new JSONArray(product.getPriceCatalogue());
                            } catch (JSONException e) {
                                // A product whose catalogue is not valid JSON is skipped.
                                e.printStackTrace();
                                continue;
                            }
                            Client clientSelected = (Client) spinnerClient.getSelectedItem();
                            if (clientSelected.getClientCategory() != null && priceJson.length() > 0) {
                                try {
                                    PriceCatalogDTO categoryPrice = PriceCatalogDTO.getPricesMap(new JSONArray(product.getPriceCatalogue())).get(clientSelected.getClientCategory());
                                    productPrice = categoryPrice != null ? categoryPrice.getPrice() : (double) product.getPrice();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else
                                productPrice = (double) product.getPrice();
                            Long lotID = null;
                            // Lines start at quantity 0 and are filled in later through the line
                            // dialog.
                            float value = 0;
                            OrderEntriesDTO productSelected = new OrderEntriesDTO();
                            productSelected.setLot(lotID);
                            productSelected.setProductID(product.getProductId());
                            productSelected.setTva(product.getTva());
                            productSelected.setPrice(productPrice.floatValue());
                            productSelected.setQuantityDelivered(value);
                            productSelected.setQuantityLeft(0);
                            // Products that already have a line are skipped, so ticking them again
                            // changes nothing.
                            if (!isSelected.containsKey(productSelected.getProductID())) {
                                deliveryEntries.add(productSelected);
                                isSelected.put(product.getProductId(), deliveryEntries.size() - 1);
                            }

                        }
                        listViewDialog.invalidateViews();
                        dialog.dismiss();
                        listView.invalidateViews();
                        // One refresh of the list and the totals covers all products added by this
                        // validation.
                        HashMap<String, Double> totals = getTotalDelivredProduct(deliveryEntries);
                        orderTotal = findViewById(R.id.total);
                        orderTotalHtt = findViewById(R.id.totalHtt);
                        orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                        orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));
                        listProductSelectedDialog.clear();
                    }
                });
                // The dialog adapter is built from the productList current at opening time, so a
                // category picked earlier limits the choice.
                ProductSpinnerAdap productSpinnerAdap = new ProductSpinnerAdap(productList);
                listViewDialog.setAdapter(productSpinnerAdap);
                dialog.show();
            }
        });

        Button btnValidate = findViewById(R.id.btnValidate);
        // Turns the current lines into an order for the selected client. Nothing is saved if the
        // list or the client is empty.
        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Client cl = (Client) spinnerClient.getSelectedItem();
                if (cl == null || deliveryEntries.isEmpty()) {
                    CharSequence text = "Vente list est Vide";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(SaleDeliveryActivity.this, text, duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    OrderProduct orderProduct = new OrderProduct();
                    orderProduct.setDate(new Date());
                    JSONArray jsonArray = new JSONArray();
                    Double total = 0.0;
                    for (OrderEntriesDTO p : deliveryEntries) {
                        // The variable named ht holds the unit price with TVA. For example, price
                        // 100 with tva 19 gives 119, and quantity 2 gives tou = 238, which is
                        // added to total.
                        Double ht = p.getPrice().floatValue() + (p.getTva() * p.getPrice().floatValue() / 100.0);
                        Double tou = ht * p.getQuantityDelivered();
                        try {
                            // Each line becomes a JSON object with productID, price and quantity;
                            // quantityLeft is fixed at 0 and id at null. A line's amount is added
                            // to total only if its object was built.
                            JSONObject lotJson = new JSONObject();
                            lotJson.put("productID", p.getProductID());
                            lotJson.put("price", p.getPrice());
                            lotJson.put("quantity", p.getQuantityDelivered());
                            lotJson.put("quantityLeft", 0.0);
                            lotJson.put("id", null);
                            jsonArray.put(lotJson);
                            total = total + tou;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The order is marked DELIVERED. The client's uuid is always set, and clientID
                    // only when the client has one.
                    orderProduct.setStatus("DELIVERED");
                    orderProduct.setTotal(total.floatValue());
                    orderProduct.setProducts(jsonArray.toString());
                    orderProduct.setClientUuid(((Client) spinnerClient.getSelectedItem()).getUuid());
                    if (cl.getClientID() != null)
                        orderProduct.setClientID(cl.getClientID());
                    orderProduct.setUuid(UUID.randomUUID().toString());
                    // Plafond de crédit dépassé : demander un paiement
                    if (orderProduct.getTotal() + cl.getCreditBalance() > cl.getCreditLimit()) {
                        // For example, total 500, balance 300 and limit 700 give 800 > 700, so
                        // this dialog opens and nothing is saved. The amount shown as missing is
                        // 100.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SaleDeliveryActivity.this, R.style.ColoredButtonDialog);
                        builder.setTitle(getResources().getString(R.string.dlg_payment_title));
                        View content = LayoutInflater.from(SaleDeliveryActivity.this).inflate(R.layout.activity_payment_dlg, null);
                        builder.setView(content);
                        Button button = content.findViewById(R.id.payment_btn);
                        final EditText valueEdit = content.findViewById(R.id.payment_value);
                        final EditText noteEdit = content.findViewById(R.id.payment_note);
                        TextView creditText = content.findViewById(R.id.payment_credit);
                        TextView creditLimitText = content.findViewById(R.id.payment_credit_limit);
                        TextView messingValue = content.findViewById(R.id.payment_add);
                        if (cl != null && cl.getCreditBalance() != null)
                            creditText.setText(String.format("%.2f", (-1.0) * cl.getCreditBalance()));

                        creditLimitText.setText(String.format("%.2f", cl.getCreditLimit()));
                        DecimalFormat df = new DecimalFormat("###.##");
                        // The amount over the limit is total + balance − limit, shown with at most
                        // two decimals.
                        messingValue.setText(df.format((orderProduct.getTotal() + cl.getCreditBalance() - cl.getCreditLimit())));
                        builder.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // An empty amount does nothing. Otherwise the payment is saved,
                                // the balance is lowered by it, and the spinner is rebuilt on that
                                // one reloaded client, so the next validation checks the new
                                // balance. The order itself is not saved here; the user has to
                                // validate again.
                                String value = String.valueOf(valueEdit.getText());
                                if (value.length() > 0) {
                                    Payment payment = new Payment();
                                    payment.setUuid(UUID.randomUUID().toString());
                                    payment.setClientID(cl.getClientID());
                                    payment.setValue(Double.parseDouble(value));
                                    payment.setNote(noteEdit.getText().toString());
                                    payment.save();
                                    cl.setCreditBalance((cl.getCreditBalance() - payment.getValue()));
                                    cl.save();
                                    clientList.clear();
                                    clientList = new Select().from(Client.class).where("clientID = ?", cl.getClientID()).execute();
                                    final ArrayAdapter<Client> arrayAdapterClient = new ArrayAdapter<>(SaleDeliveryActivity.this, android.R.layout.simple_spinner_item, clientList);
                                    spinnerClient.setAdapter(arrayAdapterClient);
                                    arrayAdapterClient.notifyDataSetChanged();
                                    spinnerClient.setSelection(0, true);
                                }
                            }
                        });
                        builder.show();

                    } else {
                        // Within the limit, the order is saved with synch set to false, and the
                        // client's balance grows by the order total, for example 300 + 200 = 500.
                        orderProduct.setSynch(false);
                        orderProduct.save();
                        cl.setCreditBalance(orderProduct.getTotal() + cl.getCreditBalance());
                        cl.save();
                        // The delivery record points to the order through orderUuid, repeats its
                        // total, and stores the lines as serialised by OrderEntriesDTO.
                        DeliveryProduct deliveryProduct = new DeliveryProduct();
                        deliveryProduct.setProducts(OrderEntriesDTO.deliveryEntriesToStringDelivery(deliveryEntries));
                        deliveryProduct.setClientID(cl.getClientID());
                        deliveryProduct.setUuid(UUID.randomUUID().toString());
                        deliveryProduct.setOrderUuid(orderProduct.getUuid());
                        deliveryProduct.setTotal(orderProduct.getTotal());
                        deliveryProduct.save();
                        CustomDialog.alertDialog(SaleDeliveryActivity.this, getResources().getString(R.string.vent_ok));

                    }
                }

            }

        });
        // Opens an edit dialog for the line at the clicked position, prefilled with its quantity
        // and price.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SaleDeliveryActivity.this, R.style.ColoredButtonDialog);
                final OrderEntriesDTO productSelected = deliveryEntries.get(position);

                final View content = LayoutInflater.from(SaleDeliveryActivity.this).inflate(R.layout.crm_delivery_sale_selected, null);
                builder.setView(content);
                // The product is read from the table only to title the dialog with its name.
                Product product = new Select().from(Product.class).where("productId = ?", productSelected.getProductID()).executeSingle();
                builder.setTitle(product.getName());
                EditText nbQt = content.findViewById(R.id.nbQt);
                nbQt.setText(String.valueOf(productSelected.getQuantityDelivered()));
                EditText priceEdit = content.findViewById(R.id.price);
                priceEdit.setText(String.valueOf(productSelected.getPrice()));

                final SpinnerMulti lotSpinner = content.findViewById(R.id.spinner_lots);
                // The lot picker offers this product's warehouse rows that still have stock, in
                // query order.
                List<Warehouse> listLots = new Select().from(Warehouse.class).where("productID = ?", productSelected.getProductID()).and("quantity > 0").execute();
                lotSpinner.setItems(listLots);
                builder.setNegativeButton("Annuler", null);
                Button incBtn = content.findViewById(R.id.btnPlus);
                incBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty quantity field counts as 0; each click adds 1.
                        float value = ((EditText) content.findViewById(R.id.nbQt)).getText().length() == 0 ? 0 : Float.parseFloat(String.valueOf(((EditText) content.findViewById(R.id.nbQt)).getText()));
                        value = value + 1;
                        ((EditText) content.findViewById(R.id.nbQt)).setText(String.valueOf(value));
                    }
                });
                Button decBtn = content.findViewById(R.id.btnMinus);
                decBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        float value = ((EditText) content.findViewById(R.id.nbQt)).getText().length() == 0 ? 0 : Float.parseFloat(String.valueOf(((EditText) content.findViewById(R.id.nbQt)).getText()));
                        // Decrement stops at 0, so the buttons never produce a negative quantity.
                        if (value > 0) {
                            value = value - 1;
                            ((EditText) content.findViewById(R.id.nbQt)).setText(String.valueOf(value));
                        }
                    }
                });
                Button incBtnPrice = content.findViewById(R.id.btnPriceI);
                incBtnPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The price buttons work the same way, with a double and a step of 1.
                        double price = ((EditText) content.findViewById(R.id.price)).getText().length() == 0 ? 0 : Double.parseDouble(String.valueOf(((EditText) content.findViewById(R.id.price)).getText()));
                        price = price + 1;
                        ((EditText) content.findViewById(R.id.price)).setText(String.valueOf(price));
                    }
                });
                Button decBtnPrice = content.findViewById(R.id.btnPriceD);
                decBtnPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        double price = ((EditText) content.findViewById(R.id.price)).getText().length() == 0 ? 0 : Double.parseDouble(String.valueOf(((EditText) content.findViewById(R.id.price)).getText()));
                        if (price > 0) {
                            price = price - 1;
                            ((EditText) content.findViewById(R.id.price)).setText(String.valueOf(price));
                        }
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        float value;
                        Float price;
                        // Empty quantity or price fields are read as 0, which makes the check
                        // below reject the edit.
                        if (((EditText) content.findViewById(R.id.nbQt)).getText().length() == 0) value = 0;
                        else
                            value = Float.parseFloat(String.valueOf(((EditText) content.findViewById(R.id.nbQt)).getText()));
                        if (((EditText) content.findViewById(R.id.price)).getText().length() == 0) price = 0f;
                        else
                            price = Float.parseFloat(String.valueOf(((EditText) content.findViewById(R.id.price)).getText()));

                        // Works out how much of the quantity the selected lots cannot cover. For
                        // example, quantity 10 with lots of 6 and 3 leaves 1, so a toast is shown
                        // and the line keeps its old values.
                        float qLeft = (float) getQuantityDelivred(value, lotSpinner.getSelectedStrings()).get("left");
                        if (qLeft != 0)
                            ToastShow.toastBottom(SaleDeliveryActivity.this, getResources().getString(R.string.quantity_product_not));

                        // The line is replaced only when quantity and price are positive, a client
                        // is selected and the chosen lots cover the quantity. The list and totals
                        // are refreshed in every case.
                        if ((value > 0) && (price > 0) && (spinnerClient.getSelectedItem() != null) && (qLeft == 0)) {
                            OrderEntriesDTO productSelectedT = new OrderEntriesDTO();
                            // A new line object replaces the old one at the same position and
                            // keeps the chosen lots. The price stored is the one parsed from the
                            // price field.
                            productSelectedT.setListLots(lotSpinner.getSelectedStrings());
                            productSelectedT.setProductID(productSelected.getProductID());
                            productSelectedT.setTva(productSelected.getTva());
                            productSelectedT.setPrice(Float.parseFloat(String.valueOf(((EditText) content.findViewById(R.id.price)).getText())));
                            productSelectedT.setQuantityDelivered(value);
                            productSelectedT.setQuantityLeft(0);
                            productSelectedT.setPrice(price);
                            deliveryEntries.set(position, productSelectedT);
                        }
                        listView.invalidateViews();
                        orderTotal = findViewById(R.id.total);
                        orderTotalHtt = findViewById(R.id.totalHtt);
                        HashMap<String, Double> totals = getTotalDelivredProduct(deliveryEntries);
                        orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                        orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));
                    }
                });
                builder.show();

            }
        });
    }

    /**
     * Consumes lots in list order, subtracting each lot's quantity from qunt until it reaches zero
     * or below. "left" is 0 once covered, otherwise what remains; "listLot" holds the lots used.
     * For example, 5 over lots 3 and 4 goes 2, then −2, giving left 0 and both lots. An empty list
     * returns left = qunt.
     */
    private HashMap<String, Object> getQuantityDelivred(float qunt, List<Warehouse> listLots) {
        float quntLeft = qunt;
        ArrayList<Warehouse> selectedLots = new ArrayList<Warehouse>();
        HashMap<String, Object> obj = new HashMap<>();
        for (Warehouse l : listLots) {
            quntLeft = quntLeft - l.getQuantity();
            selectedLots.add(l);
            if (quntLeft <= 0) {
                obj.put("left", (0f));
                obj.put("listLot", selectedLots);
                return obj;
            }
        }
        obj.put("left", (quntLeft));
        obj.put("listLot", selectedLots);
        return obj;
    }


    /**
     * Sums over deliveryEntries. TTC adds price × (1 + tva/100) × quantity; HT adds price ×
     * quantity; TTC_DELIVERY adds the TTC amount only for lines where isSale() is true. For
     * example, price 100, tva 19 and quantity 2 add 238 to TTC and 200 to HT.
     */
    private HashMap<String, Double> getTotalDelivredProduct(List<OrderEntriesDTO> productToDeliver) {
        Double total = 0.0;
        Double dTotal = 0.0;
        Double totalHtt = 0.0;
        Double ht, tou, dTou;
        double touH;
        HashMap<String, Double> temp = new HashMap<>();
        for (OrderEntriesDTO p : deliveryEntries) {
            ht = p.getPrice().floatValue() + (p.getTva() * p.getPrice().floatValue() / 100.0);
            tou = ht * p.getQuantityDelivered();
            touH = p.getPrice() * p.getQuantityDelivered();
            total = total + tou;
            totalHtt = totalHtt + touH;
            if (p.isSale()) {
                dTou = ht * p.getQuantityDelivered();
                dTotal = dTotal + dTou;
            }
        }

        temp.put(TTC, total);
        temp.put(TTC_DELIVERY, dTotal);
        temp.put(HT, totalHtt);
        return temp;
    }


    /**
     * The toolbar's up arrow goes through the same exit confirmation as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Asks before leaving, because leaving drops the unsaved lines. Only "Oui" calls the inherited
     * back behaviour.
     */
    @Override
    public void onBackPressed() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SaleDeliveryActivity.this);
        builder.setTitle("Quitter");
        builder.setMessage("Êtes vous sur de vouloir quitter ?");
        builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SaleDeliveryActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton("Non", null);
        builder.show();
    }

    /**
     * Row adapter for the sale lines. It is given deliveryEntries itself, so getItem reads the
     * live list. items is a copy made at construction. Automatic notify is off; changes show
     * through listView.invalidateViews().
     */
    class ProductAdapter extends ArrayAdapter<OrderEntriesDTO> {

        List<OrderEntriesDTO> items;

        ProductAdapter(List<OrderEntriesDTO> list) {
            super(SaleDeliveryActivity.this, R.layout.crm_product_delivery_sale_adp, list);
            items = new ArrayList<OrderEntriesDTO>(list);
            setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and every field is set again below.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.crm_product_delivery_sale_adp, parent, false);
            }
            final OrderEntriesDTO item = getItem(position);

            final TextView label = row.findViewById(R.id.crm_product_name);
            TextView labelCount = row.findViewById(R.id.crm_product_count);
            TextView labelPrice = row.findViewById(R.id.crm_product_price);
            TextView labelTotal = row.findViewById(R.id.crm_product_total);
            TextView lotID = row.findViewById(R.id.crm_product_lot);
            // The product name is read from the table each time a row is bound.
            Product product = new Select()
                    .from(Product.class)
                    .where("productId = ?", item.getProductID())
                    .executeSingle();
            label.setText(product.getName());
            labelPrice.setText(FormatageSI.getFormatPrix(item.getPrice().floatValue()));
            if (item.getListLots() != null) {
                lotID.setText(item.getListLots().toString());
            }
            // The row total uses the same TVA formula as getTotalDelivredProduct: price 50, tva 10
            // and quantity 3 give 165.
            Double ht = (item.getPrice().floatValue() + item.getPrice().floatValue() * item.getTva() / 100.0);
            Double ttc = ht * item.getQuantityDelivered();
            labelTotal.setText(FormatageSI.getFormatPrix(ttc));
            labelCount.setText(String.valueOf(item.getQuantityDelivered()));
            final Button removeBtn = row.findViewById(R.id.removeItem);
            removeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Removes the first line whose product ID matches this row, then clears it
                    // from isSelected so the product can be added again.
                    for (int i = 0; i < deliveryEntries.size(); i++) {
                        if (deliveryEntries.get(i).getProductID() == item.getProductID()) {
                            deliveryEntries.remove(i);
                            isSelected.remove(item.getProductID());
                            listView.invalidateViews();

                            orderTotal = findViewById(R.id.total);
                            orderTotalHtt = findViewById(R.id.totalHtt);
                            HashMap<String, Double> totals = getTotalDelivredProduct(deliveryEntries);
                            orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                            orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));

                            break;
                        }

                    }
                }
            });
            return row;
        }
    }

    /**
     * Holds a product with a count and a price. countLeft starts equal to count, and id is a fresh
     * random UUID for each instance.
     */
    class ProductSelected {
        Product p;
        float count;
        double price;
        String id = UUID.randomUUID().toString();
        float countLeft;

        /**
         * Sets countLeft to count so the remaining quantity starts at the whole amount.
         */
        ProductSelected(Product p, float count, double price) {
            this.p = p;
            this.count = count;
            this.price = price;
            this.countLeft = count;
        }
    }

    /**
     * Checkbox rows for the add dialog. A new row is inflated on every call, so each box gets a
     * fresh listener.
     */
    class ProductSpinnerAdap extends ArrayAdapter<Product> {
        List<Product> items;

        ProductSpinnerAdap(List<Product> list) {
            super(SaleDeliveryActivity.this, R.layout.crm_spiner_product, list);
            items = new ArrayList<Product>(list);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.crm_spiner_product, parent, false);
            final Product item = getItem(position);
            CheckBox checkBox = row.findViewById(R.id.productChecked);

            // Products that already have a line show as ticked. This is set before the listener is
            // attached, so they are not put into listProductSelectedDialog.
            if (isSelected.containsKey(item.getProductId())) {
                checkBox.setChecked(true);
            }
            // Keeps listProductSelectedDialog in step with the box: ticking adds the product under
            // its ID, and unticking removes it.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && !listProductSelectedDialog.containsKey(item.getProductId()))
                        listProductSelectedDialog.put(item.getProductId(), item);
                    else if (!isChecked && listProductSelectedDialog.containsKey(item.getProductId()))
                        listProductSelectedDialog.remove(item.getProductId());
                    System.out.println("");


                }
            });
            // The box label is the product name, so the row needs no separate text view.
            checkBox.setText(item.getName());


            return row;

        }
    }
}
