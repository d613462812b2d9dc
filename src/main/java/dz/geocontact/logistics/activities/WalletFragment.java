/*
 * Shows the sum of all stored Payment values and a list of every payment with its client's
 * reference. The total is computed once when the view is created. ProductAdapter looks up each
 * row's client by clientID each time the row is drawn.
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
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.Payment;
import dz.geocontact.newui.util.FormatageSI;

import java.util.ArrayList;
import java.util.List;

public class WalletFragment extends Fragment {

    private ProductAdapter productAdapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);

        List<Payment> paymentList = new Select().from(Payment.class).execute();

        // Adds up every payment's value; with no payments the total stays 0.
        Double total = Double.valueOf(0);
        for(Payment payment:paymentList) {
            total += payment.getValue();
        }

        TextView totalText = (TextView)view.findViewById(R.id.totalWallet);
        // A zero total is shown as the fixed text "0.00 DZD"; any other total is formatted by
        // FormatageSI.getFormatPrix.
        if(total == 0.0)
            totalText.setText("0.00 DZD");
        else
            totalText.setText(FormatageSI.getFormatPrix(total));


        listView = (ListView)view.findViewById(R.id.listView);

        productAdapter = new ProductAdapter(paymentList);
        listView.setAdapter(productAdapter);

        return view;
    }

    /**
     * Draws one Payment per row with its client's reference and raw value.
     */
    class ProductAdapter extends ArrayAdapter<Payment> {
        List<Payment> items;

        ProductAdapter(List<Payment> list) {
            super(getActivity(), R.layout.payment_ad,list);

            items = new ArrayList<Payment>(list);
            this.setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.payment_ad, parent, false);
            }

            Payment item  = getItem(position);

            TextView client = (TextView) row.findViewById(R.id.pClient);
            TextView pValue = (TextView) row.findViewById(R.id.pValue);

            // Queries the client by clientID on every draw, so a row scrolled back into view
            // queries again.
            Client cl = new Select().from(Client.class).where("clientID = ?", item.getClientID()).executeSingle();

            client.setText(String.valueOf(cl.getRef()));
            // The value is shown unformatted, unlike the total above the list.
            pValue.setText(String.valueOf(item.getValue()));

            return row;
        }
    }


}
