/*
 * Shows every product line from all saved ProductReturned rows as one flat list. Each row's
 * productList JSON is turned into ProductR entries by getProducts, which looks up each product's
 * name by productId. ProductAdapter then draws the entries, without the client or any grouping by
 * return. A row whose string is not a JSON array contributes nothing.
 */
package dz.geocontact.logistics.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.database.ProductReturned;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnsoldProductListFragment extends Fragment {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_unsold_product_list, container, false);

        // Lines from all returns, in the order the rows and their arrays were read.
        ArrayList<ProductR>listProductR = new ArrayList<ProductR>();
        List<ProductReturned>list = new Select().from(ProductReturned.class).execute();

        for(ProductReturned p:list){
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(p.getProductList());

                for(ProductR pR:getProducts(jsonArray)){
                    listProductR.add(pR);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        UnsoldProductListFragment.ProductAdapter productAdapter = new UnsoldProductListFragment.ProductAdapter(listProductR);
        listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(productAdapter);

        return view;
    }

    /**
     * Converts one return's array using the keys written by UnsoldProductActivity. An element that
     * is not an object or lacks a key is skipped, and the rest are kept.
     */
    ArrayList<ProductR> getProducts(JSONArray list){
        ArrayList<ProductR> temp = new ArrayList<ProductR>();

        for(int i=0;i<list.length();i++)
        {
            try {
                JSONObject jsonObj = list.getJSONObject(i);

                ProductR p = new ProductR();
                // The quantity was saved as a float; getLong keeps only the whole part, so 2.5
                // shows as 2.
                p.quantity = jsonObj.getLong("quantity");
                p.note = jsonObj.getString("note");

                // The product name is looked up once per element by the productId column.
                Product pr = new Select().from(Product.class).where("productId = ?", jsonObj.getString("productID")).executeSingle();
                p.name = pr.getName();
                temp.add(p);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return temp;
    }

    /**
     * Display-only entry holding a product name, a whole-number quantity and the note.
     */
    class ProductR{
        String name;
        long quantity;
        String note;

        public ProductR(){

        }

        public ProductR(String name,long quantity,String note){
            this.name = name;
            this.quantity = quantity;
            this.note = note;
        }
    }

    /**
     * Draws one ProductR per row, reusing recycled rows when given.
     */
    class ProductAdapter extends ArrayAdapter<ProductR> {
        List<ProductR> items;

        ProductAdapter(List<ProductR> list) {
            super(getActivity(), R.layout.returned_product_list_ad,list);

            items = new ArrayList<ProductR>(list);
            this.setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.returned_product_list_ad, parent, false);
            }

            final ProductR item  = getItem(position);

            TextView product = (TextView) row.findViewById(R.id.crm_product_name);
            TextView note = (TextView) row.findViewById(R.id.note);
            TextView quantity = (TextView) row.findViewById(R.id.crm_product_quantity);


            product.setText(item.name);
            note.setText(item.note);
            quantity.setText(String.valueOf(item.quantity));

            return row;
        }
    }
}
