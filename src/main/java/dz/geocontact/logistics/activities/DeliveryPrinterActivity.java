/*
 * Records a full or partial delivery of one order and then offers to print a delivery note. The
 * order arrives as an intent extra, and its product string is parsed twice into two lists that
 * share row positions. deliveryEntries holds what the per-row dialog picks and feeds the list.
 * orderEntries holds the quantities still owed and also receives each validated delivered
 * quantity. The OK button either asks for a payment when the delivery would push the client past
 * the credit limit, or saves a DeliveryProduct, updates the order and the client balance, then
 * leads through a print prompt to PrintBillDeliveryService.
 */
package dz.geocontact.logistics.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import dz.geocontact.logistics.utils.PrintBillDeliveryService;
import dz.geocontact.logistics.utils.SpinnerMulti;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryPrinterActivity extends AppCompatActivity {

    /**
     * Extras key under which the client is handed to ClientDetailsActivity.
     */
    public static final String CLIENT = "CLIENT";
    private ListView listView;
    private Button clientName;
    private TextView orderStatus;
    private Button okDeliveryBtn;

    /**
     * Quantities as they stood before this delivery. Row positions must match deliveryEntries,
     * because the dialog and the adapter index both lists with the same position.
     */
    private List<OrderEntriesDTO> orderEntries = new ArrayList<>();

    /**
     * These three fields are filled by the OK handler just before printing and are read by
     * doprintwork, so they stay empty until a delivery is saved.
     */
    String orderID = "";
    String clentRef = "";
    String clentB = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delivery);


        final OrderProduct orderProduct = (OrderProduct) getIntent().getSerializableExtra("orderProduct");



        // This client copy serves only the header button; the OK handler reloads its own copy so
        // that a payment saved in between is seen.
        final Client client = new Select().from(Client.class).where("clientID = ?", orderProduct.getClientID()).executeSingle();


        listView = (ListView) findViewById(R.id.listView);
        clientName = (Button) findViewById(R.id.client);
        orderStatus = (TextView) findViewById(R.id.status);

        clientName.setText(String.valueOf(client.getRef()));
        orderStatus.setText(orderProduct.getStatus());

        okDeliveryBtn = (Button) findViewById(R.id.okDelivery);



        // The same product string is parsed twice, so later edits go to two separate lists.
        final List<OrderEntriesDTO> deliveryEntries = OrderEntriesDTO.getOrderEntries(orderProduct.getProducts());
        orderEntries = OrderEntriesDTO.getOrderEntries(orderProduct.getProducts());

        final ProductAdapter productAdapter = new ProductAdapter(deliveryEntries);
        listView.setAdapter(productAdapter);

        clientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extra = new Bundle();
                Intent intent = new Intent(DeliveryPrinterActivity.this, ClientDetailsActivity.class);
                extra.putSerializable(CLIENT, client);
                intent.putExtras(extra);
                startActivity(intent);
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Dialog dialog = new Dialog(DeliveryPrinterActivity.this);
                OrderEntriesDTO productSelected = deliveryEntries.get(position);
                final OrderEntriesDTO productSelectedInitial = orderEntries.get(position);
                dialog.setContentView(R.layout.crm_delivery_selected);
                dialog.setTitle(String.valueOf(productSelected.getProductID()));
                ((EditText) dialog.findViewById(R.id.nbValue)).setText(String.valueOf(productSelectedInitial.getQuantityLeft()));
                Button dialogButton = (Button) dialog.findViewById(R.id.btnReject);
                final SpinnerMulti lotSpinner = (SpinnerMulti) dialog.findViewById(R.id.spinner_lots);
                // Only lots of this product with stock above zero are offered.
                final List<Warehouse> listLots = new Select().from(Warehouse.class).where("productID = ?", productSelected.getProductID()).and("quantity > 0").execute();
                lotSpinner.setItems(listLots);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                Button incBtn = (Button) dialog.findViewById(R.id.btnPlus);
                incBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // An empty field counts as 0.
                        float value = ((EditText) dialog.findViewById(R.id.nbValue)).getText().length() == 0 ? 0
                                : Float.parseFloat(String.valueOf(((EditText) dialog.findViewById(R.id.nbValue)).getText()));
                        value++;
                        ((EditText) dialog.findViewById(R.id.nbValue)).setText(String.valueOf(value));

                    }
                });
                Button decBtn = (Button) dialog.findViewById(R.id.btnMinus);
                decBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The value is lowered only while it is above zero, so repeated presses
                        // from an integer stop at 0.
                        float value = ((EditText) dialog.findViewById(R.id.nbValue)).getText().length() == 0 ? 0
                                : Float.parseFloat(String.valueOf(((EditText) dialog.findViewById(R.id.nbValue)).getText()));
                        if (value > 0) {
                            value--;
                            ((EditText) dialog.findViewById(R.id.nbValue)).setText(String.valueOf(value));
                        }
                    }
                });


                Button btnValidate = (Button) dialog.findViewById(R.id.btnValidate);

                btnValidate.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        float value = ((EditText) dialog.findViewById(R.id.nbValue)).getText().length() == 0 ? 0
                                : Float.parseFloat(String.valueOf(((EditText) dialog.findViewById(R.id.nbValue)).getText()));
                        // Nothing is recorded unless at least one lot is chosen and the value lies
                        // between 0 and the remaining quantity. Otherwise the list is still
                        // redrawn and the dialog still closes.
                        if (!lotSpinner.getSelectedStrings().isEmpty()) {
                            List<Warehouse> lotID = lotSpinner.getSelectedStrings();
                            if ((value >= 0) && (value <= productSelectedInitial.getQuantityLeft())) {
                                // "left" is the part of the value the chosen lots cannot cover.
                                // With value 10 and lots of 4 and 3, left is 3, so 7 is recorded
                                // as delivered.
                                float tt = (float) getQuantityDelivred(value, lotID).get("left");
                                productSelected.setQuantityDelivered(value - tt);
                                productSelectedInitial.setQuantityDelivered(value - tt);
                                // The remaining quantity is taken from the untouched initial
                                // entry. With 10 remaining and 7 delivered, the row shows 3, while
                                // orderEntries keeps 10 for orderEntriesToString to subtract
                                // later.
                                productSelected.setQuantityLeft(productSelectedInitial.getQuantityLeft() - productSelected.getQuantityDelivered());
                                productSelected.setListLots(lotID);
                                deliveryEntries.set(position, productSelected);
                            }
                        }
                        // The adapter does not notify on change, so the rows are redrawn by hand.
                        listView.invalidateViews();
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });


        okDeliveryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String deliveryProductList = OrderEntriesDTO.deliveryEntriesToString(deliveryEntries);
                // When deliveryEntriesToString returns null, only a toast is shown and nothing is
                // saved.
                if (deliveryProductList == null) {
                    CharSequence text = getResources().getString(R.string.product_deleverd_empty);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(DeliveryPrinterActivity.this, text, duration);
                    toast.show();
                } else {


                    // The order and the client are read again from the database, so a payment
                    // saved by an earlier press is counted.
                    final OrderProduct temp = new Select().from(OrderProduct.class).where("_id = ?", orderProduct.getId()).executeSingle();
                    final Client cl = new Select().from(Client.class).where("clientID= ?", temp.getClientID()).executeSingle();
                    System.out.println("---------------> " + String.valueOf(getTotalDelivredProduct(orderEntries)));

                    orderID = orderProduct.getId().toString();
                    clentRef = cl.getRef();
                    // The balance is captured before this delivery's total is added further down,
                    // so the printed balance is the one before the delivery.
                    clentB =  cl.getCreditBalance().toString();


                    double tt = getTotalDelivredProduct(orderEntries);
                    // With balance 800, limit 1000 and a delivery of 300, 1100 is over the limit
                    // and the payment dialog opens instead of saving.
                    if (cl.getCreditBalance() + tt > cl.getCreditLimit()) {
                        AlertDialog.Builder build = new AlertDialog.Builder(DeliveryPrinterActivity.this, R.style.ColoredButtonDialog);
                        build.setTitle("Paiement");


                        View v = LayoutInflater.from(DeliveryPrinterActivity.this).inflate(R.layout.activity_payment_dlg, null);
                        build.setView(v);

                        final EditText valueEdit = (EditText) v.findViewById(R.id.payment_value);
                        final EditText noteEdit = (EditText) v.findViewById(R.id.payment_note);

                        TextView creditText = (TextView) v.findViewById(R.id.payment_credit);
                        TextView messingValue = (TextView) v.findViewById(R.id.payment_add);
                        TextView creditLimitText = (TextView) v.findViewById(R.id.payment_credit_limit);
                        // The balance is shown negated. The next lines show the limit and the
                        // excess, which is 300 + 800 - 1000 = 100.00 in the example above.
                        creditText.setText(String.format("%.2f", -1 * cl.getCreditBalance()));
                        creditLimitText.setText(String.format("%.2f", cl.getCreditLimit()));
                        messingValue.setText(String.format("%.2f", getTotalDelivredProduct(orderEntries).floatValue() + cl.getCreditBalance() - cl.getCreditLimit()));

                        // Valider with a non-empty amount saves a Payment and lowers the client
                        // balance by it. No delivery is saved on this path, so OK must be pressed
                        // again, and the check then runs against the new balance.
                        build.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String value = valueEdit.getText().toString();
                                if (value.length() > 0) {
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

                        build.show();
                    } else {

                        final DeliveryProduct deliveryProduct = new DeliveryProduct();
                        // The delivery's products come from deliveryEntries, while the total comes
                        // from orderEntries. Both lists received the same delivered quantities at
                        // validation.
                        deliveryProduct.setProducts(OrderEntriesDTO.deliveryEntriesToStringDelivery(deliveryEntries));
                        deliveryProduct.setClientID(temp.getClientID());
                        deliveryProduct.setUuid(UUID.randomUUID().toString());
                        deliveryProduct.setOrderUuid(orderProduct.getUuid());

                        deliveryProduct.setTotal(getTotalDelivredProduct(orderEntries).floatValue());

                        deliveryProduct.save();


                        // The order's product string is rewritten so that each quantityLeft
                        // becomes what remains after this delivery.
                        temp.setProducts(orderEntriesToString(orderEntries));
                        final Boolean delivered = isDelivered(orderEntries);
                        // The delivery total with tax is added to what the client owes.
                        cl.setCreditBalance(deliveryProduct.getTotal() + cl.getCreditBalance());
                        cl.save();

                        if (delivered) {
                            // The status is DELIVERED only when isDelivered finds nothing left on
                            // any row.
                            temp.setStatus("DELIVERED");
                        } else {
                            temp.setStatus("PARTIAL_DELIVERED");
                        }

                        // The synch flag is cleared each time the order is changed here.
                        temp.setSynch(false);
                        temp.save();

                        // the last saved delivery is the one just created
                        long id = 0;
                        List<DeliveryProduct> products = new Select().all().from(DeliveryProduct.class).execute();
                        for (int i = 0; i < products.size(); i++) {
                            id = products.get(i).getId();

                        }
                        // Both print-dialog buttons finish the activity, and the dialog cannot be
                        // dismissed any other way, so the same delivery cannot be saved twice.
                        getProductDeliverd(id, orderProduct.getUuid(), 12L);

                    }
                }


            }
        });


        final ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


    }

    /*Start print Delivery*/

    private void getProductDeliverd(final long id, final String orderID, long clientID) {
        // Reads the saved delivery's JSON products into one record per product and sums price
        // times quantity, then asks whether to print. The third argument is not read.
        DeliveryProduct deliveryProduct = DeliveryProduct.load(DeliveryProduct.class, id);
        String produit = deliveryProduct.getProducts();

        String data = "";
        double somme = 0;
        // An empty product string skips parsing, leaving the data empty and the sum at 0.
        if (!produit.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(produit);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int ids = Integer.parseInt(jsonObject.optString("productID").toString());
                    double qte = Double.parseDouble(jsonObject.optString("quantity").toString());
                    String lot = jsonObject.optString("lots").toString();
                    double price = Double.parseDouble(jsonObject.optString("price").toString());
                    // No TVA is applied to this sum, unlike getTotalDelivredProduct.
                    somme = somme + price * qte;

                    // Fields are separated by five spaces and each record ends with "-_-". Product
                    // 7, quantity 2.0 and lot L1 give "7     2.0     L1-_-".
                    data += ids + "     " + qte + "     " + lot + "-_-";

                }

            } catch (JSONException e) {
                // On a JSON error, the records read before the failing one are kept and still
                // offered for printing.
                e.printStackTrace();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String finalData = data;
        final String order = orderID.toString();
        final double finalSomme = somme;
        // The dialog cannot be cancelled, and both buttons end the activity.
        builder.setMessage("Voulez vous imprimer ?")
                .setCancelable(false)
                .setPositiveButton("Imprimer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        doprintwork("" + id, finalData, "" + finalSomme, order, "");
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
     * Turns each record into the product name, quantity and lot, ending with "_-_", and starts the
     * print service with them. The data's closing "-_-" produces no empty record, because
     * String.split drops trailing empty strings.
     */
    void doprintwork(String num, String data, String total, String order, String idc) {
        String produitL = "";

        Calendar calendar = Calendar.getInstance();
        if (!data.isEmpty()) {
            String[] value = data.split("-_-");
            for (int i = 0; i < value.length; i++) {
                // The lookup expects a Product row for each id in the data, since the first result
                // is read without a check.
                List<Product> productsr = new Select().all().from(Product.class).where("productId = ?", Long.parseLong(value[i].split("     ")[0])).execute();
                produitL += productsr.get(0).getName() + "     " + value[i].split("     ")[1] + "     " + value[i].split("     ")[2] + "_-_";
            }
        }
        Intent intentService = new Intent(this, PrintBillDeliveryService.class);
        intentService.putExtra("numLivraison", num);
        intentService.putExtra("produitL", produitL);
        intentService.putExtra("total", total);
        // This extra reads the field set by the OK handler, the order's database id, not the order
        // parameter.
        intentService.putExtra("orderID", orderID);
        intentService.putExtra("cb", clentB);
        intentService.putExtra("client", clentRef);
        // The date is written with a two-digit year, such as 24-03-05 14:30.
        intentService.putExtra("date", new SimpleDateFormat("yy-MM-dd HH:mm").format(calendar.getTime()));
        startService(intentService);
    }

    /*END*/


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The home arrow in the action bar behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }

    /**
     * Writes the order entries back as JSON, storing quantityLeft as what remains after this
     * delivery. quantityLeft 5 with 3 delivered is stored as 2.
     */
    public String orderEntriesToString(List<OrderEntriesDTO> list) {
        JSONArray jsonArray = new JSONArray();

        for (OrderEntriesDTO p : list) {
            try {
                JSONObject lotJson = new JSONObject();
                lotJson.put("productID", p.getProductID());
                lotJson.put("price", p.getPrice());
                lotJson.put("quantity", p.getQuantity());
                lotJson.put("quantityLeft", p.getQuantityLeft() - p.getQuantityDelivered());
                lotJson.put("id", p.getId());
                jsonArray.put(lotJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }


    /**
     * True only when no entry still has more left than was delivered. An empty list counts as
     * delivered.
     */
    private Boolean isDelivered(List<OrderEntriesDTO> list) {
        Boolean delivered = true;
        for (OrderEntriesDTO element : list) {
            if (element.getQuantityLeft() - element.getQuantityDelivered() > 0) {
                delivered = false;
                break;
            }
        }

        return delivered;
    }


    /**
     * Takes the lots in their given order until their stock covers the quantity. For 10 with lots
     * of 4 and 8, 10 - 4 - 8 = -2 is at or below zero, so "left" is 0. For 10 with lots of 4 and
     * 3, "left" is 3.
     */
    private HashMap<String, Object> getQuantityDelivred(float qunt, List<Warehouse> listLots) {
        float quntLeft = qunt;
        List<Warehouse> selectedLots = new ArrayList<>();
        HashMap<String, Object> obj = new HashMap<String, Object>();


        for (Warehouse l : listLots) {
            quntLeft -= l.getQuantity();
            selectedLots.add(l);

            if (quntLeft <= 0) {
                obj.put("left", (float) 0);
                obj.put("listLot", selectedLots);
                return obj;
            }


        }
        obj.put("left", quntLeft);
        obj.put("listLot", selectedLots);
        return obj;
    }


    /**
     * Sums the delivered quantity times the price with TVA added. Price 100, TVA 19 and 2
     * delivered give 119 × 2 = 238.
     */
    private Double getTotalDelivredProduct(List<OrderEntriesDTO> productToDeliver) {
        Double total = 0.0;
        Double totalH = 0.0;
        Double htT = 0.0;
        Double tou = 0.0;
        double touH = 0.0;

        for (OrderEntriesDTO p : productToDeliver) {
            // The price is narrowed to float before the tax is applied, so the result carries
            // float precision.
            htT = p.getPrice().floatValue() + p.getTva() * p.getPrice().floatValue() / 100.0;
            tou = htT * p.getQuantityDelivered();
            touH = p.getPrice().doubleValue() * p.getQuantityDelivered();
            total += tou;
            totalH += touH;

        }
        return total;
    }

    /**
     * Backed by deliveryEntries, and it reads orderEntries at the same position for the ordered
     * quantities.
     */
    class ProductAdapter extends ArrayAdapter<OrderEntriesDTO> {

        ProductAdapter(List<OrderEntriesDTO> list) {
            super(DeliveryPrinterActivity.this, R.layout.crm_product_delivery_adp, list);
            items = new ArrayList<>(list);
            // Auto notify is off, so the activity refreshes the list itself with invalidateViews.
            setNotifyOnChange(false);
        }


        List<OrderEntriesDTO> items;


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.crm_product_delivery_adp, parent, false);
            }

            OrderEntriesDTO item = getItem(position);

            // This relies on orderEntries having the same order and size as the adapter's list.
            OrderEntriesDTO itemCommand = orderEntries.get(position);

            TextView label = (TextView) row.findViewById(R.id.crm_product_name);

            TextView labelCount = (TextView) row.findViewById(R.id.crm_product_count);
            TextView labelCountLeft = (TextView) row.findViewById(R.id.crm_quantity_left);
            TextView labelCountLeftCommand = (TextView) row.findViewById(R.id.crm_quantity_left_command);
            TextView lotID = (TextView) row.findViewById(R.id.crm_product_lot);
            LinearLayout background = (LinearLayout) row.findViewById(R.id.productBack);
            // Each row drawn runs its own Product query.
            Product product = new Select().from(Product.class).where("productId = ?", item.getProductID()).executeSingle();

            label.setText(product.getName());
            // The row shows the ordered quantity, then the delivered quantity picked in the
            // dialog, then the quantity that was left before this delivery.
            labelCount.setText(String.valueOf(itemCommand.getQuantity()));
            labelCountLeft.setText(String.valueOf(item.getQuantityDelivered()));
            labelCountLeftCommand.setText(String.valueOf(itemCommand.getQuantityLeft()));

            // A recycled row is cleared first. Null lots show "Not selected" on the crm_bg_no
            // colour. An empty non-null list leaves the lot text empty. A delivered entry overrides
            // the background below.
            lotID.setText("");
            background.setBackgroundResource(0);
            if (item.getListLots() != null) {
                if (!item.getListLots().isEmpty()) {
                    lotID.setText(item.getListLots().toString());
                }
            } else {
                lotID.setText("Not selected");
                background.setBackgroundColor(getResources().getColor(R.color.crm_bg_no));
            }

            if (item.isDelivered()) {
                background.setBackgroundColor(getResources().getColor(R.color.crm_bg_ok));
            }

            return row;
        }


    }
}
