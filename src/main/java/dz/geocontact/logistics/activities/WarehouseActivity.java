/*
 * Shows every Warehouse row as an inventory line with product name, lot reference and quantity. A
 * toast appears when there are no rows. WarehouseAdapter resolves each line's product name by
 * productId as the row is drawn.
 */
package dz.geocontact.logistics.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.database.Warehouse;

import java.util.ArrayList;
import java.util.List;

public class WarehouseActivity extends AppCompatActivity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse);

        listView = (ListView)findViewById(R.id.listView);

        List<Warehouse> warehouses = new Select().from(Warehouse.class).execute();
        WarehouseAdapter warehouseAdapter = new WarehouseAdapter(warehouses);

        listView.setAdapter(warehouseAdapter);

        // The adapter is set even when the list is empty; the toast only tells the user that the
        // inventory is empty.
        if(warehouses.isEmpty()){
            CharSequence text = "Inventaire est Vide";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(this, text, duration);
            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }

    }

    /**
     * Draws one Warehouse entry per row, reusing recycled rows when given.
     */
    class WarehouseAdapter extends ArrayAdapter<Warehouse> {
        List<Warehouse> items;

        WarehouseAdapter(List<Warehouse> list) {
            super(WarehouseActivity.this, R.layout.warehouse_product_ad,list);

            items = new ArrayList<Warehouse>(list);
            this.setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.warehouse_product_ad, parent, false);

            }

            // Only even positions are set to white. Odd positions keep the layout's background, or
            // the colour of a recycled row.
            if((position)%2 == 0){
                row.setBackgroundColor(getResources().getColor(R.color.color_white));
            }

            Warehouse item  = getItem(position);
            TextView product = (TextView) row.findViewById(R.id.crm_product_name);
            TextView lotRef = (TextView) row.findViewById(R.id.crm_product_lot);
            TextView quantity = (TextView) row.findViewById(R.id.crm_product_quantity);


            // Looks up the product by its productId column on every draw of the row.
            Product p = new Select()
                    .from(Product.class)
                    .where("productId = ?", item.getProductID())
                    .executeSingle();

            product.setText(p.getName());
            lotRef.setText(String.valueOf(item.getLotRef()));
            quantity.setText(String.valueOf(item.getQuantity()));

            return row;
        }
    }
}
