/*
 * Records a payment from a client, lowers the client's stored credit balance by the amount, then
 * offers to print a receipt. With a "CLIENT" extra, the client is fixed and its field disabled.
 * Without one, every stored client is offered, and a pick reloads it and shows its balance and
 * limit. The OK handler checks that a client and an amount are present, saves a Payment under a
 * random UUID, updates the Client row and opens a dialog. Printing starts PrintPaimentService, and
 * either dialog choice finishes the activity. The fields cl and valuerAjouter carry the client and
 * the typed amount from the OK click to the print step.
 */
package dz.geocontact.logistics.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.Payment;
import dz.geocontact.logistics.utils.PrintPaimentService;
import dz.geocontact.newui.util.FormatageSI;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PaymentWithPrinterActivity extends AppCompatActivity {

	public final static String CLIENT = "CLIENT";
	private AutoCompleteTextView clientSp;
	private EditText valueEdit;
	private EditText noteEdit;
	private Button okBtn;
	private TextView creditText;
	private TextView creditLimitText;
	private List<Client> clientList = new ArrayList<Client>();
	/**
	 * Chosen client, null until passed or picked. The OK button refuses to save while it is null.
	 */
	Client cl=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		getSupportActionBar().setTitle("Effectuer un paiement");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		okBtn = (Button) findViewById(R.id.payment_btn);
		clientSp = (AutoCompleteTextView)findViewById(R.id.payment_client);

		clientSp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					clientSp.setError(null);
			}
		});
		valueEdit = (EditText)findViewById(R.id.payment_value);
		valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					valueEdit.setError(null);
			}
		});
		noteEdit = (EditText)findViewById(R.id.payment_note);
		creditText = (TextView)findViewById(R.id.payment_credit);
		creditLimitText = (TextView)findViewById(R.id.payment_credit_limit);
		if(getIntent().getExtras()!=null) {
			// The dropdown holds the deserialized extra, while cl is the fresh database copy used
			// for balances and saving.
			clientList.add((Client) getIntent().getSerializableExtra(CLIENT));
			cl = new Select()
					.from(Client.class)
					.where("clientID = ?", ((Client)getIntent().getSerializableExtra(CLIENT)).getClientID())
					.executeSingle();
			clientSp.setText(cl.toString());
			if(cl.getCreditBalance() != null) {
				// The stored balance is shown negated, so a stored 3800 displays as -3800. The
				// limit is only shown when a balance exists.
				creditText.setText(FormatageSI.getFormatPrix(cl.getCreditBalance() * -1));
				creditLimitText.setText(FormatageSI.getFormatPrix(cl.getCreditLimit()));
			}
			// A preset client cannot be changed, so cl stays the passed client.
			clientSp.setEnabled(false);
			clientSp.setClickable(false);
		} else {
			clientList = new Select().from(Client.class).execute();
		}
		ArrayAdapter<Client> arrayAdapter = new ArrayAdapter<Client>(this, android.R.layout.simple_dropdown_item_1line,
				clientList);
		clientSp.setAdapter(arrayAdapter);
		clientSp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clientSp.showDropDown();
			}
		});
		clientSp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				cl = new Select()
						.from(Client.class)
						.where("clientID = ?", arrayAdapter.getItem(position).getClientID())
						.executeSingle();
				if(cl.getCreditBalance() != null) {
					creditText.setText(
							FormatageSI.getFormatPrix(cl.getCreditBalance() * -1));
					creditLimitText.setText(
							FormatageSI.getFormatPrix(cl.getCreditLimit()));
				}
			}
		});
		// Repeats the display from the extra branch. It has an effect only when cl was set there.
		if(cl!=null)
			if(cl.getCreditBalance() != null) {
				creditText.setText(
						FormatageSI.getFormatPrix(cl.getCreditBalance() * -1));
				creditLimitText.setText(
						FormatageSI.getFormatPrix(cl.getCreditLimit()));
			}

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String value = valueEdit.getText().toString();
				if(cl == null) {
					clientSp.setError(getApplicationContext().getString(R.string.field_req));
				}else if(value.length() <= 0){
					valueEdit.setError(getApplicationContext().getString(R.string.field_req));
				} else {
					Payment payment = new Payment();
					payment.setUuid(UUID.randomUUID().toString());
					payment.setClientID(cl.getClientID());
					payment.setValue(Double.parseDouble(value));
					// The raw typed text is kept for doprintwork, which re-parses it.
					valuerAjouter=value;
					payment.setNote(noteEdit.getText().toString());
					payment.save();
					// Re-reads the client so the subtraction starts from the stored balance: 5000
					// minus a 1200 payment saves 3800, which cl then holds for the ticket. A client
					// with no balance yet counts as 0.
					Client client = new Select()
							.from(Client.class)
							.where("clientID = ?", cl.getClientID())
							.executeSingle();
					client.setCreditBalance((client.getCreditBalance() == null ? 0 : client.getCreditBalance()) - payment.getValue());
					client.save();
					cl = client;
					// The dialog only closes the screen; the payment and the balance are already
					// saved at this point.
					impressionTicket();
				}
			}
		});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
	}

	/**
	 * Amount text from the last saved payment. It stays null until OK succeeds, and the dialog
	 * only opens after that.
	 */
	String valuerAjouter;

	void doprintwork(){
		List<Payment> paiments = new Select()
				.all().from(Payment.class)
				.execute();
		for (int i = 0; i < paiments.size(); i++) {
			long value=paiments.get(i).getId();
		}
		// All extras are strings. "valeur" is the typed amount, and "client" is the field text,
		// which for a preset client is cl.toString().
		Intent intentService = new Intent(this, PrintPaimentService.class);
		intentService.putExtra("valeur", ""+valuerAjouter);
		intentService.putExtra("client", clientSp.getText().toString());
		// cl holds the balance after the payment. With 5000 and a 1200 payment, "credit" is
		// "-5000" and "credits" is "-3800".
		intentService.putExtra("credit", ""+((cl.getCreditBalance()+Double.parseDouble(valuerAjouter))*-1));
		intentService.putExtra("credits", ""+(cl.getCreditBalance() * -1));
		startService(intentService);
	}


	private void impressionTicket() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Voulez vous imprimer ?")
				.setPositiveButton("Imprimer", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doprintwork();
						// Finishing right away is fine because the started service runs apart from
						// this activity.
						PaymentWithPrinterActivity.this.finish();
					}
				})
				.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PaymentWithPrinterActivity.this.finish();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up arrow is handled; any other item returns false and is not consumed.
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}
	
}
