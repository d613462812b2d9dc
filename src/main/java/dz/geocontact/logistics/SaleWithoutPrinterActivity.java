/*
 * Records a sale or order for one client: the user picks a client, adds product lines from a
 * multi-choice dialog or a barcode scan, edits each line's quantity and price, and can switch a
 * line to a sale drawn from warehouse lots. The lines live in deliveryEntries, which the
 * ProductAdapter shows directly; isSelected keys them by product id so a product is not added
 * twice, and after most changes getTotalDelivredProduct recomputes three totals for the total
 * views. A client must be chosen before lines can be added, and choosing one clears all lines,
 * because prices come from the client's category. Validation turns the lines into an OrderProduct
 * whose status follows the sale lines; for sales, the client's credit limit decides between asking
 * for a payment and saving a DeliveryProduct with an updated balance.
 */
package dz.geocontact.logistics;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.google.zxing.Result;

import dz.geocontact.R;
import dz.geocontact.logistics.activities.ClientDetailsActivity;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.DeliveryProduct;
import dz.geocontact.logistics.database.OrderProduct;
import dz.geocontact.logistics.database.Payment;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.database.Warehouse;
import dz.geocontact.logistics.utils.OrderEntriesDTO;
import dz.geocontact.logistics.utils.PriceCatalogDTO;
import dz.geocontact.logistics.utils.SpinnerMulti;
import dz.geocontact.logistics.utils.ToastShow;
import dz.geocontact.newui.util.FormatageSI;
import dz.geocontact.util.SimpleListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is kept in fields shared by the dialog, scanner, adapter and validation handlers,
 * so each handler reads the lines and client as the others last left them.
 */
public class SaleWithoutPrinterActivity extends AppCompatActivity {

    /**
     * Products offered by the product dialog; its indexes line up with the names and checked
     * arrays built there. The category picker replaces this list, narrowing what the next dialog
     * shows.
     */
    private List<Product> productList = new ArrayList<>();
    /**
     * Holds either the single client passed in the intent under CLIENT or every stored client, and
     * backs the client dropdown.
     */
    private List<Client> clientList = new ArrayList<>();
    private ListView listView;
    /**
     * Product id to the index of its line when it was added; the dialog and scanner use it as a
     * membership test to avoid duplicate lines, and line removal drops the key.
     */
    private HashMap<Long, Integer> isSelected = new HashMap<Long, Integer>();
    /**
     * The current lines; the adapter is built on this same list, so changes made here show up once
     * the list view is invalidated.
     */
    List<OrderEntriesDTO> deliveryEntries = new ArrayList<>();
    /**
     * Views for the tax-included total of all lines, the tax-included total of the delivered part
     * of sale lines, and the tax-excluded total of all lines.
     */
    private TextView orderTotal, deliveryTotal, orderTotalHtt;
    private Button createBtn;
    private Button infoClButton;
    /**
     * Selected client, null until one is picked in the dropdown; adding products, scanning and
     * validating all refuse to run while it is null.
     */
    private Client cl = null;
    /**
     * Last category picked; the empty string stands for all products.
     */
    private String category = "";
    private AutoCompleteTextView categorySpinner;
    private List<String> categoryList = new ArrayList<>();
    private AutoCompleteTextView spinnerClient;
    /**
     * Intent extra key under which a Client is passed in and handed on to the client details
     * screen.
     */
    public static final String CLIENT = "CLIENT";
    /**
     * Order statuses chosen on validation: DELIVERED when every line is a sale fully covered by
     * lots, PARTIAL_DELIVERED when some line is a sale, NEW when none is.
     */
    public static final String DELIVERED = "DELIVERED";
    public static final String NEW = "NEW";
    public static final String PARTIAL_DELIVERED = "PARTIAL_DELIVERED";
    /**
     * Keys of each product object in the JSON array stored on the order.
     */
    public static final String ID = "id";
    public static final String PRODUCT_ID = "productID";
    public static final String PRICE = "price";
    public static final String QUANTITY = "quantity";
    public static final String QUANTITY_LEFT = "quantityLeft";
    public static final String HT_DELIVERY = "HT_DELIVERY";
    /**
     * Keys of the map returned by getTotalDelivredProduct.
     */
    public static final String TTC_DELIVERY = "TTC_DELIVERY";
    public static final String HT = "HT";
    public static final String TTC = "TTC";
    /**
     * Products ticked in the latest product dialog; the recap shown for a plain order lists these,
     * not scanned products.
     */
    private List<Product> chekedProductList = new ArrayList<>();

    private Button addButton;
    Bundle extra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initUi has to run before the listeners below, since it assigns addButton, createBtn and
        // listView.
        super.onCreate(savedInstanceState);

        initUi();

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prices depend on the client's category, so the product dialog needs a client
                // first.
                if (cl == null) {
                    ToastShow.toastBottom(SaleWithoutPrinterActivity.this, getResources().getString(R.string.field_client_empty));
                } else {
                    showProductsDialog();
                }
            }
        });

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation needs a client and at least one line; otherwise it only flags the
                // client field or shows a toast.
                if (cl == null) {
                    spinnerClient.setError(getApplicationContext().getString(R.string.field_req));
                }else if (deliveryEntries.isEmpty()) {
                    ToastShow.toastBottom(SaleWithoutPrinterActivity.this, "Il faut ajouter des produits");
                }else {

                    // ajouter une nouvelle commande
                    final Client temp = Client.load(Client.class, cl.getId());
                    // Re-reads the client row by clientID, or keeps the row itself while its clientID
                    // is still null. This local shadows the field, so everything below, including the
                    // payment listener, works on this row.
                    final Client cl = temp.getClientID() == null ? temp : new Select().from(Client.class).where("clientID = " + temp.getClientID()).executeSingle();
                    final OrderProduct orderProduct = new OrderProduct();
                    orderProduct.setDate(new Date());
                    JSONArray jsonArray = new JSONArray();
                    // isOrder stays true until any sale line is met; isFullSal stays true only
                    // while every line is a sale whose lots cover its whole quantity.
                    Double total = Double.valueOf(0);
                    boolean isOrder = true;
                    List<OrderEntriesDTO> productToDeliver = new ArrayList<OrderEntriesDTO>();
                    boolean isFullSal = true;
                    for (OrderEntriesDTO p : deliveryEntries) {
                        // For a non-sale line the whole quantity is recorded as left.
                        float tt = p.getQuantityDelivered();
                        if (p.isSale()) {
                            // For a sale line, left is the part its chosen lots cannot cover:
                            // quantity 10 with lots of 4 and 3 leaves 3, so isFullSal turns false.
                            tt = (float) getQuantityDelivred(p.getQuantityDelivered(), p.getListLots()).get("left");
                            if (tt > 0) isFullSal = false;
                            p.setQuantityLeft(tt);
                            // The copy kept for the delivery note carries only the covered
                            // quantity: 10 - 3 = 7 in that example; its quantity left is the 3
                            // just stored on p.
                            OrderEntriesDTO tempP = new OrderEntriesDTO();
                            tempP.setDelivered(p.isDelivered());
                            tempP.setQuantity(p.getQuantity());
                            tempP.setId(p.getId());
                            tempP.setQuantityDelivered(p.getQuantityDelivered() - tt);
                            tempP.setIsDelivered(p.isDelivered());
                            tempP.setIsSale(p.isSale());
                            tempP.setListLots(p.getListLots());
                            tempP.setLot(p.getLot());
                            tempP.setProductID(p.getProductID());
                            tempP.setPrice(p.getPrice());
                            tempP.setQuantityLeft(p.getQuantityLeft());
                            tempP.setTva(p.getTva());
                            productToDeliver.add(tempP);
                        } else {
                            isFullSal = false;
                        }
                        // Despite the name this is the unit price with tax: price 100 and tva 19
                        // give 119, and 10 units give 1190 added to the total.
                        Double ht = p.getPrice() + p.getTva() * p.getPrice() / 100.0;
                        Double tou = ht * p.getQuantityDelivered();
                        if (p.isSale()) isOrder = false;
                        try {

                            JSONObject lotJson = new JSONObject();
                            lotJson.put(PRODUCT_ID, p.getProductID());
                            lotJson.put(PRICE, p.getPrice());
                            lotJson.put(QUANTITY, p.getQuantityDelivered());
                            lotJson.put(QUANTITY_LEFT, tt);
                            // JSONObject.put with a null value removes the key, so each product
                            // object carries no id entry.
                            lotJson.put(ID, null);

                            jsonArray.put(lotJson);
                            // The line only counts toward the total if every put above succeeded.
                            total += tou;


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Example: two sale lines both fully covered give DELIVERED; one uncovered
                    // sale line, or any non-sale line next to a sale line, gives
                    // PARTIAL_DELIVERED; no sale line at all gives NEW.
                    if (isFullSal == true && isOrder == false) orderProduct.setStatus(DELIVERED);
                    else if (isFullSal == false && isOrder == false)
                        orderProduct.setStatus(PARTIAL_DELIVERED);
                    else orderProduct.setStatus(NEW);
                    orderProduct.setTotal(total.floatValue());
                    orderProduct.setProducts(jsonArray.toString());
                    // Uses the re-read client row from above, so the order gets that row's uuid
                    // and, when set, its clientID.
                    orderProduct.setClientUuid(cl.getUuid());
                    if (cl.getClientID() != null)
                        orderProduct.setClientID(cl.getClientID());
                    orderProduct.setUuid(UUID.randomUUID().toString());
                    // The reference is built from the current date's default string form.
                    orderProduct.setRef("ORD-" + new Date().toString());
                    // statut : NEW, PARTIAL_DELIVERED , DELIVERED,

                    if (isOrder == true) {
                        ToastShow.toastBottom(SaleWithoutPrinterActivity.this, getResources().getString(R.string.order_ok));
                        final AlertDialog.Builder dialog = new AlertDialog.Builder(SaleWithoutPrinterActivity.this);
                        View content = LayoutInflater.from(SaleWithoutPrinterActivity.this).inflate(R.layout.recap_sale_activity, null);
                        dialog.setView(content);

                        TextView recapClient = (TextView) content.findViewById(R.id.recap_client);
                        recapClient.setText(spinnerClient.getText());
                        TextView recapCategory = (TextView) content.findViewById(R.id.recap_category);
                        recapCategory.setText(categorySpinner.getText());
                        LinearLayout productSaleLayout = (LinearLayout) content.findViewById(R.id.product_sale_layout);
                        // Each ticked product from the last dialog becomes one TextView in the
                        // recap layout.
                        for (int i = 0; i < chekedProductList.size(); i++) {
                            TextView textView = new TextView(getApplicationContext());
                            textView.setText(chekedProductList.get(i).toString() + ", ");
                            productSaleLayout.addView(textView);
                        }

                        dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.show();
                        // The order is saved right after the recap is shown; the OK button does
                        // nothing beyond closing the dialog.
                        orderProduct.setSynch(false);
                        orderProduct.save();
                    }


                    // Sale path: the delivered amount is checked against the client's credit limit
                    // before anything is saved.
                    if (isOrder == false ) {
                        // Re-reads the client so the check uses the stored balance and limit.
                        Client tempClient = Client.load(Client.class, cl.getId());
                        // Example: delivered 500, balance 300, limit 700 gives 800 > 700, so a
                        // payment is requested; at 400 balance or less the sale is saved.
                        if (getTotalDelivredProduct().get("TTC_DELIVERY") + tempClient.getCreditBalance() > tempClient.getCreditLimit()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(SaleWithoutPrinterActivity.this, R.style.ColoredButtonDialog);

                            builder.setTitle(SaleWithoutPrinterActivity.this.getResources().getString(R.string.dlg_payment_title));

                            View content = LayoutInflater.from(SaleWithoutPrinterActivity.this).inflate(R.layout.activity_payment_dlg, null);
                            builder.setView(content);

                            final EditText valueEdit = (EditText) content.findViewById(R.id.payment_value);
                            final EditText noteEdit = (EditText) content.findViewById(R.id.payment_note);
                            TextView creditText = (TextView) content.findViewById(R.id.payment_credit);
                            TextView creditLimitText = (TextView) content.findViewById(R.id.payment_credit_limit);
                            TextView messingValue = (TextView) content.findViewById(R.id.payment_add);

                            // The balance is displayed negated.
                            creditText.setText(String.format("%.2f", (cl.getCreditBalance() * -1.0)));
                            creditLimitText.setText(String.format("%.2f", cl.getCreditLimit()));
                            DecimalFormat df = new DecimalFormat("###.##");
                            // Amount missing to stay within the limit: 500 + 300 - 700 = 100 in
                            // the example above.
                            messingValue.setText(df.format(getTotalDelivredProduct().get("TTC_DELIVERY") + cl.getCreditBalance() - cl.getCreditLimit()));
                            builder.setPositiveButton(SaleWithoutPrinterActivity.this.getString(R.string.crm_validate), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    String value = valueEdit.getText().toString();
                                    // An empty amount records no payment; otherwise a Payment is
                                    // saved and its value is taken off the client's balance.
                                    if (value.length() > 0 ) {
                                        Payment payment = new Payment();
                                        payment.setUuid(UUID.randomUUID().toString());
                                        payment.setClientID(cl.getClientID());

                                        payment.setValue(Double.parseDouble(value));
                                        payment.setNote(noteEdit.getText().toString());
                                        payment.save();
                                        cl.setCreditBalance(cl.getCreditBalance() - payment.getValue());
                                        cl.save();
                                    }

                                }
                            });

                            // On this branch neither the order nor the delivery is saved; after a
                            // payment lowers the balance, pressing validate again repeats the
                            // limit check.
                            builder.show();


                        }
                        else {
                            // Within the limit: save the order, add the delivered amount to the
                            // client's balance, then save a delivery note linked to the order by
                            // uuid.
                            orderProduct.setSynch(false);
                            orderProduct.save();
                            cl.setCreditBalance(getTotalDelivredProduct().get("TTC_DELIVERY") + cl.getCreditBalance());
                            cl.save();
                            // ajouter la livraison pour les produit bon de lvraison
                            DeliveryProduct deliveryProduct = new DeliveryProduct();
                            // Only sale lines, with their covered quantities, go on the delivery
                            // note.
                            deliveryProduct.setProducts(OrderEntriesDTO.deliveryEntriesToString(productToDeliver));
                            deliveryProduct.setClientID(cl.getClientID());
                            deliveryProduct.setUuid(UUID.randomUUID().toString());
                            deliveryProduct.setOrderUuid(orderProduct.getUuid());
                            // The note's total is the tax-included value of covered sale
                            // quantities.
                            deliveryProduct.setTotal((float) (getTotalDelivredProduct().get(TTC_DELIVERY)).doubleValue());
                            deliveryProduct.save();

                            ToastShow.toastBottom(SaleWithoutPrinterActivity.this, getString(R.string.sale_saved));


                        }


                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row opens the edit dialog for the line at that position.
                productItemAction(position);
            }
        });


        // Enables the Up button, handled in onOptionsItemSelected by the quit confirmation.
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }


    /**
     * Opens a dialog to change one line's quantity and unit price with steppers or typing; Valider
     * writes them back and then refreshes the rows and all three totals.
     */
    private void productItemAction(final int position) {

        final OrderEntriesDTO productSelected = deliveryEntries.get(position);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.ColoredButtonDialog);
        View content = LayoutInflater.from(this).inflate(R.layout.crm_sale_selected, null);
        dialog.setView(content);

        // The line only stores a product id, so the product is looked up again for its name.
        Product product = new Select().from(Product.class).where("productId = ?", productSelected.getProductID()).executeSingle();

        dialog.setTitle(product.getName());
        final EditText nbQt = (EditText) content.findViewById(R.id.nbQt);
        final EditText priceEditText = (EditText) content.findViewById(R.id.price);
        nbQt.setText(String.valueOf(productSelected.getQuantityDelivered()));
        priceEditText.setText(String.valueOf(productSelected.getPrice()));

        Button incBtn = (Button) content.findViewById(R.id.btnPlus);
        incBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field counts as 0 before adding 1.
                float value = nbQt.getText().length() == 0 ? 0 : Float.parseFloat(String.valueOf(nbQt.getText()));
                value += 1;
                nbQt.setText(String.valueOf(value));
            }
        });

        Button decBtn = (Button) content.findViewById(R.id.btnMinus);
        decBtn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                float value = nbQt.getText().length() == 0 ? 0 : Float.parseFloat(String.valueOf(nbQt.getText()));
                // The quantity is only lowered while it is above zero.
                if (value > 0) {
                    value -= 1;
                    nbQt.setText(String.valueOf(value));
                }

            }
        });

        Button incBtnPrice = (Button) content.findViewById(R.id.btnPriceI);
        incBtnPrice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same stepping for the price, in whole units.
                Double price = priceEditText.getText().length() == 0 ? 0.0 : Double.parseDouble(String.valueOf(priceEditText.getText()));
                price += 1;
                priceEditText.setText(String.valueOf(price));
            }
        });

        Button decBtnPrice = (Button) content.findViewById(R.id.btnPriceD);
        decBtnPrice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Double price = priceEditText.getText().length() == 0 ? 0.0 : Double.parseDouble(String.valueOf(priceEditText.getText()));
                if (price > 0) {
                    price -= 1;
                    priceEditText.setText(String.valueOf(price));
                }

            }
        });


        // Not cancelable by tapping outside, so the dialog ends only through Valider or Annuler.
        dialog.setCancelable(false);
        dialog.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                float value;
                Float price;

                if (nbQt.getText().length() == 0)
                    value = 0;
                else
                    value = Float.parseFloat(String.valueOf(nbQt.getText()));

                if (priceEditText.getText().length() == 0)
                    price = 0F;
                else
                    price = Float.parseFloat(String.valueOf(priceEditText.getText()));

                // A zero or empty quantity or price leaves the line as it was; the totals below
                // are refreshed either way.
                if (value > 0 && price > 0 && cl != null) {


                    productSelected.setProductID(productSelected.getProductID());
                    productSelected.setTva(productSelected.getTva());
                    productSelected.setPrice( Float.parseFloat(String.valueOf(priceEditText.getText())));
                    productSelected.setQuantityDelivered(value);
                    // quantityLeft is reset since it is recomputed on validation.
                    productSelected.setQuantityLeft(0);
                    productSelected.setPrice(price);
                    deliveryEntries.set(position, productSelected);
                }
                // Redraws rows from deliveryEntries, which backs the adapter.
                listView.invalidateViews();
                // Recomputes totals after the edit and writes all three to the total views.
                HashMap<String, Double> totals = getTotalDelivredProduct();
                deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);
                TextView orderTotal = (TextView) findViewById(R.id.total);
                orderTotalHtt = (TextView) findViewById(R.id.totalHtt);

                deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC_DELIVERY)));
                orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));

            }
        });
        dialog.setNegativeButton("Annuler", null);
        dialog.show();


    }

    /**
     * Shows every product in productList as a multi-choice list; on Ok each ticked product becomes
     * a new line at quantity 0, or an existing line gets one more unit at the current price.
     */
    private void showProductsDialog() {
        String[] names = new String[productList.size()];
        // All boxes start unticked, so products chosen earlier are not shown as selected.
        final boolean[] checked = new boolean[productList.size()];

        for (int i = 0; i < productList.size(); i++) {
            names[i] = productList.get(i).getName();
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.ColoredButtonDialog);
        // The dialog stores each tick in the checked array itself, which the Ok handler reads, so
        // this listener has nothing to do.
        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {


            }
        });


        builder.setTitle("Selectionnez des produits");
        builder.setCancelable(true);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restarted on each Ok so the recap reflects only the latest selection.
                chekedProductList.clear();
                Double productPrice;
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i] == true) {
                        Product product = productList.get(i);
                        chekedProductList.add(product);
                        productPrice = Double.valueOf(0);
                        JSONArray priceJson = null;
                        try {
                            // A catalogue that cannot be parsed skips the product: it stays in
                            // chekedProductList but gets no line.
                            priceJson = new JSONArray(product.getPriceCatalogue());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // The client is re-read so the current stored category picks the price.
                        Client clientSelected = Client.load(Client.class, cl.getId());

                        // Uses the category price from the catalogue when the client has a
                        // category and the catalogue holds it. Otherwise it uses the product's base
                        // price.
                        if (clientSelected.getClientCategory() != null && priceJson.length() > 0) {
                            try {
                                Map<String, PriceCatalogDTO> priceCatalogueMap = PriceCatalogDTO.getPricesMap(new JSONArray(product.getPriceCatalogue()));
                                PriceCatalogDTO priceCatalogueDTO = priceCatalogueMap.get(clientSelected.getClientCategory());
                                // A catalogue without an entry for the client's category falls
                                // back to the base price.
                                productPrice = priceCatalogueDTO != null ? priceCatalogueDTO.getPrice() : (double) product.getPrice();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            productPrice = (double) product.getPrice();
                        }

                        Long value = 0L;
                        Long lotID = null;
                        // The existing entry is replaced by a new DTO that keeps its sale flag and
                        // lots.
                        if (isSelected.containsKey(product.getProductId())) {
                            for (int k = 0; k < deliveryEntries.size(); k++) {
                                // Product ids are compared as strings so equal values match
                                // whatever their boxing.
                                if (("" + deliveryEntries.get(k).getProductID()).equals("" + product.getProductId())) {
                                    OrderEntriesDTO productSelected = new OrderEntriesDTO();
                                    productSelected.setLot(lotID);
                                    productSelected.setProductID(product.getProductId());
                                    productSelected.setTva(product.getTva());
                                    productSelected.setPrice(productPrice.floatValue());
                                    // Example: a line already at 2 units becomes 3; lot and
                                    // quantity left are reset, while the sale flag and lots are
                                    // kept.
                                    productSelected.setQuantityDelivered(deliveryEntries.get(k).getQuantityDelivered() + 1);
                                    productSelected.setQuantityLeft(0);
                                    productSelected.setIsSale(deliveryEntries.get(k).isSale());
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
                            // New lines start at quantity 0; the edit dialog sets the real
                            // quantity.
                            productSelected.setQuantityDelivered(value);
                            productSelected.setQuantityLeft(0);
                            deliveryEntries.add(productSelected);
                            // Records the line so a second pick of the same product updates it
                            // instead of adding another.
                            isSelected.put(product.getProductId(), deliveryEntries.size() - 1);
                        }
                    }
                }


                // Redraws rows and refreshes all three totals after the selection.
                listView.invalidateViews();
                HashMap<String, Double> totals = getTotalDelivredProduct();
                deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);

                deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC_DELIVERY)));
                orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));

            }
        });

        builder.show();


    }


    /**
     * Walks the lots in list order, subtracting each lot's quantity until the requested amount is
     * covered, and returns "left" (uncovered amount, 0 once covered) and "listLot" (lots used).
     * Example: 10 with lots 4, 3, 5 goes 6, 3, -2, so left is 0 using all three; with lots 4 and 3
     * only, left is 3. An empty list leaves the whole amount.
     */
    private HashMap<String, Object> getQuantityDelivred(float qunt, List<Warehouse> listLots) {
        float quntLeft = qunt;
        ArrayList<Warehouse> selectedLots = new ArrayList<>();
        HashMap<String, Object> obj = new HashMap<>();


        for (Warehouse l : listLots) {

            quntLeft -= l.getQuantity();
            selectedLots.add(l);
            // Stops at the first lot that covers the rest; any surplus in that lot is reported as
            // 0 left.
            if (quntLeft <= 0f) {
                obj.put("left", 0f);
                obj.put("listLot", selectedLots);
                return obj;
            }

        }
        obj.put("left", quntLeft);
        obj.put("listLot", selectedLots);
        return obj;
    }


    /**
     * Sums every line into TTC (with tax) and HT (without), and sale lines' covered quantity into
     * TTC_DELIVERY. Example: price 100, tva 19, quantity 10 with lots covering 7 gives TTC 1190,
     * HT 1000 and TTC_DELIVERY 833.
     */
    private HashMap<String, Double> getTotalDelivredProduct() {
        Double total = Double.valueOf(0), dTotal = Double.valueOf(0), totalHtt = Double.valueOf(0);
        HashMap<String, Double> temp = new HashMap<>();
        for (OrderEntriesDTO p : deliveryEntries) {
            Double htT = p.getPrice() + p.getTva() * p.getPrice() / 100.0;
            Double tou = htT * p.getQuantityDelivered();
            double touH = p.getPrice() * p.getQuantityDelivered();
            total += tou;
            totalHtt += touH;

            if (p.isSale()) {
                // Covered quantity is the line quantity minus what its lots leave uncovered.
                float tt = p.getQuantityDelivered() - (float) getQuantityDelivred(p.getQuantityDelivered(), p.getListLots()).get("left");
                Double dTou = htT * tt;
                dTotal += dTou;
            }
        }
        temp.put(TTC, total);
        temp.put(TTC_DELIVERY, dTotal);
        temp.put(HT, totalHtt);
        return temp;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds the print action, which on this screen only reports that no printer is available.
        getMenuInflater().inflate(R.menu.action_print, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up goes through the same quit confirmation as the back key.
                onBackPressed();
                return true;
            case R.id.print:
                Toast.makeText(getApplicationContext(), "Imprimente non disponnible", Toast.LENGTH_SHORT).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Binds the views, loads products and clients, wires the client, category, barcode and client
     * details controls, and fills the category list; it has to run before onCreate wires its own
     * listeners.
     */
    private void initUi() {
        setContentView(R.layout.activity_sale);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Vente / commande");
        addButton = (Button) findViewById(R.id.selectItem);
        infoClButton = (Button) findViewById(R.id.info_cl);
        Button barCodeBtn = (Button) findViewById(R.id.barcode);
        categorySpinner = (AutoCompleteTextView) findViewById(R.id.category);
        spinnerClient = (AutoCompleteTextView)
                findViewById(R.id.client_list);
        // Products loaded once here feed both the product dialog and the category list built
        // below.
        productList = new Select()
                .distinct()
                .from(Product.class)
                .execute();


        createBtn = (Button) findViewById(R.id.btnValidate);
        listView = (ListView) findViewById(R.id.listView);


        // The adapter is given deliveryEntries itself so later changes to that list reach the
        // rows.
        final ProductAdapter productAdapter = new ProductAdapter(deliveryEntries);
        listView.setAdapter(productAdapter);
        // With a client passed in, the dropdown holds only that client and is disabled; otherwise
        // it lists every stored client.
        if (getIntent().getExtras() != null) {
            extra = getIntent().getExtras();
            clientList.add((Client) extra.getSerializable(CLIENT));
            spinnerClient.setEnabled(false);
            spinnerClient.setClickable(false);
        } else {
            clientList = new Select().from(Client.class).execute();
        }


        ArrayAdapter<Client> arrayAdapterClient = new
                ArrayAdapter<Client>(this, android.R.layout.simple_dropdown_item_1line,
                clientList);
        spinnerClient.setAdapter(arrayAdapterClient);
        spinnerClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                spinnerClient.showDropDown();
            }
        });


        // Picking a category replaces productList with that category's products, or with all of
        // them for the empty entry, so the next product dialog offers only those.
        categorySpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                category = (String) categorySpinner.getAdapter().getItem(position);
                if (category != null) {
                    if (category.equals("")) {
                        // The old list object is emptied before being replaced.
                        SaleWithoutPrinterActivity.this.productList.clear();
                        SaleWithoutPrinterActivity.this.productList = new Select().from(Product.class)
                                .execute();
                    } else {
                        SaleWithoutPrinterActivity.this.productList.clear();
                        SaleWithoutPrinterActivity.this.productList = new Select().from(Product.class)
                                .where("category = ?", category)
                                .execute();
                    }
                }
            }
        });

        // Opens a full-screen camera dialog; a scanned barcode is looked up as a product and added
        // as a quantity 0 line priced like the product dialog does.
        barCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the scanned product's price depends on the selected client
                if (cl == null) {
                    ToastShow.toastBottom(SaleWithoutPrinterActivity.this, getResources().getString(R.string.field_client_empty));
                    return;
                }
                final ZXingScannerView mScannerView;
                mScannerView = new ZXingScannerView(SaleWithoutPrinterActivity.this);
                android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(SaleWithoutPrinterActivity.this);
                final Dialog d = adb.setView(mScannerView).create();

                // However the dialog closes, the camera is stopped.
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mScannerView.stopCamera();
                    }
                });


                // Copies the dialog window's attributes and widens them so the scanner fills the
                // screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(d.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                d.show();
                d.getWindow().setAttributes(lp);
                mScannerView.setResultHandler(new ZXingScannerView.ResultHandler() {
                    @Override
                    public void handleResult(Result result) {

                        // Dismissing first stops the camera through the dismiss listener, so each
                        // dialog yields one scan.
                        d.dismiss();
                        final Product product = new Select().from(Product.class).where("barcode = ?", result.getText()).executeSingle();
                        if (product == null) {
                            Toast.makeText(SaleWithoutPrinterActivity.this, "Le produit scanné n'a pas été trouvé", Toast.LENGTH_LONG).show();
                        } else {
                            Double productPrice;

                            productPrice = Double.valueOf(0);
                            JSONArray priceJson = null;
                            try {
                                priceJson = new JSONArray(product.getPriceCatalogue());

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A catalogue that cannot be parsed ends the scan with no line and
                                // no message.
                                return;
                            }
                            Client clientSelected = Client.load(Client.class, cl.getId());

                            if (clientSelected.getClientCategory() != null && priceJson.length() > 0) {
                                try {
                                    Map<String, PriceCatalogDTO> priceCatalogueMap = PriceCatalogDTO.getPricesMap(new JSONArray(product.getPriceCatalogue()));
                                    PriceCatalogDTO priceCatalogueDTO = priceCatalogueMap.get(clientSelected.getClientCategory());
                                    productPrice = priceCatalogueDTO != null ? priceCatalogueDTO.getPrice() : (double) product.getPrice();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                productPrice = (double) product.getPrice();
                            }

                            Long value = 0L;
                            Long lotID = null;
                            OrderEntriesDTO productSelected = new OrderEntriesDTO();
                            productSelected.setLot(lotID);
                            productSelected.setProductID(product.getProductId());
                            productSelected.setTva(product.getTva());
                            productSelected.setPrice(productPrice.floatValue());
                            productSelected.setQuantityDelivered(value);
                            productSelected.setQuantityLeft(0);
                            // Scanning a product that already has a line adds nothing, unlike the
                            // product dialog, which adds a unit; the totals are still refreshed.
                            if (!isSelected.containsKey(productSelected.getProductID())) {
                                deliveryEntries.add(productSelected);
                                isSelected.put(product.getProductId(), deliveryEntries.size() - 1);
                            }
                            listView.invalidateViews();
                            HashMap<String, Double> totals = getTotalDelivredProduct();
                            deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);

                            deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC_DELIVERY)));
                            orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                            orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));


                        }
                    }

                });

                // The camera starts only after the result handler is set.
                mScannerView.startCamera();
            }

        });

        // Choosing a client drops every line and its isSelected key, since prices depend on the
        // client, and resets the totals.
        spinnerClient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SaleWithoutPrinterActivity.this.cl = (Client) spinnerClient.getAdapter().getItem(position);
                deliveryEntries.clear();
                isSelected.clear();
                listView.invalidateViews();
                HashMap<String, Double> totals = getTotalDelivredProduct();
                deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);
                // Totals here use plain two-decimal formatting rather than FormatageSI.
                deliveryTotal.setText(String.format("%.2f", totals.get(TTC_DELIVERY)));

                TextView orderTotal = (TextView) findViewById(R.id.total);
                orderTotal.setText(String.format("%.2f", totals.get(TTC)));
                orderTotalHtt = (TextView) findViewById(R.id.totalHtt);
                orderTotalHtt.setText(String.format("%.2f", totals.get(HT)));


            }
        });

        infoClButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SaleWithoutPrinterActivity.this.cl != null) {

                    // Passes a freshly loaded copy of the client to the details screen.
                    final Intent intent = new Intent(SaleWithoutPrinterActivity.this, ClientDetailsActivity.class);
                    Bundle extra = new Bundle();
                    extra.putSerializable(CLIENT, Client.load(Client.class, cl.getId()));
                    intent.putExtras(extra);
                    startActivity(intent);
                } else {
                    ToastShow.toastBottom(SaleWithoutPrinterActivity.this, "Veuillez d'abord sélectionner un client");
                }
            }
        });

        // The empty entry comes first and means all products; each other category appears once,
        // from the products loaded at startup.
        categoryList.add("");
        for (Product p : productList) {

            if (!categoryList.contains(p.getCategory()))
                categoryList.add(p.getCategory());
        }


        ArrayAdapter<String> categoryAddapter = new
                ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                categoryList);

        categorySpinner.setAdapter(categoryAddapter);
        categorySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                categorySpinner.showDropDown();
            }
        });

        // The total views are bound here, before any handler that writes to them can run.
        orderTotal = (TextView) findViewById(R.id.total);
        deliveryTotal = (TextView) findViewById(R.id.DeliveryTotal);
        orderTotalHtt = (TextView) findViewById(R.id.totalHtt);


    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation and only leaves through the superclass on Oui.
        android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Quitter");
        builder.setMessage("Êtes vous sur de vouloir quitter ?");
        builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SaleWithoutPrinterActivity.super.onBackPressed();
            }
        });

        builder.setNegativeButton("Non", null);
        builder.show();
    }


    /**
     * Builds one row per line with its name, quantity, unit price and tax-included total, a remove
     * button, a sale switch and a lot picker.
     */
    class ProductAdapter extends ArrayAdapter<OrderEntriesDTO> {

        List<OrderEntriesDTO> items = null;

        ProductAdapter(List<OrderEntriesDTO> list) {
            super(SaleWithoutPrinterActivity.this, R.layout.crm_product_sale_adp, list);
            this.items = new ArrayList<>(list);
            // Changes to the list do not notify the adapter; the activity redraws with
            // invalidateViews instead.
            setNotifyOnChange(false);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = SaleWithoutPrinterActivity.this.getLayoutInflater();
                row = inflater.inflate(R.layout.crm_product_sale_adp, parent, false);
            }
            // getItem reads from deliveryEntries, the list the adapter was built on.
            final OrderEntriesDTO item = getItem(position);
            TextView label = (TextView) row.findViewById(R.id.crm_product_name);
            final TextView labelCount = (TextView) row.findViewById(R.id.crm_product_count);
            TextView labelPrice = (TextView) row.findViewById(R.id.crm_product_price);
            TextView labelTotal = (TextView) row.findViewById(R.id.crm_product_total);
            final TextView lotLabel = (TextView) row.findViewById(R.id.lotLabel);
            final SpinnerMulti lotID = (SpinnerMulti) row.findViewById(R.id.crm_product_lot);
            final SwitchCompat isSaleSwitch = (SwitchCompat) row.findViewById(R.id.isSale);

            // A row view reused from another entry takes this entry's sale flag and lots; the
            // lot picker visibility then follows the switch.
            if (row.getTag() != item) {
                // The listener is cleared before setting the switch so restoring this entry's flag
                // does not run the handler left by the previous entry.
                isSaleSwitch.setOnCheckedChangeListener(null);
                isSaleSwitch.setChecked(item.isSale());
                lotID.setItems(new Select().from(Warehouse.class).where("productID = ?", item.getProductID()).execute());
                row.setTag(item);
            }
            if (isSaleSwitch.isChecked()) {
                lotID.setVisibility(View.VISIBLE);
                lotLabel.setVisibility(View.VISIBLE);
            } else {
                lotID.setVisibility(View.GONE);
                lotLabel.setVisibility(View.GONE);
            }

            // The product is looked up by id for its name on each row drawn.
            Product product = new Select().from(Product.class).where("productId = ?", item.getProductID()).executeSingle();
            label.setText(product.getName());
            labelPrice.setText(FormatageSI.getFormatPrix(item.getPrice()));
            // Same tax formula as the totals: price 100, tva 19 and quantity 2 give 238.
            Double ht = item.getPrice() + item.getPrice() * item.getTva() / 100.0;
            Double ttc = ht * item.getQuantityDelivered();
            labelTotal.setText(FormatageSI.getFormatPrix(ttc));
            labelCount.setText(String.valueOf(item.getQuantityDelivered()));
            Button removeBtn = (Button) row.findViewById(R.id.removeItem);

            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Removes the first line with this product id, drops its isSelected key, then
                    // redraws and refreshes all three totals.
                    for (int i = 0; i < deliveryEntries.size(); i++) {
                        if (deliveryEntries.get(i).getProductID() == item.getProductID()) {
                            deliveryEntries.remove(i);
                            isSelected.remove(item.getProductID());
                            listView.invalidateViews();
                            HashMap<String, Double> totals = getTotalDelivredProduct();

                            deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC_DELIVERY)));
                            orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                            orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));
                            break;
                        }
                    }
                }
            });

            isSaleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Turning the switch on loads the product's lots and marks the line as a sale
                    // with the lots currently chosen; with no lots the switch is turned back off,
                    // which re-enters this handler on the off branch, and a stock-empty toast is
                    // shown.
                    if (isChecked) {
                        lotID.setVisibility(View.VISIBLE);
                        lotLabel.setVisibility(View.VISIBLE);
                        List<Warehouse> lots = new Select().from(Warehouse.class).where("productID = " + item.getProductID()).execute();
                        lotID.setItems(lots);
                        List<Warehouse> l = lotID.getSelectedStrings();
                        System.out.println("");
                        if (!lots.isEmpty()) {
                            deliveryEntries.get(position).setIsSale(true);
                            deliveryEntries.get(position).setListLots(l);

                        } else {
                            deliveryEntries.get(position).setIsSale(false);
                            isSaleSwitch.setChecked(false);
                            ToastShow.toastBottom(SaleWithoutPrinterActivity.this, getResources().getString(R.string.sotck_empty));
                        }
                    } else {
                        lotID.setVisibility(View.GONE);
                        lotLabel.setVisibility(View.GONE);
                        // Turning it off makes the line a plain order line and empties its lot
                        // list.
                        deliveryEntries.get(position).setIsSale(false);
                        if (deliveryEntries.get(position).getListLots() != null)
                            deliveryEntries.get(position).getListLots().clear();
                    }

                    // Only the delivered total changes with the sale flag, so only that view is
                    // refreshed.
                    HashMap<String, Double> totals = getTotalDelivredProduct();
                    deliveryTotal.setText(String.format("%.2f", totals.get(TTC_DELIVERY)));
                }
            });

            lotID.setListener(new SimpleListener() {
                @Override
                public void onDone() {
                    // When the lot choice is confirmed, the line takes the chosen lots and all
                    // totals are recomputed, since covered quantities depend on them.
                    deliveryEntries.get(position).setListLots(lotID.getSelectedStrings());
                    HashMap<String, Double> totals = getTotalDelivredProduct();
                    deliveryTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC_DELIVERY)));
                    orderTotal.setText(FormatageSI.getFormatPrix(totals.get(TTC)));
                    orderTotalHtt.setText(FormatageSI.getFormatPrix(totals.get(HT)));

                }

            });


            return row;
        }
    }
}
