/*
 * Shows the current date and time and a start label whose text depends on whether any Warehouse
 * rows exist. A click on the start area checks the table again. When it is empty the click opens
 * LoadedActivity, otherwise MapActivity. onResume sets the label again, so it changes after
 * returning from loading, while the date and time stay as they were when the screen was created.
 */
package dz.geocontact.logistics.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Warehouse;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import net.norlalix.plus.activities.MapActivity;

public class DeliveryWelcomeActivity extends Activity {
    private TextView startBtn;
    LinearLayout linearLayout;

    private TextView date;
    private TextView time;


    Boolean isLoaded;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_welcome);

        startBtn = (TextView) findViewById(R.id.startDelivery);

        date = (TextView) findViewById(R.id.date);
        time = (TextView) findViewById(R.id.time);

        // Both use the device's default locale formats and are set only once.
        date.setText(DateFormat.getDateInstance().format(new Date()));
        time.setText(DateFormat.getTimeInstance().format(new Date()));

        linearLayout = (LinearLayout) findViewById(R.id.startDeliveryLienear);



        List<Warehouse> warehouses = new Select().from(Warehouse.class).execute();


        // This label choice runs again in onResume, which also follows onCreate, so the label is
        // set twice when the screen first opens.
        if (warehouses.isEmpty()) {
            startBtn.setText(getResources().getString(R.string.welcom_delivery));
        } else {
            startBtn.setText(getResources().getString(R.string.start_delivery));
        }

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The table is queried again on each click, so the destination follows the current
                // stock rather than what the label showed.
                List<Warehouse> warehouses = new Select().from(Warehouse.class).execute();

                if (warehouses.isEmpty()) {
                    Intent intent = new Intent(DeliveryWelcomeActivity.this, LoadedActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DeliveryWelcomeActivity.this, MapActivity.class);
                    startActivity(intent);

                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the label when returning from another screen, for example after stock was
        // loaded in LoadedActivity.
        List<Warehouse> warehouses = new Select().from(Warehouse.class).execute();

        if (warehouses.isEmpty()) {
            startBtn.setText(getResources().getString(R.string.welcom_delivery));
        } else {
            startBtn.setText(getResources().getString(R.string.start_delivery));
        }
    }
}
