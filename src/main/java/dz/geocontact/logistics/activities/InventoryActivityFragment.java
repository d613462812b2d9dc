/*
 * Lists every locally stored Warehouse row with its product name, lot reference and quantity, and
 * shows a short centered toast when the table has no rows. The fragment queries the rows once when
 * its view is created and hands them to an inner ArrayAdapter. That adapter looks up each row's
 * product by productID as the row is drawn.
 */
package dz.geocontact.logistics.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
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

public class InventoryActivityFragment extends Fragment {

    private ListView listView;

    public InventoryActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_inventory, container, false);
        listView=(ListView)view.findViewById(R.id.listView);
        List<Warehouse> warehouses = new Select()
                .from(Warehouse.class)
                .execute();
        WarehouseAdapter warehouseAdapter = new WarehouseAdapter(warehouses);
        listView.setAdapter(warehouseAdapter);
        // The adapter is still attached when the list is empty, so the toast is the only feedback.
        if(warehouses.isEmpty()) {
            CharSequence text = "Camion est Vide";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getActivity(), text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }

        return view;
    }

    class WarehouseAdapter extends ArrayAdapter<Warehouse> {
        List<Warehouse> items;
        WarehouseAdapter(List<Warehouse> warehouses) {
            super(getActivity(), R.layout.warehouse_product_ad, warehouses);

            items = new ArrayList<>(
                    warehouses);

            // With auto-notify off, any add or remove on this adapter needs an explicit
            // notifyDataSetChanged to refresh the list.
            setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.warehouse_product_ad,
                        parent, false);
            }
            Warehouse item = getItem(position);

            TextView product = (TextView) row.findViewById(R.id.crm_product_name);
            TextView lotRef = (TextView) row.findViewById(R.id.crm_product_lot);
            TextView quantity = (TextView) row.findViewById(R.id.crm_product_quantity);
            // The warehouse row holds only a productID, so the name comes from a per-row query
            // that takes the single matching Product.
            Product p = new Select()
                    .from(Product.class)
                    .where("productId = ?", item.getProductID())
                    .executeSingle();
            product.setText(p.getName());
            lotRef.setText(String.valueOf(item.getLotRef()));
            // Two decimals in the default locale; for example, 12.5 becomes 12.50.
            quantity.setText(String.format( "%.2f",item.getQuantity()));


            return row;
        }

    }
}
