/*
 * Shows one client's order history as an expandable list, with orders as groups and each order's
 * entries as children. The Client is read from the hosting activity's intent, and its order
 * history text is parsed as a JSON array into orders. Entries are then grouped under each order's
 * uuid for the adapter.
 */
package dz.geocontact.logistics.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.utils.OrderDTO;
import dz.geocontact.logistics.utils.OrderEntriesDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OrderHistoryFragment extends Fragment {

    public static final String CLIENT = "CLIENT";
    private ExpandableListView listView;
    private List<OrderDTO> orderList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_order_history, container, false);
        // The hosting activity must put a Client in its intent under the CLIENT key.
        Client client = (Client) getActivity().getIntent().getSerializableExtra(CLIENT);
        listView = (ExpandableListView) rootView.findViewById(R.id.lvExp);

        // preparing list data
        try {
            // If parsing throws, orderList keeps its empty initial value and the list shows no
            // groups.
            orderList = OrderDTO.getOrders(new JSONArray(client.getOrderHistory()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, List<OrderEntriesDTO>> childList = new HashMap<>();

        for (OrderDTO orderDTO : orderList) {
            // Children are keyed by order uuid, so two orders with the same uuid share the entries
            // of the one added last.
            childList.put(orderDTO.getUuid(), new ArrayList<OrderEntriesDTO>(OrderEntriesDTO.getOrderEntries(orderDTO.getProducts())));
        }

        ExpandableListAdapter orderAdapter = new ExpandableListAdapter(orderList, childList ,getActivity());

        // setting list adapter
        listView.setAdapter(orderAdapter);

        return rootView;
    }
}
