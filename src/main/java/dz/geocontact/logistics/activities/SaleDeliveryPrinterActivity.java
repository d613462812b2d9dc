/*
 * Runs a sales screen where a user builds a sale for one client from scanned barcodes or from
 * products ticked in a checklist dialog, sets each line's quantity, price and stock lots, then
 * validates it. The sale lines live in deliveryEntries, and isSelected maps each product id to its
 * line index; each path that edits them then redraws the list and recomputes the totals through
 * getTotalDelivredProduct. Validation either asks for a payment, when the total would push the
 * client past the credit limit, or saves an OrderProduct and a DeliveryProduct, raises the
 * client's balance and offers to print through PrintCommandeLivraisonService. The scanner is set
 * up and the scan receiver registered in onResume, and the receiver is unregistered in onPause, so
 * scan results only arrive while the screen is in front.
 */
package dz.geocontact.logistics.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.DeliveryProduct;
import dz.geocontact.logistics.database.OrderProduct;
import dz.geocontact.logistics.database.Payment;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.database.Warehouse;
import dz.geocontact.logistics.utils.OrderEntriesDTO;
import dz.geocontact.logistics.utils.PriceCatalogDTO;
import dz.geocontact.logistics.utils.PrintCommandeLivraisonService;
import dz.geocontact.logistics.utils.SpinnerMulti;
import dz.geocontact.logistics.utils.ToastShow;
import dz.geocontact.newui.util.FormatageSI;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sale is held in plain fields that the scan receiver, the dialogs and the row adapter all
 * read and change. Any new path that edits deliveryEntries must keep isSelected and the shown
 * totals in step with it.
 */
public class SaleDeliveryPrinterActivity extends AppCompatActivity {
    private Button addButton, infoClButton;
    private TextView orderTotal, deliveryTotal, orderTotalHtt;
    private ListView listView;
    private Spinner spinnerClient;
    /**
     * TTC, HT and TTC_DELIVERY are the keys of the map built by getTotalDelivredProduct: the
     * with-tax total of all lines, the total before tax, and the with-tax total of lines flagged
     * as sale.
     */
    public static final String HT = "HT";
    public static final String HT_DELIVERY = "HT_DELIVERY";
    public static final String TTC = "TTC";
    public static final String TTC_DELIVERY = "TTC_DELIVERY";
    /**
     * Intent extra key under which a Client arrives from the launching screen and is passed on to
     * the client details and payment screens.
     */
    public static final String CLIENT = "CLIENT";
    /**
     * Barcode button state: 1 after the button has started decoding, 0 after it has stopped it.
     */
    int click = 0;
    /**
     * Products with stock in a warehouse, shown in the add dialog. The category search replaces it
     * with a new query result.
     */
    private List<Product> productList = new ArrayList<>();
    /**
     * Backing list of the client spinner: only the client passed in the intent, or every stored
     * client. After a payment it is reduced to the paying client.
     */
    private List<Client> clientList = new ArrayList<>();
    /**
     * Product id to index in deliveryEntries. It also pre-ticks rows in the add dialog and stops
     * that dialog from adding a product that is already in the sale.
     */
    private HashMap<Long, Integer> isSelected = new HashMap<>();
    /**
     * Lines of the sale being built. This same list object is the backing list of ProductAdapter,
     * so edits show up on invalidateViews without building a new adapter.
     */
    List<OrderEntriesDTO> deliveryEntries = new ArrayList<>();
    private Product product = null;
    /**
     * Category last chosen in the search box; the empty string stands for all categories.
     */
    private String category = "";
    private AutoCompleteTextView categorySpinner;
    /**
     * Products checked in the add dialog, keyed by id. Cleared when the dialog opens and once it
     * is validated.
     */
    private HashMap<Long, Product> listProductSelectedDialog = new HashMap<>();
    /**
     * Sound pool and sound id for the beep played on each scan result. Both are rebuilt by
     * initScan and by the barcode button.
     */
    private SoundPool soundpool = null;
    private int soundid;
    /**
     * Text of the last decoded barcode, used as the lookup key in the Product table.
     */
    private String barcodeStr;
    /**
     * True between a decode start and its result or the next pause.
     */
    private boolean isScaning = false;
    private static final String SCAN_ACTION = "urovo.rcv.message";//扫描结束action
    /**
     * A new instance is made by initScan on each resume and again each time the barcode button
     * starts decoding.
     */
    private ScanManager mScanManager;
    /**
     * Extras of the launching intent, kept so they can be forwarded with the client. The info
     * button creates an empty bundle if there were none.
     */
    private Bundle extra;

    /**
     * Result of saving the DeliveryProduct, as text, printed as the delivery number on the ticket.
     */
    private String numLivraison;

    /**
     * Handles each decode broadcast: it beeps, rebuilds the barcode text, finds the product,
     * prices it for the selected client, merges it into the sale, then refreshes the list and the
     * three totals.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            isScaning=false;
            // The beep plays before the payload is checked, so an invalid result still sounds.
            soundpool.play(soundid, 1, 1, 0, 0, 1);
            byte[] barcode = intent.getByteArrayExtra("barocode");
            int barocodelen = intent.getIntExtra("length", 0);
            byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
            Log.i("debug", "----codetype--" + barcodeType);
            // A missing buffer, or a length outside 0..barcode.length, would make the String
            // constructor throw. The result is dropped and decoding stopped instead.
            if (barcode == null || barocodelen < 0 || barocodelen > barcode.length) {
                mScanManager.stopDecode();
                return;
            }
            // The bytes are turned into text with the platform default charset.
            barcodeStr = new String(barcode, 0, barocodelen);
            // A scan adds to the sale only when a client is selected in the spinner. Otherwise the
            // user is asked to pick a client first.
            clientSelect = (Client) spinnerClient.getSelectedItem();
            if(clientSelect != null){

                // executeSingle gives the first row whose barcode matches, or null when none does.
                Product product = new Select().from(Product.class).where("barcode = ?", barcodeStr).executeSingle();

                if (product == null) {
                    Toast.makeText(SaleDeliveryPrinterActivity.this, "Le produit scanné n'a pas été trouvé", Toast.LENGTH_LONG).show();
                    return;
                }

                Double productPrice = 0.0;

                JSONArray priceJson = null;
                try {
                    // The catalogue is parsed here only to know whether it has entries. A
                    // catalogue that is not valid JSON drops the scan silently.
                    priceJson = new JSONArray(product.getPriceCatalogue());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // The client is reloaded by id, so its category comes from the stored row and not
                // from the object held by the spinner.
                Client clientSelected = Client.load(Client.class, clientSelect.getId());
                // Pricing rule: when the client has a category and the product's price catalogue
                // holds it, the catalogue price for that category is used. Otherwise the product's
                // base price applies.
                if(clientSelected.getClientCategory() != null && priceJson.length() > 0) {
                    try {
                        // Example: base price 120 and a catalogue entry of 100 for the client's
                        // category gives 100. A category with no entry falls back to 120, and a
                        // JSON error leaves the price at 0.0.
                        PriceCatalogDTO categoryPrice = PriceCatalogDTO.getPricesMap(new JSONArray(product.getPriceCatalogue())).get(clientSelected.getClientCategory());
                        productPrice = categoryPrice != null ? categoryPrice.getPrice() : (double) product.getPrice();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    productPrice = (double) product.getPrice();
                }

                // New lines carry no lot. Lots are picked later in the line dialog and checked at
                // validation.
                Long lotID = null;

                // isSelected holds productId to index in deliveryEntries. A product already in the
                // sale gets its line replaced with quantity + 1 and the same lots. A new product is
                // appended with quantity 1. Scanning the same barcode three times gives one line
                // with quantity 3.
                if(isSelected.containsKey(product.getProductId())) {
                    for (int k = 0; k < deliveryEntries.size(); k++) {
                        // Comparing the text forms matches ids by value, whatever boxed or
                        // primitive types the two getters return.
                        if (("" + deliveryEntries.get(k).getProductID()).equals("" + product.getProductId())) {
                            OrderEntriesDTO productSelected = new OrderEntriesDTO();
                            productSelected.setLot(lotID);
                            productSelected.setProductID(product.getProductId());
                            productSelected.setTva(product.getTva());
                            productSelected.setPrice(productPrice.floatValue());
                            // The lots chosen before are kept as they are. Whether they cover the
                            // new quantity is checked only when the sale is validated.
                            productSelected.setQuantityDelivered(deliveryEntries.get(k).getQuantityDelivered() + 1);
                            productSelected.setQuantityLeft(0);
                            productSelected.setListLots(deliveryEntries.get(k).getListLots());
                            deliveryEntries.set(k, productSelected);
                            break;
                        }
                    }
                } else {
                    OrderEntriesDTO productSelected = new OrderEntriesDTO();
                    productSelected.setLot(lotID);
                    productSelected.setProductID(product.getProductId());
                    productSelected.setTva(product.getTva());
                    productSelected.setPrice(productPrice.floatValue());
                    productSelected.setQuantityDelivered(1);
                    productSelected.setQuantityLeft(0);
                    deliveryEntries.add(productSelected);
                    // The new line was just appended, so its index is size - 1.
                    isSelected.put(product.getProductId(), deliveryEntries.size()-1);
                }

                listView.invalidateViews();

                HashMap<String, Double> totals = getTotalDelivredProduct();

                // The delivery total view is looked up on each scan, and only this path shows
                // TTC_DELIVERY.
                deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);

                deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC_DELIVERY)));

                orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));
            }else {
                ToastShow.toastBottom(SaleDeliveryPrinterActivity.this,"Veuillez d'abord sélectionner un client");
            }

            // Decoding ends after each handled result, so another scan needs decoding started
            // again.
            mScanManager.stopDecode();
        }
    };
    /**
     * Client that was selected in the spinner at the last scan.
     */
    private Client clientSelect = null;
    /**
     * Builds the screen: the action bar, the barcode toggle, the sale list, the product and client
     * lists, the category search, and the listeners for the info, add, validate and row-edit
     * actions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_sale);

        // The up arrow goes through onOptionsItemSelected to onBackPressed, which asks for
        // confirmation before leaving.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Vente");

        addButton = (Button) findViewById(R.id.selectItem);
        infoClButton = (Button) findViewById(R.id.info_cl);

        Button barCodeBtn= (Button) findViewById(R.id.barcode);

        // Each press toggles decoding: the first press builds a new scanner and starts it, the
        // next press stops it.
        barCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(click==1) {
                    mScanManager.stopDecode();

                    click=0;

                } else {
                    mScanManager = new ScanManager();
                    mScanManager.openScanner();
                    mScanManager.switchOutputMode( 0);
                    soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
                    soundid = soundpool.load("/etc/Scan_new.ogg", 1);
                    // Decoding is stopped, then the main thread sleeps 100 ms before startDecode.
                    // An interruption of that sleep is ignored and decoding starts anyway.
                    mScanManager.stopDecode();
                    isScaning = true;
                    try {

                        Thread.sleep(100);

                    } catch(Exception e) {

                    }

                    mScanManager.startDecode();

                    click=1;


                }

            }
        });
        spinnerClient = (Spinner) findViewById(R.id.client_list);
        listView = (ListView) findViewById(R.id.listView);
        // The adapter is built over deliveryEntries itself, so every later change to that list
        // shows up on redraw.
        ProductAdapter productAdapter = new ProductAdapter(deliveryEntries);
        listView.setAdapter(productAdapter);




        // Products with a quantity > 0
        productList = new Select()
                .distinct()
                .from(Product.class)
                .innerJoin(Warehouse.class)
                .on("ProductCRM.productId = Warehouse.productID")
                .and("quantity > 0")
                .execute();
        ArrayAdapter<Product> productArrayAdapter = new ArrayAdapter<Product>(this,android.R.layout.simple_dropdown_item_1line, productList);

        // Get Extra
        if(getIntent().getExtras() != null) {

            // The launching extras are kept so the client can be forwarded with them later.
            extra = getIntent().getExtras();

            // With extras present, the screen is locked to the client passed under CLIENT,
            // reloaded by its clientID. The spinner then holds only that client and cannot be
            // changed.
            Client clTemp = new Select().from(Client.class).where("clientID = ?", ((Client)(getIntent().getSerializableExtra(CLIENT))).getClientID()).executeSingle();
            clientList.add(clTemp);
            spinnerClient.setEnabled(false);
            spinnerClient.setClickable(false);

            // A limited client with a positive balance is sent to the payment screen instead.
            // finish only takes effect after onCreate returns, so the rest of the setup still
            // runs.
            if(clTemp.getIsLimited() && clTemp.getCreditBalance() > 0) {
                Intent intent = new Intent(SaleDeliveryPrinterActivity.this, PaymentWithoutPrinterActivity.class);
                extra.putSerializable("CLIENT", clTemp);
                intent.putExtras(extra);
                startActivity(intent);
                finish();
            }

        } else {
            // Without extras, every stored client is offered and the spinner stays enabled.
            clientList = new Select().from(Client.class).execute();
        }

        // The selected spinner item drives pricing in both add paths, the credit check and the
        // printed client data.
        ArrayAdapter<Client> arrayAdapterClient = new ArrayAdapter<Client>(this, android.R.layout.simple_spinner_item, clientList);
        arrayAdapterClient.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerClient.setAdapter(arrayAdapterClient);

        // Search
        categorySpinner = (AutoCompleteTextView) findViewById(R.id.category);
        // The leading empty entry lets the user go back to all products. contains keeps each
        // category once, in the order it is first met in productList.
        final List<String> categoryList = new ArrayList<>();
        categoryList.add("");
        for (Product p : productList) {
            if(!categoryList.contains(p.getCategory()))
                categoryList.add(p.getCategory());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryList);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        categorySpinner.setAdapter(adapter);

        // A tap opens the full dropdown even while the text field is empty.
        categorySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                categorySpinner.showDropDown();
            }
        });

        // Choosing a category replaces productList with a new query result. The add dialog builds
        // its adapter from productList each time it opens, so the filter takes effect on the next
        // opening.
        categorySpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                category = (String) categorySpinner.getAdapter().getItem(position);
                if (null != category) {
                    if(category.equals("")) {
                        productList.clear();
                        productList = new Select()
                                .distinct()
                                .from(Product.class)
                                .innerJoin(Warehouse.class)
                                .on("ProductCRM.productId = Warehouse.productID")
                                .and("quantity > 0")
                                .execute();
                        ArrayAdapter<Product> productArrayAdapter = new ArrayAdapter<Product>(SaleDeliveryPrinterActivity.this,android.R.layout.simple_dropdown_item_1line, productList);
                    } else {
                        productList.clear();
                        productList = new Select()
                                .from(Product.class)
                                .innerJoin(Warehouse.class)
                                .on("ProductCRM.productId = Warehouse.productID")
                                .and("quantity > 0")
                                .where("category = ?", category)
                                .execute();
                        ArrayAdapter<Product> productArrayAdapter = new ArrayAdapter<Product>(SaleDeliveryPrinterActivity.this,android.R.layout.simple_dropdown_item_1line, productList);
                    }
                }
            }
        });

        // Opens the client details screen for the spinner's current client. The launching extras,
        // if any, go along with it.
        infoClButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Client cl = (Client) spinnerClient.getSelectedItem();
                if(cl != null){

                    Intent intent = new Intent(SaleDeliveryPrinterActivity.this, ClientDetailsActivity.class);
                    if(extra == null)
                        extra = new Bundle();
                    extra.putSerializable(CLIENT,cl);
                    intent.putExtras(extra);
                    startActivity(intent);

                }else {
                    CharSequence text = "Client est Vide";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(SaleDeliveryPrinterActivity.this,text, duration);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }
        });

        // Opens a checklist of productList. The products the user ticks are turned into new sale
        // lines when the dialog's validate button is pressed.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each dialog starts from no ticks, so products ticked in a cancelled one are not
                // added.
                listProductSelectedDialog.clear();
                // custom dialog
                final Dialog dialog = new Dialog(SaleDeliveryPrinterActivity.this);
                dialog.setContentView(R.layout.crm_multipl_product);
                final ListView listViewDialog = (ListView) dialog.findViewById(R.id.listView);
                Button validate = (Button) dialog.findViewById(R.id.btnValidate);

                // Each ticked product is priced for the spinner's client with the same catalogue
                // rule as a scan, then added as a new line unless the product is already in the
                // sale.
                validate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

                            // This path uses the spinner's object directly, while the scan path
                            // reloads the client from the database.
                            Client clientSelected = (Client) spinnerClient.getSelectedItem();
                            if(clientSelected.getClientCategory() != null && priceJson.length() > 0) {
                                try {
                                    PriceCatalogDTO categoryPrice = PriceCatalogDTO.getPricesMap(new JSONArray(product.getPriceCatalogue())).get(clientSelected.getClientCategory());
                                    productPrice = categoryPrice != null ? categoryPrice.getPrice() : (double) product.getPrice();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                productPrice = (double) product.getPrice();
                            }
                            Long lotID = null;
                            // Lines added from the dialog start at quantity 0. The quantity and
                            // lots are set in the line dialog, and a line still at 0 adds nothing
                            // to the totals.
                            float value = 0f;

                            OrderEntriesDTO productSelected = new OrderEntriesDTO();
                            productSelected.setLot(lotID);
                            productSelected.setProductID(product.getProductId());
                            productSelected.setTva(product.getTva());
                            productSelected.setPrice(productPrice.floatValue());
                            productSelected.setQuantityDelivered(value);
                            productSelected.setQuantityLeft(0);
                            // A product already in the sale keeps its line, so re-ticking it does
                            // not reset the quantity or the lots.
                            if(!isSelected.containsKey(productSelected.getProductID())) {
                                deliveryEntries.add(productSelected);
                                isSelected.put(product.getProductId(), deliveryEntries.size()-1);
                            }

                        }
                        listViewDialog.invalidateViews();
                        dialog.dismiss();

                        listView.invalidateViews();
                        HashMap<String, Double> totals = getTotalDelivredProduct();

                        // The total views are looked up again before they are set, as in the other
                        // refresh paths.
                        orderTotal = (TextView) findViewById(R.id.total);
                        orderTotalHtt = (TextView) findViewById(R.id.totalHtt);
                        orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                        orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));
                        listProductSelectedDialog.clear();
                    }
                });
                // The dialog adapter is built from the current productList, so the category filter
                // chosen last applies.
                ProductSpinnerAdap productSpinnerAdap = new ProductSpinnerAdap(productList);
                listViewDialog.setAdapter(productSpinnerAdap);

                dialog.show();
            }
        });

        // Validates the whole sale: it checks lot coverage, builds the order, then either asks for
        // a payment or saves the sale and offers to print.
        Button btnValidate = (Button) findViewById(R.id.btnValidate);
        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Client cl = (Client) spinnerClient.getSelectedItem();
                // Both a selected client and at least one line are needed. Otherwise the centred
                // toast below is shown.
                if(cl != null && !deliveryEntries.isEmpty()){
                    // As in the line dialog, each quantity must be covered by its lots; a scanned
                    // line has none until they are chosen in its dialog.
                    for( OrderEntriesDTO p: deliveryEntries){
                        // A line with quantity 0 skips this check. Any other line needs chosen
                        // lots, and getQuantityDelivred must report nothing left.
                        if(p.getQuantityDelivered() > 0 && (p.getListLots() == null || (float) getQuantityDelivred(p.getQuantityDelivered(), p.getListLots()).get("left") != 0)){
                            ToastShow.toastBottom(SaleDeliveryPrinterActivity.this,getResources().getString(R.string.quantity_product_not));
                            return;
                        }
                    }
                    OrderProduct orderProduct = new OrderProduct();
                    orderProduct.setDate(new Date());

                    JSONArray jsonArray = new JSONArray();
                    JSONObject lotJson;
                    Double htT;
                    Double tou;
                    Double total = 0.0;
                    for( OrderEntriesDTO p: deliveryEntries){
                        // Unit price with tax, then the line total. Example: price 100 with tva 19
                        // gives 119, and quantity 2 gives 238.
                        htT = p.getPrice() + p.getTva() * p.getPrice() / 100.0;
                        tou = htT * p.getQuantityDelivered();
                        try {
                            lotJson = new JSONObject();
                            lotJson.put("productID", p.getProductID());
                            lotJson.put("price", p.getPrice());
                            lotJson.put("quantity", p.getQuantityDelivered());
                            lotJson.put("quantityLeft", 0.0);
                            lotJson.put("id", null);
                            jsonArray.put(lotJson);

                            // Only entries whose JSON object was built without error count toward
                            // the order total.
                            total += tou;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The order is written as already delivered, with its lines as a JSON array of
                    // productID, price, quantity and quantityLeft.
                    orderProduct.setStatus("DELIVERED");
                    orderProduct.setTotal(total.floatValue());
                    orderProduct.setProducts(jsonArray.toString());

                    // The client uuid is always set. The clientID is set only when the client has
                    // one.
                    orderProduct.setClientUuid(((Client) spinnerClient.getSelectedItem()).getUuid());
                    if(cl.getClientID() != null)
                        orderProduct.setClientID(cl.getClientID());
                    orderProduct.setUuid(UUID.randomUUID().toString());

                    // Credit check. Example: a total of 500 with a balance of 800 gives 1300, over
                    // a limit of 1000, so the payment dialog opens and shows 300 missing.
                    if(orderProduct.getTotal() + cl.getCreditBalance() > cl.getCreditLimit()) {

                        // In this branch nothing is saved. After a payment, the lower balance lets
                        // the sale pass the check when it is validated again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SaleDeliveryPrinterActivity.this, R.style.ColoredButtonDialog);

                        builder.setTitle(getResources().getString(R.string.dlg_payment_title));

                        View content = LayoutInflater.from(SaleDeliveryPrinterActivity.this).inflate(R.layout.activity_payment_dlg, null);
                        builder.setView(content);

                        Button button = (Button) content.findViewById(R.id.payment_btn);
                        final EditText valueEdit = (EditText) content.findViewById(R.id.payment_value);
                        final EditText noteEdit = (EditText) content.findViewById(R.id.payment_note);

                        TextView creditText = (TextView) content.findViewById(R.id.payment_credit);
                        TextView creditLimitText = (TextView) content.findViewById(R.id.payment_credit_limit);
                        TextView messingValue = (TextView) content.findViewById(R.id.payment_add);

                        // The balance is shown with its sign flipped and two decimals.
                        if(cl != null && cl.getCreditBalance() != null)
                            creditText.setText(String.format("%.2f", -1.0 * cl.getCreditBalance()));

                        creditLimitText.setText(String.format("%.2f", cl.getCreditLimit()));

                        // "###.##" prints at most two decimals and drops trailing zeros, so 300.00
                        // shows as 300.
                        DecimalFormat df = new DecimalFormat("###.##");
                        messingValue.setText(df.format(orderProduct.getTotal() + cl.getCreditBalance() - cl.getCreditLimit()));

                        builder.setPositiveButton("Valider",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String value = valueEdit.getText().toString();
                                // An empty amount does nothing. Text that is not a number makes
                                // parseDouble throw.
                                if(value.length() > 0){
                                    Payment payment = new Payment();
                                    payment.setUuid(UUID.randomUUID().toString());
                                    payment.setClientID(cl.getClientID());
                                    payment.setValue(Double.parseDouble(value));
                                    payment.setNote(noteEdit.getText().toString());
                                    payment.save();

                                    // The balance drops by the payment. Example: 800 minus 300
                                    // gives 500, and 500 + 500 is not over 1000, so the next
                                    // validation passes.
                                    cl.setCreditBalance(cl.getCreditBalance()-payment.getValue());
                                    cl.save();

                                    // The spinner is rebuilt over the updated client alone, so
                                    // later checks and the printout use the new balance.
                                    clientList.clear();
                                    clientList.add(cl);
                                    ArrayAdapter<Client> arrayAdapterClient = new ArrayAdapter<Client>(SaleDeliveryPrinterActivity.this, android.R.layout.simple_spinner_item, clientList);
                                    spinnerClient.setAdapter(arrayAdapterClient);
                                    arrayAdapterClient.notifyDataSetChanged();
                                    spinnerClient.setSelection(0, true);
                                }
                            }
                        });

                        builder.show();
                    } else {
                        // The order is stored with its synch flag false, and the client's balance
                        // then grows by the order total.
                        orderProduct.setSynch(false);
                        orderProduct.save();

                        // Example: a balance of 300 and an order of 500 give 800.
                        cl.setCreditBalance(orderProduct.getTotal().floatValue() + cl.getCreditBalance());
                        cl.save();

                        DeliveryProduct deliveryProduct = new DeliveryProduct();
                        // The delivery lines come from deliveryEntriesToStringDelivery.
                        // impressionTicket parses that same text and reads productID, quantity,
                        // lots and price from each entry.
                        deliveryProduct.setProducts(OrderEntriesDTO.deliveryEntriesToStringDelivery(deliveryEntries));
                        deliveryProduct.setClientID(cl.getClientID());
                        deliveryProduct.setUuid(UUID.randomUUID().toString());
                        deliveryProduct.setOrderUuid(orderProduct.getUuid());
                        deliveryProduct.setTotal(orderProduct.getTotal());
                        double TTLL = orderProduct.getTotal();
                        // The delivery total is the with-tax order total, and it is also the total
                        // handed to the ticket.
                        numLivraison = deliveryProduct.save().toString();

                        impressionTicket(numLivraison, deliveryProduct.getProducts(), "" + TTLL);
                    }
                } else {
                    // Reached when no client is selected or the sale has no lines.
                    CharSequence text = "Vente list est Vide";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(SaleDeliveryPrinterActivity.this,text, duration);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }


            }
        });

        // A tap on a line opens a dialog to edit its quantity and price and to pick the stock lots
        // that supply it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SaleDeliveryPrinterActivity.this, R.style.ColoredButtonDialog);
                 // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                View content = LayoutInflater.from(SaleDeliveryPrinterActivity.this).inflate(R.layout.crm_delivery_sale_selected, null);
                builder.setView(content);

                // position is captured so that the Ok handler replaces the same entry.
                final OrderEntriesDTO productSelected = deliveryEntries.get(position);
                builder.setTitle(productSelected.getProductID().toString());

                ((EditText) content.findViewById(R.id.nbQt)).setText(String.valueOf(productSelected.getQuantityDelivered()));
                ((EditText) content.findViewById(R.id.price)).setText(String.valueOf(productSelected.getPrice()));

                final SpinnerMulti lotSpinner = (SpinnerMulti) content.findViewById(R.id.spinner_lots);

                // Only warehouse rows of this product that still hold stock are offered. The lots
                // are used in the order they come back from getSelectedStrings.
                List<Warehouse> listLots = new Select().from(Warehouse.class).where("productID = ?", productSelected.getProductID()).and("quantity > 0").execute();
                lotSpinner.setItems(listLots);

                Button button = (Button) content.findViewById(R.id.btnReject);
                // Add action buttons
                builder.setNegativeButton("Annuler",null);

                Button incBtn = (Button) content.findViewById(R.id.btnPlus);
                incBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty field counts as 0 and 1 is added. Text that is not a number
                        // makes parseFloat throw.
                        float value = (((EditText) content.findViewById(R.id.nbQt)).getText().length() == 0 ? 0f : Float.parseFloat(String.valueOf(((EditText) content.findViewById(R.id.nbQt)).getText()))) + 1f;
                        ((EditText) content.findViewById(R.id.nbQt)).setText(String.valueOf(value));
                    }
                });

                final Button decBtn = (Button) content.findViewById(R.id.btnMinus);
                decBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        float value = ((EditText) content.findViewById(R.id.nbQt)).getText().length() == 0 ? 0f : Float.parseFloat(String.valueOf(((EditText) content.findViewById(R.id.nbQt)).getText()));
                        // Only a positive value is lowered, so a quantity of 0 stays 0.
                        if(value > 0){
                            value =  value - 1f;
                            ((EditText) content.findViewById(R.id.nbQt)).setText(String.valueOf(value));
                        }
                    }
                });

                Button incBtnPrice = (Button) content.findViewById(R.id.btnPriceI);
                incBtnPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same steps for the price, in steps of 1.0, with an empty field read as
                        // 0.
                        Double price = (((EditText) content.findViewById(R.id.price)).getText().length() == 0 ? 0.0 : Double.parseDouble(String.valueOf(((EditText) content.findViewById(R.id.price)).getText()))) + 1.0;
                        ((EditText) content.findViewById(R.id.price)).setText(String.valueOf(price));
                    }
                });

                Button decBtnPrice = (Button) content.findViewById(R.id.btnPriceD);
                decBtnPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double price = ((EditText) content.findViewById(R.id.price)).getText().length() == 0 ? 0.0 : Double.parseDouble(String.valueOf(((EditText) content.findViewById(R.id.price)).getText()));
                        if(price > 0){
                            price =  price - 1.0;
                            ((EditText) content.findViewById(R.id.price)).setText(String.valueOf(price));
                        }
                    }
                });

                // Reads the quantity and price, checks lot coverage, and replaces the line only
                // when all conditions hold. The dialog closes either way and the totals are
                // refreshed.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // ListItem Change
                        float value = 0f;

                        if(((EditText) content.findViewById(R.id.nbQt)).getText().length() == 0) {
                            value = 0f;
                        } else {
                            value = Float.parseFloat(String.valueOf(((EditText) content.findViewById(R.id.nbQt)).getText()));
                        }

                        Float price;
                        if(((EditText) content.findViewById(R.id.price)).getText().length() == 0) {
                            price = 0f;
                        } else {
                            price = Float.parseFloat(String.valueOf(((EditText) content.findViewById(R.id.price)).getText()));
                        }


                        // The quantity is checked against the picked lots. Anything left over
                        // shows a toast, and the line stays as it was.
                        float qLeft = (float) getQuantityDelivred(value,lotSpinner.getSelectedStrings()).get("left");
                        if(qLeft != 0){
                            ToastShow.toastBottom(SaleDeliveryPrinterActivity.this,getResources().getString(R.string.quantity_product_not));
                        }
                        // The line is replaced only with a positive quantity, a positive price, a
                        // selected client and full lot coverage. Otherwise the old line is kept.
                        if(value > 0 && price > 0 && (Client)spinnerClient.getSelectedItem() != null && qLeft ==0) {

                            OrderEntriesDTO productSelectedT = new OrderEntriesDTO();

                            productSelectedT.setListLots(lotSpinner.getSelectedStrings());
                            productSelectedT.setProductID(productSelected.getProductID());
                            productSelectedT.setTva(productSelected.getTva());
                            productSelectedT.setPrice(Float.parseFloat(String.valueOf(((EditText) content.findViewById(R.id.price)).getText())));
                            productSelectedT.setQuantityDelivered(value);
                            productSelectedT.setQuantityLeft(0);
                            productSelectedT.setPrice(price);
                            // A new object takes the old one's place at the same index, so the
                            // entry in isSelected stays valid.
                            deliveryEntries.set(position, productSelectedT);
                        }

                        listView.invalidateViews();
                        orderTotal = (TextView) findViewById(R.id.total);
                        orderTotalHtt = (TextView) findViewById(R.id.totalHtt);
                        HashMap<String, Double> totals = getTotalDelivredProduct();
                        orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                        orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));
                    }
                });
                builder.show();
            }
        });


    }


    /**
     * Flattens the saved delivery lines into text for printing, then asks whether to print. Both
     * answers end the activity.
     */
    private void impressionTicket(final String num, final String produit, final String total) {
        int id;
        double qte;
        String data="";
        double somme=0;
        double price;
        String lot;
        JSONObject jsonObject;
        if(!produit.isEmpty()){
            try {
                JSONArray jsonArray = new JSONArray(produit);

                for(int i = 0; i<jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    // optString gives an empty string for a missing key. The parse calls then
                    // throw NumberFormatException, which the JSONException catch does not handle.
                    id= Integer.parseInt( jsonObject.optString("productID").toString());
                    qte= Double.parseDouble( jsonObject.optString("quantity").toString());
                    lot=jsonObject.optString("lots").toString();
                    price=Double.parseDouble( jsonObject.optString("price").toString());
                    // This sum has no tax: price 100 × quantity 2 gives 200, where the stored
                    // order total would be 238 at 19% tva. The ticket gets the total passed in.
                    somme=somme+(price*qte);
                    // Each line is id, quantity and lot joined by five spaces and ended with
                    // "-_-". doprintwork splits on exactly these separators.
                    data=data+id+"     "+qte+"     "+lot+"-_-";

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Copies for the listener: anonymous classes can only use effectively final locals.
        final String finalData = data;
        final double finalSomme = somme;
        // setCancelable(false) keeps the back key from dismissing the question.
        builder.setMessage("Voulez vous imprimer ?")
                .setCancelable(false)
                .setPositiveButton("Imprimer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        doprintwork(num, finalData, total);
                        // Both buttons close the activity, and only they close the dialog, so the
                        // sale cannot be saved twice. Printing hands its work to a service before
                        // that happens.
                        finish();


                    }
                })
                .setNegativeButton("Fermer", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        finish();

                    }
                });
        builder.create().show();
    }


    /**
     * Builds two text blocks for the print service. One is name, quantity, price and tva of each
     * current sale line; the other is name, quantity and lot of each delivery line. Both are
     * passed with the delivery number, total, client reference, balance and print time.
     */
    void doprintwork(String num,String data,String total)
    {
        int i;
        String produit="";
        String produitL="";
        Calendar calendar = Calendar.getInstance();
        for(i=0; i< deliveryEntries.size();i++) {
            // Each line's product name is looked up by id, and the first matching row is used.
            List<Product> products = new Select().all().from(Product.class).where("productId = ?", deliveryEntries.get(i).getProductID()).execute();
            produit=produit+products.get(0).getName()+"     "+deliveryEntries.get(i).getQuantityDelivered()+"     "+deliveryEntries.get(i).getPrice()+"     "+ deliveryEntries.get(i).getTva()+"_-_";
        }
        if(!data.isEmpty()) {
            // String.split drops the empty piece after the trailing "-_-", so each item here is
            // one delivery line.
            String[] value = data.split("-_-");
            for(i=0; i< value.length;i++) {
                // Field 0 of a line is the product id, read as a long. Fields 1 and 2 are the
                // quantity and the lot text.
                List<Product> productsr = new Select().all().from(Product.class).where("productId = ?", Long.parseLong(value[i].split("     ")[0])).execute();
                produitL = produitL + productsr.get(0).getName() + "     " + value[i].split("     ")[1] + "     "+value[i].split("     ")[2]+ "_-_";
            }
        }
        Intent intentService = new Intent(SaleDeliveryPrinterActivity.this, PrintCommandeLivraisonService.class);
        intentService.putExtra("produit", produit);
        intentService.putExtra("numLivraison", num);
        intentService.putExtra("produitL", produitL);
        intentService.putExtra("TotalLi", total);
        Client cl = (Client) spinnerClient.getSelectedItem();
        intentService.putExtra("client", cl.getRef().toString());
        // The balance sent here already includes this sale, because the validate path saves the
        // raised balance before printing.
        intentService.putExtra("creance", cl.getCreditBalance().toString());
        // The ticket date is the time of printing, formatted as two-digit year, month, day, hours
        // and minutes.
        intentService.putExtra("date", new SimpleDateFormat("yy-MM-dd HH:mm").format(calendar.getTime()));
        startService(intentService);
    }

    /**
     * Takes lots in list order until their stock covers the quantity. It returns "left" (0 once
     * covered) and "listLot" (the lots used). Example: quantity 5 with lots of 3 and 4 gives 2,
     * then -2, so left is 0 and both lots are used. With only the lot of 3, left is 2. An empty
     * list leaves the full quantity.
     */
    private HashMap<String, Object> getQuantityDelivred(float qunt, List<Warehouse> listLots){
        float quntLeft = qunt;
        ArrayList<Warehouse> selectedLots = new ArrayList<>();
        HashMap<String, Object> obj = new HashMap<>();
        for (Warehouse l :listLots) {
            quntLeft -= l.getQuantity();
            selectedLots.add(l);
            if(quntLeft <=0){
                obj.put("left",0f);
                obj.put("listLot",selectedLots);
                return obj;
            }
        }
        obj.put("left", quntLeft);
        obj.put("listLot", selectedLots);
        return obj;
    }

    /**
     * Sums each line into three totals. Example: price 100, tva 19, quantity 2 adds 238 to TTC,
     * 200 to HT, and 238 to TTC_DELIVERY when the line is flagged as sale. An empty sale gives 0.0
     * for all three.
     */
    private HashMap<String, Double> getTotalDelivredProduct(){
        Double total = 0.0, dTotal = 0.0, tou, htT, totalHtt=0.0;
        double touH;
        HashMap<String, Double> temp = new HashMap<>();
        for( OrderEntriesDTO p: deliveryEntries){
            htT = p.getPrice() + p.getTva() * p.getPrice() / 100.0;
            tou = htT * p.getQuantityDelivered();
            touH = p.getPrice() * p.getQuantityDelivered();
            total += tou;
            totalHtt += touH;
            if(p.isSale()){
                Double dTou = htT * p.getQuantityDelivered();
                dTotal += dTou;
            }
        }
        temp.put(TTC, total);
        temp.put(TTC_DELIVERY, dTotal);
        temp.put(HT, totalHtt);
        return temp;
    }


    /**
     * The home arrow goes through the same confirmation as the back key. Other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }


    //Scan
    private void initScan() {
        // Runs on each resume and replaces any scanner and sound pool made before. Output mode 0
        // is set here as in the barcode button.
        mScanManager = new ScanManager();
        mScanManager.openScanner();
        mScanManager.switchOutputMode( 0);
        soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        soundid = soundpool.load("/etc/Scan_new.ogg", 1);
    }


    /**
     * Leaving asks for confirmation. Only "Oui" calls the superclass back handling, which closes
     * the screen and drops the unsaved sale.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the Dialog Title
        builder.setTitle("Quitter");

        builder.setMessage("Êtes vous sur de vouloir quitter ?");

        builder.setPositiveButton("Oui",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //This will Cause the Activity to Vanish/Finish
                SaleDeliveryPrinterActivity.super.onBackPressed();
            }
        });

        builder.setNegativeButton("Non",null);

        builder.show();
    }

    /**
     * Stops any decode in progress and unregisters the receiver. Each onPause matches the
     * registration made in the onResume before it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mScanManager != null) {
            mScanManager.stopDecode();
            isScaning = false;
        }

        unregisterReceiver(mScanReceiver);
    }

    /**
     * Rebuilds the scanner and registers the receiver for SCAN_ACTION each time the screen comes
     * to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initScan();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
        registerReceiver(mScanReceiver, filter);
    }

    /**
     * Bundles a product with a count, a price and a random id. countLeft starts equal to count.
     */
    class ProductSelected {
        Product p;
        float count;
        float countLeft;
        String id;
        double price;

        ProductSelected(Product p, float count, double price) {
            id = UUID.randomUUID().toString();
            this.p = p;
            this.count = count;
            this.price = price;
            this.countLeft = count;
        }
    }

    /**
     * Draws one row per sale line with the product name, price, lots, quantity and with-tax total,
     * plus a remove button.
     */
    class ProductAdapter extends ArrayAdapter<OrderEntriesDTO> {


        List<OrderEntriesDTO> items;

        ProductAdapter(List<OrderEntriesDTO> list) {
            super(SaleDeliveryPrinterActivity.this, R.layout.crm_product_delivery_sale_adp, list);
            items = new ArrayList<OrderEntriesDTO>(list);
            // With automatic notification off, rows change on screen only through the
            // invalidateViews calls in each editing path.
            setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.crm_product_delivery_sale_adp, parent, false);
            }

            final OrderEntriesDTO item = getItem(position);

            TextView label = (TextView) row.findViewById(R.id.crm_product_name);

            TextView labelCount = (TextView) row.findViewById(R.id.crm_product_count);

            TextView labelPrice = (TextView) row.findViewById(R.id.crm_product_price);

            TextView labelTotal = (TextView) row.findViewById(R.id.crm_product_total);

            TextView lotID = (TextView) row.findViewById(R.id.crm_product_lot);

            // Each row looks up its product's name in the database every time it is drawn.
            Product product = new Select().from(Product.class).where("productId = ?", item.getProductID()).executeSingle();

            label.setText(product.getName());
            labelPrice.setText(FormatageSI.getFormatPrix(item.getPrice()));

            if(item.getListLots() != null)
                lotID.setText(item.getListLots().toString());

            // The same with-tax formula as getTotalDelivredProduct. Example: price 50, tva 9,
            // quantity 3 gives 54.5 × 3 = 163.5.
            Double ht = item.getPrice() + item.getPrice()  * item.getTva() / 100.0;

            Double ttc = ht * item.getQuantityDelivered();

            labelTotal.setText(FormatageSI.getFormatPrix(ttc));
            labelCount.setText(String.valueOf(item.getQuantityDelivered()));

            // Removes the first line carrying this product id, drops its isSelected key and
            // refreshes the totals.
            Button removeBtn = (Button) row.findViewById(R.id.removeItem);
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < deliveryEntries.size(); i++) {
                        if(deliveryEntries.get(i).getProductID() == item.getProductID()) {
                            deliveryEntries.remove(i);
                            isSelected.remove(item.getProductID());
                            listView.invalidateViews();
                            orderTotal = (TextView) findViewById(R.id.total);
                            orderTotalHtt = (TextView) findViewById(R.id.totalHtt);
                            HashMap<String, Double> totals = getTotalDelivredProduct();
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

    /**************************************************
     Custom spinner product with multi selection
     ***************************************************/

    class ProductSpinnerAdap extends ArrayAdapter<Product> {


        List<Product> items;

        /**
         * Lists products as checkboxes. A tick only adds the product to listProductSelectedDialog;
         * the sale itself changes when the dialog is validated.
         */
        ProductSpinnerAdap(List<Product> list) {
            super(SaleDeliveryPrinterActivity.this, R.layout.crm_spiner_product, list);
            items = new ArrayList<Product>(list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so each checkbox gets its own listener for its
            // own product.
            View row = getLayoutInflater().inflate(R.layout.crm_spiner_product,
                    parent, false);
            final Product item = getItem(position);

            CheckBox checkBox = (CheckBox) row.findViewById(R.id.productChecked);
            // The box is ticked before the listener is attached. Pre-ticked rows for products
            // already in the sale therefore do not enter listProductSelectedDialog.
            if(isSelected.containsKey(item.getProductId())) {
                checkBox.setChecked(true);
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking adds the product by id and unticking removes it, so each product is
                    // held once however often the box is toggled.
                    if (isChecked && !listProductSelectedDialog.containsKey(item.getProductId())) {
                        listProductSelectedDialog.put(item.getProductId(), item);
                    } else if (!isChecked && listProductSelectedDialog.containsKey(item.getProductId())) {
                        listProductSelectedDialog.remove(item.getProductId());
                    }
                    System.out.println("");
                }
            });
            // The checkbox label is the product name.
            checkBox.setText(item.getName());
            return row;
        }
    }
}
