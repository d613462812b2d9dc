/*
 * Draws each payment history row with the payment's creation time and its amount. The time uses
 * the pattern day/month/year hour:minute:second in the French locale, and the amount is formatted
 * by FormatageSI.getFormatPrix. Rows are reused through convertView when the list offers one.
 * Otherwise they are inflated with the activity's own inflater.
 */
package dz.geocontact.logistics.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dz.geocontact.R;
import dz.geocontact.logistics.utils.PaymentDTO;
import dz.geocontact.newui.util.FormatageSI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class PaymentAdapter extends ArrayAdapter<PaymentDTO> {
    Activity activity;
    List<PaymentDTO> items;

    PaymentAdapter(List<PaymentDTO> items, Activity activity) {
        super(activity, R.layout.payment_history_ad, items);
        this.activity = activity;
        // A separate copy; getItem still reads the list given to super.
        this.items = new ArrayList<>(items);
        this.setNotifyOnChange(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = activity.getLayoutInflater().inflate(R.layout.payment_history_ad, parent, false);

        PaymentDTO item = getItem(position);

        // Built on every row draw because SimpleDateFormat instances are not thread-safe to share.
        // A 24-hour HH makes 14:05 print as "14:05:00".
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);

        TextView dateCreated = (TextView) row.findViewById(R.id.dateCreated);
        TextView pValue = (TextView) row.findViewById(R.id.pValue);

        dateCreated.setText(df.format(item.getDateCreated()));
        pValue.setText(FormatageSI.getFormatPrix(item.getValue()));

        return row;
    }
}
