/*
 * Records a payment for one client and lowers that client's stored credit balance by the amount.
 * When the launching intent carries extras, the client passed under CLIENT is re-read from storage
 * and locked in the picker; otherwise the picker offers every stored client. The field cl holds
 * the current selection, set at startup or by a dropdown choice. The OK handler needs both cl and
 * a non-empty amount before it saves a Payment, updates the Client and closes the screen. The
 * credit line shows the stored balance with its sign flipped, next to the credit limit.
 */
package dz.geocontact.logistics.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.Payment;
import dz.geocontact.newui.util.FormatageSI;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PaymentWithoutPrinterActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the caller passes a serialized Client; any extras at all switch
     * the screen to the fixed-client mode.
     */
    public static final String CLIENT = "CLIENT";
    private TextView creditText;
    private TextView creditLimitText;
    private Button okBtn;
    private EditText valueEdit;
    private EditText noteEdit;
    private AutoCompleteTextView clientSp;
    /**
     * Backing list of the client dropdown: either just the passed client or every stored client.
     */
    private List<Client> clientList = new ArrayList<>();
    /**
     * Selected client; it stays null until one is passed in or picked, and the OK handler refuses
     * to save while it is null.
     */
    Client cl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        getSupportActionBar().setTitle("Effectuer un paiement");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        okBtn = (Button) findViewById(R.id.payment_btn);
        clientSp = (AutoCompleteTextView) findViewById(R.id.payment_client);
        // Focusing a field clears the "required" error that the OK handler may have set on it.
        clientSp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clientSp.setError(null);
                }
            }
        });
        valueEdit = (EditText) findViewById(R.id.payment_value);
        valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    valueEdit.setError(null);
                }
            }
        });
        noteEdit = (EditText) findViewById(R.id.payment_note);
        creditText = (TextView) findViewById(R.id.payment_credit);
        creditLimitText = (TextView) findViewById(R.id.payment_credit_limit);
        if (getIntent().getExtras() != null) {
            clientList.add((Client) getIntent().getSerializableExtra(PaymentWithoutPrinterActivity.CLIENT));
            // The client is looked up again by clientID, so the balance and limit shown come from
            // storage rather than from the serialized copy in the intent.
            cl = new Select().from(Client.class).where("clientID = ?", ((Client) getIntent().getSerializableExtra(PaymentWithoutPrinterActivity.CLIENT)).getClientID()).executeSingle();
            clientSp.setText(cl.toString());
            if (cl.getCreditBalance() != null) {
                // The balance is negated before formatting, so a stored balance of 1500 is passed
                // as -1500. The limit is shown only when a balance exists.
                creditText.setText(FormatageSI.getFormatPrix((cl.getCreditBalance()) * -1));
                creditLimitText.setText(FormatageSI.getFormatPrix(cl.getCreditLimit()));
            }
            // Disabling the field keeps the passed client from being replaced through the
            // dropdown.
            clientSp.setEnabled(false);
            clientSp.setClickable(false);
        } else {
            // Without extras, the dropdown offers every stored Client.
            clientList = new Select().from(Client.class).execute();
        }
        ArrayAdapter<Client> arrayAdapter = new ArrayAdapter<Client>(this, android.R.layout.simple_dropdown_item_1line, clientList);
        clientSp.setAdapter(arrayAdapter);
        // A tap opens the full dropdown without any typing.
        clientSp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clientSp.showDropDown();
            }
        });
        clientSp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Re-reads the chosen client so its balance is the one currently stored. position
                // indexes the dropdown adapter, which holds only the clients matching the text.
                cl = new Select().from(Client.class).where("clientID = ?", arrayAdapter.getItem(position).getClientID()).executeSingle();
                if (cl.getCreditBalance() != null) {
                    creditText.setText(FormatageSI.getFormatPrix((cl.getCreditBalance()) * -1));
                    creditLimitText.setText(FormatageSI.getFormatPrix(cl.getCreditLimit()));
                }
            }
        });
        // Shows the balance again for a client set at startup; with no client yet, both labels
        // keep their layout text.
        if (cl != null && cl.getCreditBalance() != null) {
            creditText.setText(FormatageSI.getFormatPrix((cl.getCreditBalance()) * -1));
            creditLimitText.setText(FormatageSI.getFormatPrix(cl.getCreditLimit()));
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = valueEdit.getText().toString();
                // The client is checked first, so an empty amount is reported only once a client
                // is set. The amount is checked only for length before it is parsed as a double.
                if (cl == null) {
                    clientSp.setError(getApplicationContext().getString(R.string.field_req));
                } else if (value.length() <= 0) {
                    valueEdit.setError(getApplicationContext().getString(R.string.field_req));
                } else {
                    Payment payment = new Payment();
                    // A random UUID identifies each payment record.
                    payment.setUuid(UUID.randomUUID().toString());
                    payment.setClientID(cl.getClientID());
                    payment.setValue(Double.parseDouble(value));
                    payment.setNote(noteEdit.getText().toString());
                    payment.save();
                    // The payment is saved first. The client is then re-read and its balance
                    // lowered by the amount, so 1000 with a payment of 250 becomes 750. A client
                    // with no balance yet counts as 0.
                    Client client = new Select().from(Client.class).where("clientID = ?", cl.getClientID()).executeSingle();
                    client.setCreditBalance((client.getCreditBalance() == null ? 0 : client.getCreditBalance()) - payment.getValue());
                    client.save();
                    CharSequence text = "Ok";
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(PaymentWithoutPrinterActivity.this, text, duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // The screen closes right after the toast and returns to whatever started it.
                    PaymentWithoutPrinterActivity.this.finish();
                }
            }
        });
        ActionBar actionBar = PaymentWithoutPrinterActivity.this.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    /**
     * The Up arrow acts as the back button. Every other item returns false, so it is left to other
     * handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                PaymentWithoutPrinterActivity.super.onBackPressed();
                ret = true;
                break;
        }
        return ret;
    }
}
