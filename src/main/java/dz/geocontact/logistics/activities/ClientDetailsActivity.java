/*
 * Shows one client's details on a standalone screen. onCreate reads a Client and an optional
 * Entity from the launching intent's extras under CLIENT and ENTITY, then fills four text views.
 * It also enables the action bar's up button, which onOptionsItemSelected turns into a back press.
 */
package dz.geocontact.logistics.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.pro.database.Entity;

public class ClientDetailsActivity extends AppCompatActivity {
    public static final String CLIENT ="CLIENT";

    public static final String ENTITY = "ENTITY";
    private TextView clientRef,clientCridit,category,entityName;
    private Client cl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_details);
        clientRef=(TextView)findViewById(R.id.clientRef);
        clientCridit=(TextView)findViewById(R.id.clientCredit);
        category=(TextView)findViewById(R.id.clientCategory);
        entityName = (TextView) findViewById(R.id.entity_name);
        Bundle extra = getIntent().getExtras();
        // The launching intent must carry extras holding a Client under CLIENT; if either is
        // missing, the calls on extra or cl below throw.
        cl=(Client)extra.getSerializable(CLIENT);

        Entity entity= (Entity) extra.getSerializable(ENTITY);
        if (entity != null) {
            entityName.setText(entity.getTypeName());
        }

        clientRef.setText(cl.getRef());
        // Shows the balance with its sign flipped and two decimals in the default locale, e.g. a
        // stored balance of -150.5 displays as 150.50.
        clientCridit.setText(String.format("%.2f", cl.getCreditBalance()*-1));
        // When the client has no category, the text view keeps whatever text the layout gives it.
        if (cl.getClientCategory()!=null)
            category.setText(cl.getClientCategory());


        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
