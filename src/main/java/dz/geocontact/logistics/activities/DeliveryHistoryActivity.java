/*
 * Shows a client's past deliveries as an expandable list: each group is one delivery and its
 * children are the products it contained. The client comes from the host activity's intent, and
 * its delivery-history JSON is parsed once when the view is created into delivery headers plus a
 * map from each delivery's uuid to its product entries. The adapter finds a group's children by
 * that uuid, so headers and map must be built from the same parse.
 */
package dz.geocontact.logistics.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.utils.DeliveryDTO;
import dz.geocontact.logistics.utils.OrderEntriesDTO;
import dz.geocontact.newui.util.FormatageSI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment shown inside an activity whose intent carries the client under CLIENT.
 */
public class DeliveryHistoryActivity extends Fragment {
    public static final String CLIENT = "CLIENT";
    private ExpandableListView listView;
    private List<DeliveryDTO> deliveryList = new ArrayList<DeliveryDTO>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_delivery_history, container, false);
        // The client is read from the host activity's intent rather than from fragment arguments.
        final Client client = (Client) getActivity().getIntent().getSerializableExtra(CLIENT);
        this.listView = (ExpandableListView) rootView.findViewById(R.id.lvExp);
        try {
            // If the history text is not valid JSON, the exception is printed and the list stays
            // empty, so an empty screen is shown.
            deliveryList =DeliveryDTO.getDeliveries(new JSONArray(client.getDeliveryHistory()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, List<OrderEntriesDTO>> childList = new HashMap<String, List<OrderEntriesDTO>>();
        for(DeliveryDTO deliveryDTO : deliveryList){
            // Children are keyed by delivery uuid; two deliveries with the same uuid would share
            // the entries of the later one.
            childList.put(deliveryDTO.getUuid(), new ArrayList<>(DeliveryDTO.getDeliveryEntries(deliveryDTO.getProducts())));
        }
        ExpandableListAdapter deliveryAdapter = new ExpandableListAdapter(deliveryList, childList);
        listView.setAdapter(deliveryAdapter);
        return rootView;
    }
    class ExpandableListAdapter extends BaseExpandableListAdapter {
        private HashMap<String, List<OrderEntriesDTO>> listChield;
        private List<DeliveryDTO> listHeader;

        public ExpandableListAdapter(List<DeliveryDTO> listHeader, HashMap<String, List<OrderEntriesDTO>> listChield) {
            this.listHeader = listHeader;
            this.listChield = listChield;
        }

        public Object getChild(int groupPosition, int childPosititon) {
            // A group whose uuid has no map entry would fail here and in getChildrenCount, so
            // every header needs a matching key.
            return this.listChield.get(this.listHeader.get(groupPosition).getUuid()).get(childPosititon);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // IDs are just positions, which is why hasStableIds reports false.
            return childPosition;
        }

        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final OrderEntriesDTO item = (OrderEntriesDTO) getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.delivery_history_product_adp, null);
            }

            TextView label = (TextView) convertView.findViewById(R.id.crm_product_name);
            TextView labelCount = (TextView) convertView.findViewById(R.id.crm_product_count);
            LinearLayout background = (LinearLayout) convertView.findViewById(R.id.productBack);
            Product product = new Select().from(Product.class)
                    .where("productId = ?", item.getProductID())
                    .executeSingle();
            label.setText(product.getName());
            labelCount.setText(String.valueOf(item.getQuantity()));
            // A product counts as complete only when its remaining quantity is exactly zero; any
            // other value, including a negative one, gets the other background.
            if(item.getQuantityLeft() == 0){
                background.setBackgroundColor(getResources().getColor(R.color.crm_bg_ok));
            }else{
                background.setBackgroundColor(getResources().getColor(R.color.crm_bg_no));
            }
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            return this.listChield.get(this.listHeader.get(groupPosition).getUuid()).size();
        }

        public Object getGroup(int groupPosition) {
            return this.listHeader.get(groupPosition);
        }

        public int getGroupCount() {
            return this.listHeader.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final DeliveryDTO item = (DeliveryDTO) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.delivery_history_ad, null);
            }


                // Creation time is shown day first with seconds, formatted with the French locale.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);
                TextView dateCreated = (TextView) convertView.findViewById(R.id.dateCreated);
                TextView pValue = (TextView) convertView.findViewById(R.id.ref);
                TextView total = (TextView) convertView.findViewById(R.id.total);
                TextView orderTotal = (TextView) convertView.findViewById(R.id.orderTotal);
                TextView orderRef = (TextView) convertView.findViewById(R.id.orderRef);
                dateCreated.setText(df.format(item.getDateCreated()));
                pValue.setText(String.valueOf(item.getUuid()));
                orderRef.setText(item.getOrderRef());
                // Both the delivery total and its order's total are formatted as prices by
                // FormatageSI.
                total.setText(FormatageSI.getFormatPrix(item.getTotal()));
                orderTotal.setText(FormatageSI.getFormatPrix(item.getOrderTotal()));

            return convertView;
        }


        public boolean hasStableIds() {
            return false;
        }

        /**
         * Children can be selected, though this fragment attaches no click handling.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


    }
}
