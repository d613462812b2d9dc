/*
 * Builds a sale or an order for one client. Products join a shared list of OrderEntriesDTO lines,
 * either from a multi-choice dialog or from barcode scans. Each line can be edited, and a line
 * switched to a sale is tied to warehouse lots. After every change, getTotalDelivredProduct
 * recomputes the TTC, HT and delivered TTC totals from that list. The validate button turns the
 * list into a saved OrderProduct. For a sale that stays within the client's credit limit it also
 * saves a DeliveryProduct and raises the client's balance. A print prompt then hands ticket text
 * to PrintBillService and closes the screen. The scanner is opened in onResume, and its broadcasts
 * are received between onResume and onPause.
 */
package dz.geocontact.logistics.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import dz.geocontact.logistics.utils.PrintBillService;
import dz.geocontact.logistics.utils.SpinnerMulti;
import dz.geocontact.logistics.utils.ToastShow;
import dz.geocontact.newui.util.FormatageSI;
import dz.geocontact.util.SimpleListener;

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
 * Sale / order screen with barcode scanning and ticket printing.
 */

public class SaleWithPrinterActivity extends AppCompatActivity {

    /**
     * Set from the value returned by saving the DeliveryProduct; it is shown in the saved toast
     * and sent as the ticket number.
     */
    private String numLivraison;
    /**
     * Filled only on the order-only path, from a query over every OrderProduct row.
     */
    private String OrderID;

    private AutoCompleteTextView spinnerClient;
    private Button infoClButton;
    private Vibrator mVibrator;
    private ScanManager mScanManager;
    private Button createBtn;
    private Button addButton;

    private String barcodeStr;
    private ListView listView;
    private AutoCompleteTextView categorySpinner;
    /**
     * Products offered in the selection dialog. The category filter replaces it with new query
     * results, so the dialog shows only the last filtered set.
     */
    private List<Product> productList = new ArrayList<Product>();
    private List<Client> clientList = new ArrayList<Client>();
    /**
     * Keyed by productId for every product currently in deliveryEntries. Only its keys are tested,
     * to keep the dialog and the scanner from adding a product twice. The remove button deletes
     * the key with the line, and picking another client clears it.
     */
    private HashMap<Long, Integer> isSelected = new HashMap<Long, Integer>();
    /**
     * Lines of the current sale. The list adapter, the totals, validation, the edit dialog and
     * printing all read or change this one list. It is emptied when another client is picked.
     */
    List<OrderEntriesDTO> deliveryEntries = new ArrayList<OrderEntriesDTO>();

    private TextView orderTotal;
    private TextView deliveryTotal;
    private TextView orderTotalHtt;

    /**
     * Null until a client is picked from the dropdown. While null, adding products, scanning and
     * validating are refused.
     */
    private Client clientSelect = null;

    /**
     * Last category picked in the filter; the empty string stands for every product.
     */
    private String category = "";
    private List<String> categoryList = new ArrayList<String>();
    /**
     * Extra key under which a Client may arrive in the starting intent, and under which one is
     * passed to ClientDetailsActivity.
     */
    public static final String CLIENT = "CLIENT";
    /**
     * These names match the keys that getTotalDelivredProduct puts in its map, although the code
     * reads that map with literal strings.
     */
    public static final String HT = "HT";
    public static final String HT_DELIVERY = "HT_DELIVERY";
    public static final String TTC = "TTC";
    public static final String TTC_DELIVERY = "TTC_DELIVERY";

    /**
     * Broadcast action that mScanReceiver is registered for in onResume.
     */
    private static final String SCAN_ACTION = "urovo.rcv.message";//扫描结束action

    /**
     * Products ticked in the last confirmed product dialog; the order recap builds its text rows
     * from it.
     */
    private List<Product> chekedProductList = new ArrayList<Product>();
    Button barCodeBtn;
    Bundle extra;

    /**
     * Barcode button toggle: 1 after a press has started decoding, 0 after a press has stopped it.
     */
    int click = 0;//click to scan
    /**
     * Created anew by each initScan call; the scan receiver plays soundid through it on every
     * scan.
     */
    private SoundPool soundpool = null;
    private int soundid;

    /**
     * The views must be bound by initUi before the listeners below use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();


        //Add Listener
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog's pricing loads the selected client's category, so products can only
                // be added once a client is chosen.
                if (clientSelect == null) {
                    ToastShow.toastBottom(SaleWithPrinterActivity.this, getResources().getString(R.string.field_client_empty));
                } else {
                    showProductsDialog();
                }
            }
        });

        createBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Validation needs a client and at least one line; the error shows on the client
                // field, and an empty list shows a toast.
                if (clientSelect == null) {
                    spinnerClient.setError(getApplicationContext().getString(R.string.field_req));

                } else if (deliveryEntries.isEmpty()) {
                    ToastShow.toastBottom(SaleWithPrinterActivity.this, "Il faut ajouter des produits");
                } else {
                    // Reloads the client by row id, so the credit balance and limit read below
                    // come from the database rather than from the adapter's copy.
                    final Client temp = Client.load(Client.class, clientSelect.getId());
                    // The row itself stands while its clientID is still null.
                    final Client cl = temp.getClientID() == null ? temp : new Select().from(Client.class).where("clientID = " + temp.getClientID()).executeSingle();
                    final OrderProduct orderProduct = new OrderProduct();
                    orderProduct.setDate(new Date());
                    JSONArray jsonArray = new JSONArray();
                    // total adds up the TTC of every line, whether it is an order line or a sale
                    // line.
                    Double total = 0.0;
                    boolean isOrder = true;
                    List<OrderEntriesDTO> productToDeliver = new ArrayList<OrderEntriesDTO>();
                    boolean isFullSal = true;
                    // For a sale line, the quantity not covered by its chosen lots is stored as
                    // quantityLeft. Example: quantity 10 with lots holding 4 and 3 leaves 3. Any
                    // line that is not a sale, or that has a remainder, makes isFullSal false.
                    for (OrderEntriesDTO p : deliveryEntries) {

                        float tt = p.getQuantityDelivered();
                        if (p.isSale()) {

                            tt = (Float) getQuantityDelivred(p.getQuantityDelivered(), p.getListLots()).get("left");

                            if (tt > 0) {
                                isFullSal = false;
                            }
                            p.setQuantityLeft(tt);

                            productToDeliver.add(p);
                        } else {
                            isFullSal = false;
                        }
                        // Unit price with TVA, then line TTC. Example: price 100 and TVA 19 give
                        // 119.0, and a quantity of 2 gives 238.0.
                        Double ht = p.getPrice().floatValue() + p.getTva() * p.getPrice().floatValue() / 100.0;
                        Double tou = ht * p.getQuantityDelivered();
                        if (p.isSale()) {
                            isOrder = false;
                        }

                        try {
                            JSONObject lotJson = new JSONObject();
                            lotJson.put("productID", p.getProductID());
                            lotJson.put("price", p.getPrice());
                            lotJson.put("quantity", p.getQuantityDelivered());
                            lotJson.put("quantityLeft", tt);
                            // In Android's org.json, putting a null value removes the key, so the
                            // stored JSON carries no id field.
                            lotJson.put("id", null);

                            jsonArray.put(lotJson);
                            total += tou;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // If every line is a sale fully covered by lots, the status is DELIVERED. If
                    // at least one line is a sale but some quantity is uncovered or some line is
                    // not a sale, it is PARTIAL_DELIVERED. If no line is a sale, it is NEW.
                    if (isFullSal && !isOrder) {
                        orderProduct.setStatus("DELIVERED");
                    } else if (!isFullSal && !isOrder) {
                        orderProduct.setStatus("PARTIAL_DELIVERED");
                    } else {
                        orderProduct.setStatus("NEW");
                    }

                    orderProduct.setTotal(total.floatValue());
                    orderProduct.setProducts(jsonArray.toString());
                    // The order is always linked to the client's uuid, and to the server clientID
                    // only when the client has one.
                    orderProduct.setClientUuid(cl.getUuid());
                    if (cl.getClientID() != null) {
                        orderProduct.setClientID(cl.getClientID());
                    }
                    orderProduct.setUuid(UUID.randomUUID().toString());
                    // The reference is "ORD-" followed by Date.toString() of the current time.
                    orderProduct.setRef("ORD-" + new Date().toString());

                    // isOrder stays true only when no line was switched to a sale.
                    if (isOrder) {
                        //Commande
                        ToastShow.toastBottom(SaleWithPrinterActivity.this, getResources().getString(R.string.order_ok));

                        AlertDialog.Builder dialog = new AlertDialog.Builder(SaleWithPrinterActivity.this);

                        final LayoutInflater mInflater = LayoutInflater.from(SaleWithPrinterActivity.this);
                        View content = mInflater.inflate(R.layout.recap_sale_activity, null);
                        dialog.setView(content);
                        TextView recapClient = (TextView) content.findViewById(R.id.recap_client);
                        recapClient.setText(spinnerClient.getText());
                        TextView recapCategory = (TextView) content.findViewById(R.id.recap_category);
                        recapCategory.setText(categorySpinner.getText());
                        LinearLayout productSaleLayout = (LinearLayout) content.findViewById(R.id.product_sale_layout);

                        TextView textView;
                        for (int i = 0; i < chekedProductList.size(); i++) {
                            textView = new TextView(getApplicationContext());
                            textView.setText(chekedProductList.get(i).toString() + ", ");
                            productSaleLayout.addView(textView);
                        }

                        dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                        // On this path the order is saved unsynchronised, and the print prompt
                        // gets number "0" with no delivered lines.
                        orderProduct.setSynch(false);
                        orderProduct.save();
                        // Walks every OrderProduct row, so OrderID ends as the id of the last row
                        // the query returns.
                        List<OrderProduct> orderProducts = new Select().all().from(OrderProduct.class).execute();
                        for (int i = 0; i < orderProducts.size(); i++) {
                            OrderID = orderProducts.get(i).getId() + "";
                        }
                        impressionTicket("0", "", "");
                    }

                    // At least one sale line: credit is checked before anything is written.
                    if (!isOrder) {
                        //Vent
                        //Verification de Credit maximal and Crteate Payment
                        final Client tempClient = Client.load(Client.class, cl.getId());
                        // Delivered TTC plus the current balance is compared with the limit.
                        // Example: with balance 500 and limit 1000, delivering 600 gives 1100 and
                        // opens the payment dialog, while delivering 400 gives 900 and saves.
                        if (getTotalDelivredProduct().get("TTC_DELIVERY") + tempClient.getCreditBalance() > tempClient.getCreditLimit()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(SaleWithPrinterActivity.this, R.style.ColoredButtonDialog);
                            builder.setTitle(getResources().getString(R.string.dlg_payment_title));
                            LayoutInflater mInflater = LayoutInflater.from(SaleWithPrinterActivity.this);
                            View content = mInflater.inflate(R.layout.activity_payment_dlg, null);
                            builder.setView(content);
                            final EditText valueEdit = (EditText) content.findViewById(R.id.payment_value);
                            final EditText noteEdit = (EditText) content.findViewById(R.id.payment_note);
                            final TextView creditText = (TextView) content.findViewById(R.id.payment_credit);
                            final TextView creditLimitText = (TextView) content.findViewById(R.id.payment_credit_limit);
                            final TextView messingValue = (TextView) content.findViewById(R.id.payment_add);

                            // The balance is displayed with its sign flipped.
                            creditText.setText(String.format("%.2f", (cl.getCreditBalance() * -1.0)));
                            creditLimitText.setText(String.format("%.2f", cl.getCreditLimit()));
                            // Amount over the limit. With the numbers above, 600 + 500 - 1000
                            // shows 100.00.
                            messingValue.setText(String.format("%.2f", (getTotalDelivredProduct().get("TTC_DELIVERY") + cl.getCreditBalance() - cl.getCreditLimit())));


                            builder.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // An empty amount writes nothing. Otherwise this button writes
                                    // only the Payment and the client's lowered balance.
                                    String value = valueEdit.getText().toString();
                                    if (value.length() > 0) {
                                        Payment payment = new Payment();
                                        payment.setUuid(UUID.randomUUID().toString());
                                        payment.setClientID(cl.getClientID());
                                        // parseDouble throws NumberFormatException on text that is
                                        // not a number.
                                        payment.setValue(Double.parseDouble(value));
                                        payment.setNote(noteEdit.getText().toString());
                                        payment.save();
                                        // Example: a balance of 500 with a payment of 150 becomes
                                        // 350.
                                        cl.setCreditBalance(cl.getCreditBalance() - payment.getValue());
                                        cl.save();
                                    }
                                }
                            });

                            builder.show();

                        } else {
                            // Within the limit, the order is saved first, so its uuid is set
                            // before the delivery refers to it.
                            orderProduct.setSynch(false);
                            orderProduct.save();
                            // The delivered TTC is added to the balance. Example: 500 plus 400
                            // delivered becomes 900.
                            cl.setCreditBalance(getTotalDelivredProduct().get("TTC_DELIVERY") + cl.getCreditBalance());
                            cl.save();

                            DeliveryProduct deliveryProduct = new DeliveryProduct();
                            // Only sale lines go into the delivery, each with the quantityLeft set
                            // in the loop above.
                            deliveryProduct.setProducts(OrderEntriesDTO.deliveryEntriesToString(productToDeliver));
                            deliveryProduct.setClientID(cl.getClientID());
                            deliveryProduct.setUuid(UUID.randomUUID().toString());
                            deliveryProduct.setOrderUuid(orderProduct.getUuid());
                            deliveryProduct.setTotal(getTotalDelivredProduct().get("TTC_DELIVERY").floatValue());
                            // The same delivered total is passed to the ticket as text.
                            double TTLL = getTotalDelivredProduct().get("TTC_DELIVERY").floatValue();
                            // The value returned by save, turned into text, becomes the delivery
                            // number.
                            numLivraison = deliveryProduct.save().toString();
                            ToastShow.toastBottom(SaleWithPrinterActivity.this, getString(R.string.sale_saved) + " " + numLivraison);
                            impressionTicket(numLivraison, OrderEntriesDTO.deliveryEntriesToString(productToDeliver), TTLL + "");
                        }
                    }


                }

            }
        });

        // A tap on a row opens the edit dialog for the line at that position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                productItemAction(i);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true); // enable home button
        actionBar.setDisplayHomeAsUpEnabled(true); // enable Up button
        actionBar.setDisplayShowHomeEnabled(true); // show home/up icon

    }

    //Impression
    private void impressionTicket(final String num, String produit, final String total) {


        // Parses the delivered-line JSON into items of "id     quantity     lots" joined by "-_-",
        // then asks whether to print. Both answers close the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(SaleWithPrinterActivity.this);
        String data = "";
        double somme = 0;
        // On the order path produit is empty, so data stays empty and the ticket carries no
        // delivered lines.
        if (!produit.isEmpty()) {
            try {

                JSONArray jsonArray = new JSONArray(produit);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // optString gives an empty string for a missing key, which parseInt rejects
                    // with NumberFormatException; the catch below handles only JSONException.
                    int id = Integer.parseInt(jsonObject.optString("productID").toString());

                    double qte = Double.parseDouble(jsonObject.optString("quantity").toString());
                    // The lots value is kept as whatever text the delivery JSON holds for it.
                    String lot = jsonObject.optString("lots").toString();
                    double price = Double.parseDouble(jsonObject.optString("price").toString());
                    // The sum excludes TVA. Lines of 100 × 3 and 50 × 2 give 400.0. The ticket
                    // total is the delivered TTC passed in as total.
                    somme += (price * qte);

                    // Fields are separated by exactly five spaces, the separator that doprintwork
                    // splits on.
                    data += id + "     " + qte + "     " + lot + "-_-";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Copies held in final locals so the anonymous listeners can read them.
        final String finalData = data;
        final double finalSomme = somme;
        // Not cancelable, so only the two buttons close this prompt.
        builder.setMessage("Voulez vous imprimer ?")
                .setCancelable(false)
                .setPositiveButton("Imprimer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Printing must run before finish(), because doprintwork still reads
                        // deliveryEntries and clientSelect. Both buttons close the screen, and only
                        // they close the dialog, so the sale cannot be saved twice.
                        doprintwork(num, finalData, total); // Ticket delevery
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
     * Builds two ticket strings and starts PrintBillService with them. produit lists every line of
     * deliveryEntries as "name     quantity     price     tva". produitL lists the delivered items
     * from data as "name     quantity     lots". Items in both are joined by "_-_".
     */
    void doprintwork(final String num, final String data, String total) {


        String produit = "";
        String produitL = "";
        Calendar calendar = Calendar.getInstance();


        for (int i = 0; i < deliveryEntries.size(); i++) {

            // Each line's product must exist in the Product table, because get(0) on an empty
            // result throws IndexOutOfBoundsException.
            List<Product> products = new Select().all().from(Product.class).
                    where("productId = ?", deliveryEntries.get(i).getProductID()).execute();
            produit += products.get(0).getName() + "     " + deliveryEntries.get(i).getQuantityDelivered()
                    + "     " + deliveryEntries.get(i).getPrice() + "     " + deliveryEntries.get(i).getTva() + "_-_";

        }

        if (!data.isEmpty()) {

            // String.split drops trailing empty strings, so the "-_-" that ends data produces no
            // empty last item. Example: "12     3.0     x-_-" gives one item.
            String values[] = data.split("-_-");

            for (int i = 0; i < values.length; i++) {

                // Field 0 is the product id, field 1 the quantity and field 2 the lots. A lots
                // text that itself contains five spaces would shift these fields.
                List<Product> productsr = new Select().all().from(Product.class).
                        where("productId = ?", Long.parseLong(values[i].split("     ")[0])).execute();
                produitL += productsr.get(0).getName() + "     " + values[i].split("     ")[1] + "     "
                        + values[i].split("     ")[2] + "_-_";

            }
        }

        Intent intentService = new Intent(this, PrintBillService.class);
        intentService.putExtra("produit", produit);
        intentService.putExtra("numLivraison", num);
        intentService.putExtra("produitL", produitL);
        intentService.putExtra("TotalLi", total);
        // clientSelect is non-null here, because validation refuses to save without a client.
        intentService.putExtra("client", clientSelect.getRef().toString());
        intentService.putExtra("creance", clientSelect.getCreditBalance().toString());
        // Two-digit year and minutes, for example 24-01-05 14:30, taken at print time.
        intentService.putExtra("date", new SimpleDateFormat("yy-MM-dd HH:mm").format(calendar.getTime()));

        startService(intentService);

    }


    //Show the modify dialog
    private void productItemAction(final int position) {

        // The dialog edits the very object held in deliveryEntries at this position.
        final OrderEntriesDTO productSelected = deliveryEntries.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ColoredButtonDialog);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View content = mInflater.inflate(R.layout.crm_sale_selected, null);
        builder.setView(content);

        //Get product from db
        Product product = new Select().from(Product.class).where("productId = ?", productSelected.getProductID()).executeSingle();
        builder.setTitle(product.getName());

        final EditText nbQt = (EditText) content.findViewById(R.id.nbQt);
        final EditText priceEditText = (EditText) content.findViewById(R.id.price);

        // The fields are prefilled from the line, so quantities show as float text such as "2.0".
        nbQt.setText(String.valueOf(productSelected.getQuantityDelivered()));
        priceEditText.setText(String.valueOf(productSelected.getPrice()));

        // select nb Added
        Button incBtn = (Button) content.findViewById(R.id.btnPlus);
        incBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field counts as 0, and text that is not a number makes parseFloat
                // throw.
                float value = nbQt.getText().length() == 0 ? 0 : Float.parseFloat(String.valueOf(nbQt.getText()));
                value += 1;
                nbQt.setText(String.valueOf(value));
            }
        });

        Button decBtn = (Button) content.findViewById(R.id.btnMinus);
        decBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float value = nbQt.getText().length() == 0 ? 0 : Float.parseFloat(String.valueOf(nbQt.getText()));
                // Only the starting value is checked against 0, so 0.5 steps down to -0.5.
                if (value > 0) {
                    value -= 1;
                    nbQt.setText(String.valueOf(value));
                }

            }
        });

        Button incBtnPrice = (Button) content.findViewById(R.id.btnPriceI);
        incBtnPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rules as the quantity buttons, in steps of 1 on the price.
                double price = priceEditText.getText().length() == 0 ? 0 : Double.parseDouble(String.valueOf(priceEditText.getText()));
                price += 1;
                priceEditText.setText(String.valueOf(price));
            }
        });

        Button decBtnPrice = (Button) content.findViewById(R.id.btnPriceD);
        decBtnPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double price = priceEditText.getText().length() == 0 ? 0 : Double.parseDouble(String.valueOf(priceEditText.getText()));
                if (price > 0) {
                    price -= 1;
                    priceEditText.setText(String.valueOf(price));
                }

            }
        });


        // add a button
        builder.setCancelable(false);
        builder.setPositiveButton("Valider", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Empty fields count as 0, so the check below leaves the line unchanged.
                float value = 0;
                if (nbQt.getText().length() == 0) {
                    value = 0;
                } else {
                    value = Float.parseFloat(String.valueOf(nbQt.getText()));
                }

                Float price = 0.00f;
                if (priceEditText.getText().length() == 0) {
                    price = 0.00f;
                } else {
                    price = Float.parseFloat(String.valueOf(priceEditText.getText()));
                }

                // The line is updated only when both quantity and price are positive. Otherwise it
                // keeps its old values, but the list and the totals are still redrawn.
                if (value > 0 && price > 0 && clientSelect != null) {

                    productSelected.setProductID(productSelected.getProductID());
                    productSelected.setTva(productSelected.getTva());
                    productSelected.setPrice(Float.parseFloat(String.valueOf(priceEditText.getText())));
                    productSelected.setQuantityDelivered(value);
                    // quantityLeft is reset here and recomputed from the lots at validation.
                    productSelected.setQuantityLeft(0);
                    productSelected.setPrice(price);
                    // Writes the same object back at its own index, so isSelected keys stay valid.
                    deliveryEntries.set(position, productSelected);
                }

                listView.invalidateViews();

                // Rebinds the total views and writes the three formatted totals. The local
                // orderTotal here points at the same view as the field.
                HashMap<String, Double> totals = getTotalDelivredProduct();
                deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);
                TextView orderTotal = (TextView) findViewById(R.id.total);

                orderTotalHtt = (TextView) findViewById(R.id.totalHtt);

                deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get("TTC_DELIVERY")));
                orderTotal.setText(FormatageSI.getFormatPrix(totals.get("TTC")));
                orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get("HT")));

            }
        });
        builder.setNegativeButton("Annuler", null);

        // create and show the alert dialog
        builder.show();

    }

    //Used to select the product
    private void showProductsDialog() {

        // AlertDialog writes each tick into the checked array passed to setMultiChoiceItems, so
        // the OK handler reads the user's choices straight from that array.
        final String[] names = new String[productList.size()];
        final boolean[] checked = new boolean[productList.size()];


        for (int i = 0; i < productList.size(); i++) {
            names[i] = productList.get(i).getName();
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(SaleWithPrinterActivity.this, R.style.ColoredButtonDialog);

        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
            }
        });
        builder.setTitle("Selectionnez des produits");
        builder.setCancelable(true);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared on each OK, so the order recap lists only the latest ticks.
                chekedProductList.clear();
                for (int i = 0; i < checked.length; i++) {

                    if (checked[i] == true) {

                        Product product = productList.get(i);
                        chekedProductList.add(product);
                        Double productPrice = 0.0;
                        JSONArray priceJson;

                        try {
                            // A catalogue that does not parse as a JSON array skips this product
                            // entirely.
                            priceJson = new JSONArray(product.getPriceCatalogue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }

                        // The client is reloaded for each ticked product to read its current
                        // category.
                        Client clientSelected = Client.load(Client.class, clientSelect.getId());
                        // The client's category price from the catalogue wins. The plain product
                        // price applies when the client has no category or the catalogue does not
                        // hold it.
                        if (clientSelected.getClientCategory() != null && priceJson.length() > 0) {
                            try {
                                PriceCatalogDTO categoryPrice = PriceCatalogDTO.getPricesMap(new JSONArray(product.getPriceCatalogue())).get(clientSelected.getClientCategory());
                                productPrice = categoryPrice != null ? categoryPrice.getPrice() : (double) product.getPrice();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            productPrice = (double) product.getPrice();
                        }

                        // A new line starts at quantity 0 with no lot. Its quantity is raised
                        // later through the edit dialog or by scans.
                        float value = 0;
                        Long lotID = null;

                        OrderEntriesDTO productSelected = new OrderEntriesDTO();
                        productSelected.setLot(lotID);
                        productSelected.setProductID(product.getProductId());
                        productSelected.setTva(product.getTva());
                        productSelected.setPrice(productPrice.floatValue());
                        productSelected.setQuantityDelivered(value);
                        productSelected.setQuantityLeft(0);

                        // A product already in the list is skipped, so ticking it again keeps its
                        // quantity and price.
                        if (!isSelected.containsKey(productSelected.getProductID())) {
                            deliveryEntries.add(productSelected);
                            isSelected.put(product.getProductId(), deliveryEntries.size() - 1);
                        }
                    }
                }
                // Redraws the rows and writes the three totals into their views.
                listView.invalidateViews();

                HashMap<String, Double> totals = getTotalDelivredProduct();
                deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);

                deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get("TTC_DELIVERY")));

                orderTotal.setText(FormatageSI.getFormatPrix(totals.get("TTC")));
                orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get("HT")));


            }
        });
        builder.show();

    }

    //Calculate the quantity left
    private HashMap<String, Object> getQuantityDelivred(float qunt, List<Warehouse> listLots) {

        // Takes lots in list order until their quantities cover qunt. It returns "left" as a
        // Float, 0 when covered, and "listLot" with the lots taken. Example: 10 with lots of 4 and
        // 8 gives 6 and then -2, so it stops with left 0 and both lots. An empty lot list returns
        // qunt unchanged. A null list throws.
        float quntLeft = qunt;
        ArrayList<Warehouse> selectedLots = new ArrayList<Warehouse>();
        HashMap<String, Object> obj = new HashMap<>();

        for (Warehouse l : listLots) {

            quntLeft -= l.getQuantity();

            selectedLots.add(l);

            // Lots after the one that covers the rest are not added to listLot.
            if (quntLeft <= 0) {

                obj.put("left", 0.0f);
                obj.put("listLot", selectedLots);
                return obj;
            }
        }
        obj.put("left", quntLeft);
        obj.put("listLot", selectedLots);
        return obj;
    }

    //calculate the totals
    private HashMap<String, Double> getTotalDelivredProduct() {

        // Example: price 100, TVA 19, quantity 3, as a sale whose lots cover 2. This gives TTC
        // 357, HT 300 and TTC_DELIVERY 119 × 2 = 238. An empty list gives 0.0 for all three
        // totals.
        Double total = 0.0;
        Double dTotal = 0.0;
        Double totalHtt = 0.0;

        HashMap<String, Double> temp = new HashMap<>();

        for (OrderEntriesDTO p : deliveryEntries) {

            Double htT = p.getPrice().floatValue() + p.getTva() * p.getPrice().floatValue() / 100.0;
            Double tou = htT * p.getQuantityDelivered();
            double touH = p.getPrice() * p.getQuantityDelivered();
            total += tou;
            totalHtt += touH;
            if (p.isSale()) {

                // The delivered quantity is the ordered quantity minus what the lots leave
                // uncovered; a line that is not a sale adds nothing to the delivered total.
                float tt = p.getQuantityDelivered() - (Float) getQuantityDelivred(p.getQuantityDelivered(), p.getListLots()).get("left");
                Double dTou = htT * tt;
                dTotal += dTou;
            }

        }

        temp.put("TTC", total);
        temp.put("TTC_DELIVERY", dTotal);
        temp.put("HT", totalHtt);
        return temp;
    }


    //////////////// Insert menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_print, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed, so the quit confirmation still appears; the
        // print item only shows a toast.
        boolean retVal = true;
        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                break;
            case R.id.print:

                Toast.makeText(getApplicationContext(), "Imprimente non disponnible", Toast.LENGTH_SHORT).show();

                break;
            default:

                retVal = super.onOptionsItemSelected(item);
                break;

        }
        return retVal;
    }

    //Init the views
    private void initUi() {

        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_sale);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Vente / commande");

        addButton = (Button) findViewById(R.id.selectItem);
        infoClButton = (Button) findViewById(R.id.info_cl);
        barCodeBtn = (Button) findViewById(R.id.barcode);
        categorySpinner = (AutoCompleteTextView) findViewById(R.id.category);
        spinnerClient = (AutoCompleteTextView) findViewById(R.id.client_list);
        // Loads every product for the selection dialog. This list also seeds the category list
        // further down.
        productList = new Select().distinct().from(Product.class).execute();
        createBtn = (Button) findViewById(R.id.btnValidate);

        listView = (ListView) findViewById(R.id.listView);

        final ProductAdapter productAdapter = new ProductAdapter(deliveryEntries);
        listView.setAdapter(productAdapter);

        // When the starting intent carries extras, only the passed client is offered. The CLIENT
        // extra must hold a Client for the cast to work.
        if (getIntent().getExtras() != null) {

            extra = getIntent().getExtras();

            clientList.add((Client) extra.getSerializable(CLIENT));
            spinnerClient.setClickable(false);
        } else {
            clientList = new Select().from(Client.class).execute();
        }

        // The adapter shows each Client through its toString.
        ArrayAdapter<Client> arrayAdapterClient = new ArrayAdapter<Client>(this, android.R.layout.simple_dropdown_item_1line, clientList);
        spinnerClient.setAdapter(arrayAdapterClient);


        //force the show of the suggestion when clicked
        spinnerClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                spinnerClient.showDropDown();
            }
        });


        //filter by category
        categorySpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The empty category reloads every product. Categories are collected once from
                // the initial product list; position counts in the filtered suggestions.
                category = (String) categorySpinner.getAdapter().getItem(position);

                if (category != null) {

                    if (category.equals("")) {
                        productList.clear();
                        productList = new Select().from(Product.class).execute();
                    } else {
                        productList.clear();
                        productList = new Select().from(Product.class).where("category = ?", category).execute();
                    }
                }
            }
        });

        // The first press reopens the scanner, stops any decode in progress, waits 100 ms on the
        // UI thread, then starts decoding. The next press stops decoding.
        barCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (click == 1) {

                    mScanManager.stopDecode();
                    click = 0;
                } else {

                    initScan();
                    mScanManager.stopDecode();
                    isScaning = true;
                    try {
                        Thread.sleep(100);

                    } catch (Exception e) {
                    }

                    mScanManager.startDecode();
                    click = 1;
                }
            }
        });


        // Lines and isSelected are cleared because prices depend on the client's category; the
        // totals go back to 0.00.
        spinnerClient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                clientSelect = (Client) spinnerClient.getAdapter().getItem(i);
                deliveryEntries.clear();
                isSelected.clear();
                listView.invalidateViews();
                HashMap<String, Double> totals = getTotalDelivredProduct();
                deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);
                deliveryTotal.setText(String.format("%.2f", totals.get("TTC_DELIVERY")));
                TextView orderTotal = (TextView) findViewById(R.id.total);
                orderTotal.setText(String.format("%.2f", totals.get("TTC")));
                orderTotalHtt = (TextView) findViewById(R.id.totalHtt);
                orderTotalHtt.setText(String.format("%.2f", totals.get("HT")));



            }
        });


        // Opens the client details with a fresh copy loaded from the database.
        infoClButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clientSelect != null) {
                    Intent intent = new Intent(SaleWithPrinterActivity.this, ClientDetailsActivity.class);
                    Bundle extra = new Bundle();
                    extra.putSerializable(CLIENT, Client.load(Client.class, clientSelect.getId()));
                    intent.putExtras(extra);
                    startActivity(intent);
                } else {
                    ToastShow.toastBottom(SaleWithPrinterActivity.this, "Veuillez d'abord sélectionner un client");
                }
            }
        });

        // The empty first entry lets the category filter reload every product.
        categoryList.add("");

        for (Product p : productList) {
            if (!categoryList.contains(p.getCategory())) {
                categoryList.add(p.getCategory());
            }
        }

        ArrayAdapter<String> categoryAddapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, categoryList);
        categorySpinner.setAdapter(categoryAddapter);


        categorySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                categorySpinner.showDropDown();
            }
        });
        //Set totals
        orderTotal = (TextView) findViewById(R.id.total);
        deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);
        orderTotalHtt = (TextView) findViewById(R.id.totalHtt);


        //Vibrator used on scan
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    }


//////Init the scanner /////////////////////


    private void initScan() {
        // Called from onResume and from each first press of the barcode button. Each call creates
        // a new ScanManager and SoundPool.
        mScanManager = new ScanManager();
        mScanManager.openScanner();

        mScanManager.switchOutputMode(0);
        // The pool holds at most one stream; soundid refers to the sound loaded into this pool.
        soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        soundid = soundpool.load("/etc/Scan_new.ogg", 1);
    }


    /**
     * Set true when a decode starts and false when a scan arrives or the screen pauses.
     */
    private boolean isScaning = false;

    /**
     * The receiver is registered without a handler, so it runs on the main thread and may touch
     * views and the list directly.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            isScaning = false;
            soundpool.play(soundid, 1, 1, 0, 0, 1);
            mVibrator.vibrate(100);

            // The extra names are the ones the scanner broadcast uses. The bytes up to length
            // become the code, decoded with the platform's default charset.
            byte[] barcode = intent.getByteArrayExtra("barocode");
            int barocodelen = intent.getIntExtra("length", 0);
            byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
            Log.i("debug", "----codetype--" + barcodeType);
            barcodeStr = new String(barcode, 0, barocodelen);

            // A scan is applied only when a client is chosen, since the price depends on the
            // client's category.
            if (clientSelect != null) {

                Product product = new Select().from(Product.class).
                        where("barcode = ?", barcodeStr).executeSingle();

                // An unknown barcode returns here, before the stopDecode call at the end.
                if (product == null) {
                    Toast.makeText(SaleWithPrinterActivity.this, "Le produit scanné n'a pas été trouvé", Toast.LENGTH_LONG).show();
                    return;
                } else {

                    Double productPrice = 0.0;
                    JSONArray priceJson;

                    try {
                        priceJson = new JSONArray(product.getPriceCatalogue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Same price rule as the selection dialog: the category price from the
                    // catalogue, or else the product price.
                    Client clientSelected = Client.load(Client.class, clientSelect.getId());
                    if (clientSelected.getClientCategory() != null && priceJson.length() > 0) {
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

                    // A second scan of the same product adds 1 to its quantity, so two scans give
                    // 2.0. A first scan adds a new line with quantity 1.
                    if (isSelected.containsKey(product.getProductId())) {

                        //Set Data
                        for (int k = 0; k < deliveryEntries.size(); k++) {

                            // Ids are compared as text, so two equal boxed ids match even when
                            // they are different objects.
                            if ((deliveryEntries.get(k).getProductID() + "").equals(product.getProductId() + "")) {

                                // The replacement entry copies the quantity, plus one, isSale and
                                // the chosen lots from the old one. Its price is recomputed.
                                OrderEntriesDTO productSelected = new OrderEntriesDTO();
                                productSelected.setLot(lotID);
                                productSelected.setProductID(product.getProductId());
                                productSelected.setTva(product.getTva());
                                productSelected.setPrice(productPrice.floatValue());
                                productSelected.setQuantityDelivered(deliveryEntries.get(k).getQuantityDelivered() + 1);
                                productSelected.setQuantityLeft(0);
                                productSelected.setIsSale(deliveryEntries.get(k).isSale());
                                productSelected.setListLots(deliveryEntries.get(k).getListLots());

                                // Replaces the line at the same index, so the isSelected entry for
                                // this product stays valid.
                                deliveryEntries.set(k, productSelected);
                                break;
                            }

                        }


                    } else {
                        //Set Data
                        OrderEntriesDTO productSelected = new OrderEntriesDTO();
                        productSelected.setLot(lotID);
                        productSelected.setProductID(product.getProductId());
                        productSelected.setTva(product.getTva());
                        productSelected.setPrice(productPrice.floatValue());
                        productSelected.setQuantityDelivered(1);
                        productSelected.setQuantityLeft(0);
                        deliveryEntries.add(productSelected);
                        isSelected.put(product.getProductId(), deliveryEntries.size() - 1);
                    }

                    listView.invalidateViews();
                    HashMap<String, Double> totals = getTotalDelivredProduct();
                    deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);

                    deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get("TTC_DELIVERY")));

                    orderTotal.setText(FormatageSI.getFormatPrix(totals.get("TTC")));
                    orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get("HT")));

                }
            } else {
                ToastShow.toastBottom(SaleWithPrinterActivity.this, "Veuillez d'abord sélectionner un client");

            }
            // Decoding stops after each handled scan, so one button press reads one code.
            mScanManager.stopDecode();

        }
    };


    ////END Scanner///////


    @Override
    protected void onPause() {
        // unregisterReceiver pairs with the registration in onResume; calling it on a receiver
        // that is not registered throws IllegalArgumentException.
        super.onPause();
        if (mScanManager != null) {
            mScanManager.stopDecode();
            isScaning = false;

        }
        unregisterReceiver(mScanReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner and sound are set up again on every resume, before the receiver starts
        // listening.
        initScan();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
        registerReceiver(mScanReceiver, filter);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go straight to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Oui runs the default back action, which finishes the activity; Non only closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(SaleWithPrinterActivity.this);
        builder.setTitle("Quitter");
        builder.setMessage("Êtes vous sur de vouloir quitter ?");

        builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SaleWithPrinterActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton("Non", null);
        builder.show();
    }


    /**
     * Row adapter over deliveryEntries. The list is passed to the superclass, so getItem reads the
     * live shared list.
     */
    class ProductAdapter extends ArrayAdapter<OrderEntriesDTO> {

        List<OrderEntriesDTO> items;

        ProductAdapter(List<OrderEntriesDTO> list) {
            super(SaleWithPrinterActivity.this, R.layout.crm_product_sale_adp, list);
            items = new ArrayList<OrderEntriesDTO>(list);
            // With notify-on-change off, the code changes deliveryEntries directly and redraws the
            // rows with invalidateViews.
            setNotifyOnChange(false);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();


                row = inflater.inflate(R.layout.crm_product_sale_adp, parent, false);
            }
            // Reads the current line at this position from deliveryEntries.
            final OrderEntriesDTO item = getItem(position);

            final TextView label = (TextView) row.findViewById(R.id.crm_product_name);
            final TextView labelCount = (TextView) row.findViewById(R.id.crm_product_count);
            final TextView labelPrice = (TextView) row.findViewById(R.id.crm_product_price);
            final TextView labelTotal = (TextView) row.findViewById(R.id.crm_product_total);
            final TextView lotLabel = (TextView) row.findViewById(R.id.lotLabel);
            final SpinnerMulti lotID = (SpinnerMulti) row.findViewById(R.id.crm_product_lot);
            final SwitchCompat isSaleSwitch = (SwitchCompat) row.findViewById(R.id.isSale);
            // A row view reused from another entry takes this entry's sale flag and lots.
            if (row.getTag() != item) {
                // The switch listener is removed before setChecked, so binding a row does not fire
                // the old row's listener.
                isSaleSwitch.setOnCheckedChangeListener(null);
                isSaleSwitch.setChecked(item.isSale());
                // Offers the lots stored in Warehouse for this line's product.
                lotID.setItems(new Select().from(Warehouse.class).where("productID = ?", item.getProductID()).execute());
                row.setTag(item);
            }
            // The lot picker shows only while the switch marks the line as a sale.
            if (isSaleSwitch.isChecked()) {
                lotID.setVisibility(View.VISIBLE);
                lotLabel.setVisibility(View.VISIBLE);
            } else {
                lotID.setVisibility(View.GONE);
                lotLabel.setVisibility(View.GONE);
            }

            // Each bind runs a product query to show the name; an unknown productId makes getName
            // throw.
            Product product = new Select().from(Product.class).where("productId = ?", item.getProductID()).executeSingle();
            label.setText(product.getName());
            labelPrice.setText(FormatageSI.getFormatPrix(item.getPrice().floatValue()));
            // Row TTC. Example: price 50, TVA 19 and quantity 2 give 59.5 × 2 = 119.0.
            Double ht = item.getPrice().floatValue() + item.getPrice().floatValue() * item.getTva() / 100.0;
            Double ttc = ht * item.getQuantityDelivered();
            labelTotal.setText(FormatageSI.getFormatPrix(ttc));
            labelCount.setText(String.valueOf(item.getQuantityDelivered()));

            Button removeBtn = (Button) row.findViewById(R.id.removeItem);
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Removes the first line with this product id, and its isSelected key, then
                    // refreshes the list and all three totals.
                    for (int i = 0; i < deliveryEntries.size(); i++) {
                        if (deliveryEntries.get(i).getProductID() == item.getProductID()) {
                            deliveryEntries.remove(i);
                            isSelected.remove(item.getProductID());
                            listView.invalidateViews();
                            HashMap<String, Double> totals = getTotalDelivredProduct();
                            deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get("TTC_DELIVERY")));
                            orderTotal.setText(FormatageSI.getFormatPrix(totals.get("TTC")));
                            orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get("HT")));
                            break;
                        }
                    }
                }
            });

            // Switching on loads the product's lots and marks the line as a sale with the lots
            // chosen so far. When no lot exists, the switch is turned back off, which calls this
            // listener again with false and clears the sale flag.
            isSaleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        lotID.setVisibility(View.VISIBLE);
                        lotLabel.setVisibility(View.VISIBLE);
                        List<Warehouse> lots = new Select().from(Warehouse.class).where("productID = " + item.getProductID()).execute();
                        lotID.setItems(lots);
                        List<Warehouse> l = lotID.getSelectedStrings();
                        System.out.println("");
                        if (!lots.isEmpty()) {
                            // position is the index captured when the row was bound, so it refers
                            // to the line as it stood at that bind.
                            deliveryEntries.get(position).setIsSale(true);
                            deliveryEntries.get(position).setListLots(l);

                        } else {
                            isSaleSwitch.setChecked(false);
                            ToastShow.toastBottom(SaleWithPrinterActivity.this, getResources().getString(R.string.sotck_empty));
                        }

                    } else {
                        lotID.setVisibility(View.GONE);
                        lotLabel.setVisibility(View.GONE);
                        deliveryEntries.get(position).setIsSale(false);
                        if (deliveryEntries.get(position).getListLots() != null) {
                            deliveryEntries.get(position).getListLots().clear();
                        }

                    }

                    // Only the delivered total is refreshed here, and it is formatted with
                    // String.format rather than FormatageSI.
                    HashMap<String, Double> totals = getTotalDelivredProduct();
                    deliveryTotal.setText(String.format("%.2f", totals.get("TTC_DELIVERY")));
                }
            });


            // When the lot choice is done, the selected lots replace the line's lots and all three
            // totals are recomputed, since the lots decide the delivered quantity.
            lotID.setListener(new SimpleListener() {
                @Override
                public void onDone() {
                    deliveryEntries.get(position).setListLots(lotID.getSelectedStrings());
                    HashMap<String, Double> totals = getTotalDelivredProduct();
                    deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get("TTC_DELIVERY")));
                    orderTotal.setText(FormatageSI.getFormatPrix(totals.get("TTC")));
                    orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get("HT")));
                }
            });

            return row;
        }


    }

}
