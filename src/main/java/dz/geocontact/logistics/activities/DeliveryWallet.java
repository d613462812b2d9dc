/*
 * Lists every saved payment with its client reference and amount, and shows their sum above the
 * list. The payments are read once in onCreate and not refreshed afterwards. Each row looks up its
 * client by the payment's client id when it is drawn.
 */
package dz.geocontact.logistics.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.Payment;

import java.util.ArrayList;
import java.util.List;

public class DeliveryWallet extends AppCompatActivity{
    private ListView listView;
    private ProductAdapter productAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_wallet);

        List<Payment> paymentList = new Select().from(Payment.class).execute();
        // The sum covers every Payment row. With no payments it shows 0.0.
        Double total = 0.0;
        for(Payment payment : paymentList)
            total += payment.getValue();

        TextView totalText = (TextView) findViewById(R.id.totalWallet);
        totalText.setText(total.toString());

        listView = (ListView) findViewById(R.id.listView);
        productAdapter = new ProductAdapter(paymentList);
        listView.setAdapter(productAdapter);
    }

    class ProductAdapter extends ArrayAdapter<Payment> {

        ProductAdapter(List<Payment> list) {
            super(DeliveryWallet.this, R.layout.payment_ad, list);
            items = new ArrayList<>(list);
            // The list never changes after creation, so change notification is not needed.
            setNotifyOnChange(false);
        }

        List<Payment> items;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null)
                row = getLayoutInflater().inflate(R.layout.payment_ad, parent, false);

            Payment item = getItem(position);

            TextView client = (TextView) row.findViewById(R.id.pClient);
            TextView pValue = (TextView) row.findViewById(R.id.pValue);

            // The client id is joined straight into the where text, and each row drawn runs one
            // query.
            Client cl = new Select().from(Client.class).where("clientID = " + item.getClientID()).executeSingle();

            client.setText(String.valueOf(cl.getRef()));
            pValue.setText(String.valueOf(item.getValue()));

            return row;
        }
    }
}
