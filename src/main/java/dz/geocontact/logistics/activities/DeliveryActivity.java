/*
 * Records a delivery against one stored order and, when the client's credit allows it, saves it.
 * The order arrives as a serializable intent extra and its product entries are listed one per row;
 * tapping a row opens a dialog where the user picks warehouse lots and a quantity. Two lists are
 * built from the same order data and stay aligned by position: deliveryEntries backs the rows and
 * holds what this delivery covers, while orderEntries keeps the order's remaining quantities and
 * receives the same delivered amounts. Confirming either asks for a payment, when the taxed total
 * would push the client past its credit limit, or saves a DeliveryProduct, rewrites the order's
 * remaining quantities and status, and adds the total to the client's credit balance. Delivered
 * quantities are only set through the row dialog, so that step comes before confirming.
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
import dz.geocontact.logistics.utils.CustomDialog;
import dz.geocontact.logistics.utils.OrderEntriesDTO;
import dz.geocontact.logistics.utils.SpinnerMulti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends AppCompatActivity {
    /**
     * Key under which the client is handed to ClientDetailsActivity.
     */
    public static final String CLIENT = "CLIENT";
    private Button clientName;
    private ListView listView;
    private TextView orderStatus;
    private Button okDeliveryBtn;
    /**
     * Reference copy of the order's entries: its quantityLeft values stay as loaded, and the
     * validate step writes the delivered amount into it too, so totals and the saved order are
     * computed from this list.
     */
    private List<OrderEntriesDTO> orderEntries = new ArrayList<>();
    /**
     * Builds the screen from the "orderProduct" extra and wires the row dialog, the client button
     * and the confirm button. The code assumes the extra is present and that a Client row with the
     * order's clientID exists, since both are used without checks.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery);
        final OrderProduct orderProduct = (OrderProduct) getIntent().getSerializableExtra("orderProduct");
        final Client client = new Select().from(Client.class).where("clientID = ?", orderProduct.getClientID()).executeSingle();
        this.listView = (ListView) findViewById(R.id.listView);
        this.clientName = (Button) this.findViewById(R.id.client);
        this.orderStatus = (TextView) this.findViewById(R.id.status);
        this.clientName.setText(String.valueOf(client.getRef()));
        this.orderStatus.setText(orderProduct.getStatus());
        this.okDeliveryBtn = (Button) findViewById(R.id.okDelivery);
        // Both lists are parsed from the same stored products text, so entry i in each describes
        // the same product, and the adapter and the dialog rely on that.
        final List<OrderEntriesDTO> deliveryEntries = OrderEntriesDTO.getOrderEntries(orderProduct.getProducts());
        orderEntries = OrderEntriesDTO.getOrderEntries(orderProduct.getProducts());
        // ArrayAdapter keeps the list it is given, so replacing an element of deliveryEntries
        // later shows up once the list view is redrawn.
        ProductAdapter productAdapter = new ProductAdapter(deliveryEntries);
        this.listView.setAdapter(productAdapter);
        this.clientName.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   Bundle extra = new Bundle();
                                                   Intent intent = new Intent(DeliveryActivity.this, ClientDetailsActivity.class);
                                                   extra.putSerializable(CLIENT, client);
                                                   intent.putExtras(extra);
                                                   startActivity(intent);
                                               }
                                           }

        );
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                final Dialog dialog = new Dialog(DeliveryActivity.this);
                // productSelected is what the row displays; productSelectedInitial holds the
                // order's remaining quantity, which bounds what may be entered.
                final OrderEntriesDTO productSelected = deliveryEntries.get(position);
                final OrderEntriesDTO productSelectedInitial = orderEntries.get(position);
                dialog.setContentView(R.layout.crm_delivery_selected);
                dialog.setTitle(String.valueOf(productSelected.getProductID()));
                final EditText editText = (EditText) dialog.findViewById(R.id.nbValue);
                // Prefilled with the order's remaining quantity, not with an amount entered
                // earlier for this row.
                editText.setText(String.valueOf(productSelectedInitial.getQuantityLeft()));
                Button dialogButton = (Button) dialog.findViewById(R.id.btnReject);
                final SpinnerMulti<Warehouse> lotSpinner = (SpinnerMulti) dialog.findViewById(R.id.spinner_lots);
                // Only lots of this product that still have stock are offered.
                List<Warehouse> listLots = new Select().from(Warehouse.class).where("productID = ?", productSelected.getProductID()).and("quantity > 0").execute();
                lotSpinner.setItems(listLots);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing here discards whatever was typed or picked.
                        dialog.dismiss();
                    }
                });
                // Plus and minus step by 1 on a float, so one step from 3 shows "4.0".
                Button incBtn = (Button) dialog.findViewById(R.id.btnPlus);
                incBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty field counts as 0.
                        float value = (((EditText) dialog.findViewById(R.id.nbValue)).getText().length() == 0 ? 0
                                : Float.parseFloat(String.valueOf(((EditText) dialog.findViewById(R.id.nbValue)).getText()))) + 1;
                        ((EditText) dialog.findViewById(R.id.nbValue)).setText(String.valueOf(value));
                    }
                });
                Button decBtn = (Button) dialog.findViewById(R.id.btnMinus);
                decBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value = ((EditText) dialog.findViewById(R.id.nbValue)).getText().length() == 0 ? 0
                                : Float.parseFloat(String.valueOf(((EditText) dialog.findViewById(R.id.nbValue)).getText()));
                        if (value > 0) {
                            ((EditText) dialog.findViewById(R.id.nbValue)).setText(String.valueOf(value - 1));
                        }
                    }
                });
                final Button btnValidate = (Button) dialog.findViewById(R.id.btnValidate);
                btnValidate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value = ((EditText) dialog.findViewById(R.id.nbValue)).getText().length() == 0 ? 0
                                : Float.parseFloat(String.valueOf(((EditText) dialog.findViewById(R.id.nbValue)).getText()));
                        // Nothing is recorded unless at least one lot is picked and the value lies
                        // between 0 and the order's remaining quantity; in every case the dialog
                        // then closes.
                        if (!lotSpinner.getSelectedStrings().isEmpty()) {
                            List<Warehouse> lotID = lotSpinner.getSelectedStrings();
                            if (value >= 0 && value <= productSelectedInitial.getQuantityLeft()) {
                                // The part the picked lots cannot cover is dropped. Example: 10
                                // asked with lots of 4 and 3 leaves 3, so 7 are delivered; with
                                // lots of 4 and 8 nothing is left over, so all 10 are delivered.
                                float tt = (Float) getQuantityDelivred(value, lotID).get("left");
                                productSelected.setQuantityDelivered(value - tt);
                                productSelectedInitial.setQuantityDelivered(value - tt);
                                // The displayed remaining quantity is computed from the untouched
                                // initial value, so validating the same row twice does not
                                // subtract twice.
                                productSelected.setQuantityLeft(productSelectedInitial.getQuantityLeft() - productSelected.getQuantityDelivered());
                                productSelected.setListLots(lotID);
                                deliveryEntries.set(position, productSelected);
                            }

                        }
                        // Redraws the visible rows so the new delivered amount, lots and
                        // background appear.
                        listView.invalidateViews();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        this.okDeliveryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null result is treated as an empty delivery and only a message is shown.
                String deliveryProductList = OrderEntriesDTO.deliveryEntriesToString(deliveryEntries);
                if (deliveryProductList == null) {
                    CharSequence text = getResources().getString(R.string.product_deleverd_empty);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(DeliveryActivity.this, text, duration);
                    toast.show();
                }
                else {
                    // The order and client are reloaded from the database so the saves below
                    // update the stored rows rather than the copy passed in the intent.
                    final OrderProduct temp = new Select().from(OrderProduct.class).where("_id = ?", orderProduct.getId()).executeSingle();
                    final Client cl = new Select().from(Client.class).where("clientID= ?", temp.getClientID()).executeSingle();
                    System.out.println("---------------> " + String.valueOf(getTotalDelivredProduct(orderEntries)));
                    // Taxed total of the delivered quantities in orderEntries, as computed by
                    // getTotalDelivredProduct.
                    double tt = getTotalDelivredProduct(orderEntries);
                    // Example: balance 800, limit 1000 and a delivery of 300 gives 1100, which is
                    // above the limit, so a payment is requested and nothing is delivered yet.
                    if(cl.getCreditBalance() + tt > cl.getCreditLimit()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(DeliveryActivity.this, R.style.ColoredButtonDialog);
                        builder.setTitle("Paiement");

                        View content = LayoutInflater.from(DeliveryActivity.this).inflate(R.layout.activity_payment_dlg, null);
                        builder.setView(content);
                        final EditText valueEdit =(EditText) content.findViewById(R.id.payment_value);
                        final EditText noteEdit = (EditText) content.findViewById(R.id.payment_note);
                        TextView creditText = (TextView) content.findViewById(R.id.payment_credit);
                        TextView creditLimitText = (TextView) content.findViewById(R.id.payment_credit_limit);
                        TextView messingValue = (TextView) content.findViewById(R.id.payment_add);
                        // The stored balance is shown negated.
                        creditText.setText(String.format("%.2f",(cl.getCreditBalance() * -1)));
                        creditLimitText.setText(String.format("%.2f",cl.getCreditLimit()));
                        // Amount by which the limit would be exceeded; with the numbers above it
                        // shows 100.00.
                        messingValue.setText(String.valueOf(String.format("%.2f",getTotalDelivredProduct(orderEntries).floatValue()+cl.getCreditBalance()-cl.getCreditLimit())));
                        builder.setPositiveButton("Valider", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                String value = valueEdit.getText().toString();
                                // An empty field saves nothing. Either way the delivery is not
                                // saved in this branch; the user has to confirm again, and a
                                // payment of 150 would bring the balance to 650, so 650 + 300 then
                                // fits under 1000.
                                if(value.length()>0){
                                    Payment payment = new Payment();
                                    payment.setUuid(UUID.randomUUID().toString());
                                    payment.setClientID(cl.getClientID());
                                    payment.setValue(Double.parseDouble(value));
                                    payment.setNote(noteEdit.getText().toString());
                                    payment.save();
                                    // A payment lowers the balance that counts against the limit.
                                    cl.setCreditBalance(cl.getCreditBalance()-payment.getValue());
                                    cl.save();
                                }
                            }
                        });
                        builder.show();

                    }else{
                        DeliveryProduct deliveryProduct = new DeliveryProduct();
                        // The delivery record stores the entries of this delivery, while its total
                        // comes from orderEntries, which carry the same delivered amounts.
                        deliveryProduct.setProducts(OrderEntriesDTO.deliveryEntriesToStringDelivery(deliveryEntries));
                        deliveryProduct.setClientID(temp.getClientID());
                        deliveryProduct.setUuid(UUID.randomUUID().toString());
                        deliveryProduct.setOrderUuid(orderProduct.getUuid());
                        deliveryProduct.setTotal(getTotalDelivredProduct(orderEntries).floatValue());
                        deliveryProduct.save();
                        // The order keeps, per product, what is still left after this delivery, as
                        // written by orderEntriesToString.
                        temp.setProducts(orderEntriesToString(orderEntries));
                        Boolean delivered = isDelivered(orderEntries);

                        // The delivered total is added to the client's credit balance, which is
                        // the figure checked against the limit above.
                        cl.setCreditBalance(deliveryProduct.getTotal() + cl.getCreditBalance());
                        cl.save();
                        // DELIVERED only when no entry has anything left, otherwise
                        // PARTIAL_DELIVERED.
                        if (delivered == true) {
                            temp.setStatus("DELIVERED");
                        } else {
                            temp.setStatus("PARTIAL_DELIVERED");
                        }
                        temp.setSynch(false);
                        temp.save();
                        CustomDialog.alertDialog(DeliveryActivity.this, getResources().getString(R.string.delivered));
                    }
                }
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
            // The action bar's home arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Serialises entries to a JSON array with productID, price, quantity, id and a quantityLeft
     * already reduced by the delivered amount. Example: left 5, delivered 2 is stored as 3. An
     * entry that raises JSONException is printed and left out of the array.
     */
    public String orderEntriesToString(List<OrderEntriesDTO> list) {
        JSONArray jsonArray = new JSONArray();
        for (OrderEntriesDTO p : list) {
            try {
                JSONObject lotJson = new JSONObject();
                lotJson.put("productID", p.getProductID());
                lotJson.put("price", p.getPrice());
                lotJson.put("quantity", p.getQuantity());
                lotJson.put("quantityLeft", p.getQuantityLeft()- p.getQuantityDelivered());
                lotJson.put("id", p.getId());
                jsonArray.put(lotJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }
    /**
     * True when every entry has nothing left after its delivered amount; an empty list counts as
     * delivered.
     */
    private Boolean isDelivered(List<OrderEntriesDTO> list) {
        Boolean delivered = true;
        for (OrderEntriesDTO element : list) {
            if (element.getQuantityLeft()- element.getQuantityDelivered() > 0) {
                delivered = false;
                break;
            }
        }
        return delivered;
    }

    /**
     * Takes picked lots in list order, subtracting each lot's stock from the requested quantity
     * until it is covered. "left" is the uncovered rest (0 once covered) and "listLot" holds the
     * lots used; only "left" is read by this class.
     */
    private HashMap<String, Object> getQuantityDelivred(float qunt, List<Warehouse> listLots) {
        float quntLeft = qunt;
        ArrayList<Warehouse> selectedLots = new ArrayList<Warehouse>();
        HashMap<String, Object> obj = new HashMap<String, Object>();
        for (Warehouse l : listLots) {
            quntLeft = quntLeft - l.getQuantity();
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
     * Sums price plus VAT times delivered quantity for each entry, with tva as a percentage.
     * Example: price 100, tva 19, delivered 2 gives 119 × 2 = 238.
     */
    private Double getTotalDelivredProduct(List<OrderEntriesDTO> productToDeliver) {
        Double total = 0.0;
        Double delivredProductPrice = 0.0;
        Double totalHtt = 0.0;
        for (OrderEntriesDTO p : productToDeliver) {
            Double htT = p.getPrice() + (p.getTva() * p.getPrice()) / 100.0;
            Double tou = htT * p.getQuantityDelivered();
            double touH = p.getPrice() * p.getQuantityDelivered();
            total = total + tou;
            totalHtt = totalHtt + touH;
        }

        return total;
    }
    /**
     * Row adapter for deliveryEntries that also reads orderEntries at the same position for the
     * order's own figures.
     */
    class ProductAdapter extends ArrayAdapter<OrderEntriesDTO> {
        List<OrderEntriesDTO> items;

        ProductAdapter(List<OrderEntriesDTO> items) {
            super(DeliveryActivity.this, R.layout.crm_product_delivery_adp, items);
            this.items = new ArrayList<>(items);
            // The adapter does not notify on its own changes; the activity redraws rows with
            // invalidateViews after editing the list.
            setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.crm_product_delivery_adp, parent, false);
            }

            OrderEntriesDTO item = getItem(position);
            // The order-side entry at the same position supplies the ordered and remaining
            // quantities shown beside the delivered one.
            OrderEntriesDTO itemCommand = orderEntries.get(position);
            TextView label = (TextView) row.findViewById(R.id.crm_product_name);
            TextView labelCount = (TextView) row.findViewById(R.id.crm_product_count);
            TextView labelCountLeft = (TextView) row.findViewById(R.id.crm_quantity_left);
            TextView labelCountLeftCommand = (TextView) row.findViewById(R.id.crm_quantity_left_command);
            TextView lotID = (TextView) row.findViewById(R.id.crm_product_lot);
            LinearLayout background = (LinearLayout) row.findViewById(R.id.productBack);
            // Product name is looked up in the database for every row drawn, assuming a Product
            // row exists for the ID.
            Product product = new Select().from(Product.class)
                    .where("productId = ?", item.getProductID())
                    .executeSingle();
            label.setText(product.getName());
            labelCount.setText(String.valueOf(itemCommand.getQuantity()));
            // The crm_quantity_left label shows the amount delivered in this delivery, not what is
            // left.
            labelCountLeft.setText(String.valueOf(item.getQuantityDelivered()));
            labelCountLeftCommand.setText(String.valueOf(itemCommand.getQuantityLeft()));
            // A recycled row is cleared first. A null lot list means no lot was chosen for this row
            // yet.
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
            // The delivered color, when the entry reports itself delivered, overrides the "not
            // selected" color set just above.
            if (item.isDelivered() == true) {
                background.setBackgroundColor(getResources().getColor(R.color.crm_bg_ok));
            }
            return row;
        }
    }
}
