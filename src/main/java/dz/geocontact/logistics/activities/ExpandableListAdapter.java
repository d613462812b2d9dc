/*
 * Binds a list of orders and their line entries to a two-level expandable list. Each group row
 * shows an order's creation time, reference and formatted total. Each child row shows one entry's
 * product name, ordered quantity and quantity left, tinted by whether anything is left. Children
 * are found by looking up the group's order uuid in the map, so the header list and the map must
 * be filled consistently before the adapter is attached.
 */
package dz.geocontact.logistics.activities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.utils.OrderDTO;
import dz.geocontact.logistics.utils.OrderEntriesDTO;
import dz.geocontact.newui.util.FormatageSI;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class ExpandableListAdapter extends BaseExpandableListAdapter {

    private List<OrderDTO> listHeader;
    /**
     * Keyed by order uuid. Every order in listHeader needs an entry here, since HashMap.get
     * returns null for a missing key and the child count and child lookups call methods on that
     * result.
     */
    private HashMap<String, List<OrderEntriesDTO>> listChield;
    private Activity activity;

    public ExpandableListAdapter(List<OrderDTO> listHeader
            , HashMap<String, List<OrderEntriesDTO>> listChield, Activity activity) {
        this.activity = activity;
        this.listHeader = listHeader;
        this.listChield = listChield;
    }

    @Override
    public int getGroupCount() {
        return this.listHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.listChield.get(this.listHeader.get(groupPosition).getUuid()).size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.listChield.get(this.listHeader.get(groupPosition).getUuid()).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }



    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        OrderEntriesDTO item = (OrderEntriesDTO) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when no recycled row is supplied; a recycled row is rebound below
            // through the same view ids.
            convertView = infalInflater.inflate(R.layout.order_history_product_adp, null);
        }
        TextView label = (TextView) convertView.findViewById(R.id.crm_product_name);
        TextView labelCount = (TextView) convertView.findViewById(R.id.crm_product_count);
        TextView labelCountLeftCommand = (TextView) convertView.findViewById(R.id.crm_quantity_left_command);
        LinearLayout background = (LinearLayout) convertView.findViewById(R.id.productBack);
        // The entry does not carry the product name, so each bind runs a database lookup by
        // productID and takes the single matching row.
        Product product = new Select()
                .from(Product.class)
                .where("productId = ?", item.getProductID())
                .executeSingle();
        label.setText(product.getName());
        labelCount.setText(String.valueOf(item.getQuantity()));
        labelCountLeftCommand.setText(String.valueOf(item.getQuantityLeft()));
        // Exact float comparison: an entry counts as fully delivered only when quantityLeft is
        // exactly 0. For example, 0.0 gets crm_bg_ok while 0.5 or a negative value gets crm_bg_no.
        if(item.getQuantityLeft() == 0.0f) {
            background.setBackgroundColor(this.activity.getResources().getColor(R.color.crm_bg_ok));
        }else {
            background.setBackgroundColor(this.activity.getResources().getColor(R.color.crm_bg_no));
        }

        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listHeader.get(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        OrderDTO item = (OrderDTO) getGroup(groupPosition);
        if(convertView==null){
            LayoutInflater infalInflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.order_history_ad, null);
        }
        // Day-first pattern with a 24-hour clock in the French locale; the formatter is built on
        // each call rather than shared.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);
        TextView dateCreated = (TextView) convertView.findViewById(R.id.dateCreated);
        TextView pValue = (TextView) convertView.findViewById(R.id.ref);
        TextView total = (TextView) convertView.findViewById(R.id.total);

        dateCreated.setText(df.format(item.getDateCreated()));
        pValue.setText(String.valueOf(item.getRef()));
        // The total is converted to a double before being passed to the price formatter.
        total.setText(FormatageSI.getFormatPrix(item.getTotal().doubleValue()));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

}
