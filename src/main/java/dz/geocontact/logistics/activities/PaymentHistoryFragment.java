/*
 * Shows the payment history of the client carried as the "CLIENT" extra of the hosting activity's
 * intent. That history is stored on the client as a JSON array string. PaymentDTO.getPayments
 * turns it into PaymentDTO objects, and PaymentAdapter renders them.
 */
package dz.geocontact.logistics.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.utils.PaymentDTO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentHistoryFragment extends Fragment {

	public final static String CLIENT = "CLIENT";
	private ListView listView;
	private List<PaymentDTO> paymentList = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.activity_payment_history, container, false);

		Client client = (Client) getActivity().getIntent().getSerializableExtra(CLIENT);

		listView = (ListView) rootView.findViewById(R.id.listView);

		// If the string is not a valid JSON array, the stack trace is printed and paymentList
		// keeps its empty initial value, so no rows show.
		try {
			paymentList = PaymentDTO.getPayments(new JSONArray(client.getPaymentHistory()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PaymentAdapter paymentAdapter = new PaymentAdapter(paymentList, getActivity());
		listView.setAdapter(paymentAdapter);

		return rootView;
	}
}
