/*
 * Lists a client's orders that are not yet delivered and opens a delivery screen for the order
 * tapped. When started with a "CLIENT" extra, it reloads that client from the database. If that
 * client is limited and has a positive credit balance, it forwards to
 * PaymentWithoutPrinterActivity and finishes. Without an extra, the dropdown offers every stored
 * client, and orders appear only after one is picked. Each pick re-queries the orders and swaps in
 * a new adapter. The orderList field must stay in step with that adapter, because the row click
 * indexes it.
 */
package dz.geocontact.logistics.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.OrderProduct;

import java.util.ArrayList;
import java.util.List;

public class OrdersListActivity extends AppCompatActivity {

	public final static String CLIENT = "CLIENT";
	private AutoCompleteTextView clientSp;
	/**
	 * Rows shown in the list. The row click reads the order at the tapped position from here, so
	 * it is replaced together with the adapter.
	 */
	private List<OrderProduct> orderList = new ArrayList<OrderProduct>();
	private List<Client> clientList = new ArrayList<Client>();
	private ListView listView;
	/**
	 * Currently chosen client. It stays null until one arrives as an extra or is picked.
	 */
	Client cl=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_list);
		getSupportActionBar().setTitle("Livraison");
		listView = (ListView) findViewById(R.id.listView);
		clientSp = (AutoCompleteTextView)findViewById(R.id.sp_client);
		if(getIntent().getExtras()!=null) {
			Bundle extra = getIntent().getExtras();
			cl = new Select()
					.from(Client.class)
					.where("clientID = ?", ((Client)extra.getSerializable(CLIENT)).getClientID())
					.executeSingle();
			clientList.add(cl);

			// finish() does not end onCreate, so the views below are still set up before the
			// activity closes.
			if( cl.getIsLimited() && cl.getCreditBalance()>0){
				Intent intent = new Intent(this, PaymentWithoutPrinterActivity.class);
				extra.putSerializable(CLIENT, cl);
				intent.putExtras(extra);
				startActivity(intent);
				finish();
			}
		}else {
			// ArrayAdapter's filter matches the typed text against each Client's toString(), so
			// that string is what users search by.
			clientList = new Select().from(Client.class).execute();
		}
		ArrayAdapter<Client>  arrayAdapter = new ArrayAdapter<Client>(this, android.R.layout.simple_dropdown_item_1line, clientList );
		clientSp.setAdapter(arrayAdapter);
		clientSp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clientSp.showDropDown();
			}
		});
		clientSp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reloads the picked client by ID. position indexes the dropdown adapter, which
				// holds only the clients that match the typed text.
				cl = new Select()
						.from(Client.class)
						.where("clientID = ?", arrayAdapter.getItem(position).getClientID())
						.executeSingle();
				// Clearing empties the list object that the previous adapter was built on, before
				// the field points at the new query result.
				orderList.clear();
				orderList = new Select()
						.from(OrderProduct.class)
						.where("status != 'DELIVERED'")
						.and("clientID = "+cl.getClientID())
						.execute();
				orderProductAdapter = new OrderProductAdapter(orderList);
				listView.setAdapter(orderProductAdapter);
			}
		});
		// Orders load at start only when a client was passed and its credit balance is not null.
		// Otherwise the list starts empty and the toast below appears.
		if(cl!=null)
			if(cl.getCreditBalance()!=null)
				orderList = new Select()
						.from(OrderProduct.class)
						.where("status != 'DELIVERED'")
						.and("clientID = "+cl.getClientID())
						.execute();
		orderProductAdapter =  new OrderProductAdapter(orderList);
		listView.setAdapter(orderProductAdapter);
		// Checked only here in onCreate, so an empty result after a dropdown pick shows no toast.
		if(orderList.isEmpty()) {

			CharSequence text = "list de Commandes est Vide";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(OrdersListActivity.this, text, duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = getIntentDelevry();
				intent.putExtra("orderProduct", orderList.get(position));
				OrdersListActivity.this.startActivity(intent);
			}
		});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
}

	/**
	 * Set in onCreate and replaced on each client pick.
	 */
	OrderProductAdapter orderProductAdapter;

	private Intent getIntentDelevry() {
		Intent intent;
		// Only the composed name "Unknown SQ27" picks the printer screen. A manufacturer of
		// "Unknown" with a model of "SQ27" gives "Unknown" + " " + "SQ27".
		if(!getDeviceName().equals("Unknown SQ27")) {
			intent = new Intent(this, DeliveryActivity.class);
			
		}else{
			intent = new Intent(this, DeliveryPrinterActivity.class);
		}
		return intent;
	}

	public  String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// A model that already begins with the manufacturer is used alone. Manufacturer "samsung"
		// with model "SM-G900" gives "Samsung SM-G900".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	private  String capitalize(String s) {
		// Null or empty input yields "", which matches no device name tested above.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * getView reads rows through getItem, which uses the list handed to super. Change
	 * notifications are off, so edits to that list need notifyDataSetChanged() to show.
	 */
	class OrderProductAdapter extends ArrayAdapter<OrderProduct> {
	    List<OrderProduct> items;

	    OrderProductAdapter(List<OrderProduct> items) {
	        super(OrdersListActivity.this, R.layout.order_product_addp, items);
	        this.items = new ArrayList<>(items);
	        this.setNotifyOnChange(false);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        if (row == null)
	            row = getLayoutInflater().inflate(R.layout.order_product_addp, parent, false);

	        OrderProduct item = getItem(position);


	        TextView clientName = (TextView) row.findViewById(R.id.clientName);
	        TextView orderRef = (TextView) row.findViewById(R.id.orderRef);

			// One database lookup per drawn row. If no client matches, the name view keeps the
			// layout's text, or the text of the recycled row.
			Client client = new Select()
					.from(Client.class)
					.where("clientID = ?", item.getClientID())
					.executeSingle();
			if(client!=null)
	        clientName.setText("Client "+client.getRef());
	        orderRef.setText("Command "+item.getRef());

	        return row;
	    }

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow behaves like the back button.
		case android.R.id.home:
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


}
