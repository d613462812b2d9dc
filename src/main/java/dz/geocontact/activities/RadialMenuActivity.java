/*
 * Shows the app's home screen as a radial menu whose centre opens the map and whose segments open
 * the address book, history, media and calendar screens; the CRM segment only shows a toast. When
 * the launching intent carries EXIT=true, onCreate closes the application and builds nothing.
 * onResume rebuilds the connection bar (a welcome line with the account name when connected,
 * otherwise a sign-in button) and the sync bar with the last sync time, so both show the current
 * state each time the screen comes back.
 */
package dz.geocontact.activities;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dz.geocontact.R;
import dz.geocontact.calendar.CalendarActivity;
import dz.geocontact.sync.SyncPlugin;
import dz.geocontact.util.GeoContactUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.activities.OsmandIntents;

public class RadialMenuActivity extends Activity { 

	private RadialMenuWidget PieMenu;
	private LinearLayout ll;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		((OsmandApplication)getApplication()).applyTheme(this);
		// The theme is applied before super.onCreate so that it takes effect for the window being
		// created.
		super.onCreate(savedInstanceState);
		// After closeApplication nothing else is set up: the activity is finishing.
		if(getIntent().getBooleanExtra("EXIT", false)) {
			((OsmandApplication)getApplicationContext()).closeApplication(this);
			return;
		}
		((OsmandApplication)getApplicationContext()).getLocationProvider().resumeAllUpdates();
		// Has to be called before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.radial_menu);
		ll = (LinearLayout) findViewById(R.id.container);

		// Entries are attached before the widget is added to the container at the end of onCreate.
		PieMenu = new RadialMenuWidget(getBaseContext());
		PieMenu.setAnimationSpeed(0);
		PieMenu.setIconSize(15, 100);
		PieMenu.setTextSize(13);


		// The centre circle overrides only the icon and the action; tapping it opens the map
		// screen.
		PieMenu.setCenterCircle(new RadialMenuWidget.RadialMenuEntry(){
			public int getIcon() { return R.drawable.splash; }
			public void menuActiviated() 
			{
				Intent mapIndent = new Intent(RadialMenuActivity.this, MapActivity.class);
				startActivityForResult(mapIndent, 0);


			}
		});


		PieMenu.addMenuEntry( new RadialMenuWidget.RadialMenuEntry() { 
			public String getLabel()                            
			{ return "Carnet d'adresse"; }        
			public int getDefaultColor()                            
			{ return Color.rgb(7, 105, 167); }        

			public void menuActiviated() 
			{
				Intent intent = new Intent(RadialMenuActivity.this, EntityListActivity.class);
				intent.putExtra("ACTION", EntityListActivity.ACTION_ACTIVITY);	        
				startActivityForResult(intent, 0);
			}
		});
		// This segment only shows a "coming soon" toast and starts no activity.
		PieMenu.addMenuEntry( new RadialMenuWidget.RadialMenuEntry() { 
			public String getLabel()                            
			{ return "CRM"; }        
			public int getDefaultColor()                            
			{ return Color.rgb(200, 157, 197); }        


			public void menuActiviated() 
			{
				Toast.makeText(RadialMenuActivity.this, "Disponible tr\u00e8s prochainement", Toast.LENGTH_LONG).show();

			}
		});

		PieMenu.addMenuEntry( new RadialMenuWidget.RadialMenuEntry() { 
			public String getLabel()                            
			{ return "Historique"; }        
			public int getDefaultColor()  
			{ return Color.rgb(75, 135, 17); }                              

			public void menuActiviated() 
			{
				Intent mapIndent = new Intent(RadialMenuActivity.this, dz.geocontact.newui.activity.SurveyListeActivity.class);
				startActivityForResult(mapIndent, 0);
			}
		});

		PieMenu.addMenuEntry( new RadialMenuWidget.RadialMenuEntry() { 
			public String getLabel()                            
			{ 

				return "M\u00E9dia"; 

			}        
			public int getDefaultColor()  
			{ return Color.rgb(189, 125, 0); }                              

			public void menuActiviated() 
			{
				Intent mapIndent = new Intent(RadialMenuActivity.this, MediaActivity.class);
				startActivityForResult(mapIndent, 0);
			}
		});
		PieMenu.addMenuEntry( new RadialMenuWidget.RadialMenuEntry() { 
			public String getLabel()                            
			{ 

				return "Calendrier"; 

			}        
			public int getDefaultColor()  
			{ return Color.rgb(123, 43, 23); }                              
			// The only segment that sets its own icon; the others supply only a label and a
			// colour.
			public int getIcon() { return R.drawable.ic_menu_my_calendar; }

			public void menuActiviated() 
			{
				Intent mapIndent = new Intent(RadialMenuActivity.this, CalendarActivity.class);
				startActivityForResult(mapIndent, 0);
			}
		});

		ll.addView(PieMenu);
	}


	/**
	 * Both bars are cleared before being refilled, because onResume runs on every return to this
	 * screen and would otherwise add the same views again.
	 */
	protected void onResume() { 
		super.onResume();
		LinearLayout connection = (LinearLayout) findViewById(R.id.connectionLayout);



		connection.removeAllViews();
		if(GeoContactUtil.isConnected()) {
			TextView tv = new TextView(this);
			tv.setText("Bienvenue ");
			tv.setTextSize(16);
			tv.setTextColor(Color.BLACK);

			connection.addView(tv);
			TextView tv1= new TextView(this);

			// The welcome line shows the account name that GeoContactUtil reports for the
			// connected user.
			tv1.setText(GeoContactUtil.getAccountName());
			tv1.setTypeface(null, Typeface.BOLD);
			tv1.setTextSize(16);
			tv1.setTextColor(Color.BLACK);

			connection.addView(tv1);
			ImageView settingsIcon = new ImageView(this);
			settingsIcon.setImageResource(R.drawable.ic_action_settings);
			settingsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentSettings = new Intent(RadialMenuActivity.this, OsmandIntents.getSettingsActivity());
					startActivity(intentSettings);
				}
			});


			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(16, 0, 16, 0);
			settingsIcon.setLayoutParams(llp);
			connection.addView(settingsIcon);
		} else {
			ImageView settingsIcon = new ImageView(this);
			settingsIcon.setImageResource(R.drawable.ic_action_settings);
			settingsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentSettings = new Intent(RadialMenuActivity.this, OsmandIntents.getSettingsActivity());
					startActivity(intentSettings);
				}
			});


			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(16, 0, 16, 0);
			settingsIcon.setLayoutParams(llp);
			connection.addView(settingsIcon);
			Button btn = new Button(this);
			btn.setText("Connexion");
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the system add-account flow for this account type; the callback never
					// reads the future, so it runs on success or cancellation alike.
					GeoContactUtil.getAccountManager().addAccount("gpcdz.geocontact.pro", null, null, null, RadialMenuActivity.this, 
							new AccountManagerCallback<Bundle>() {

						@Override
						public void run(AccountManagerFuture<Bundle> future) {
							try {

								// Restarting the activity with its own intent rebuilds the screen,
								// so the bar shows the new connection state.
								finish();
								startActivity(getIntent());

							}
							catch ( Exception e ) {
								e.printStackTrace();
							}

						}
					}, null);

				}
			});
			connection.addView(btn);
		}

		LinearLayout synch = (LinearLayout) findViewById(R.id.synchLayout);
		synch.removeAllViews();
		ImageView refreshIcon = new ImageView(this);
		refreshIcon.setImageResource(R.drawable.ic_action_refresh);
		refreshIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The refresh icon opens the system sync settings and does not start a sync here.
				Intent i =new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
				startActivity(i);
			}
		});
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(16, 16, 16, 16);
		refreshIcon.setLayoutParams(llp);
		synch.addView(refreshIcon);
		long lastSynch = SyncPlugin.getLastSync();
		// Formatted with the French locale, for example "05/03/2024 à 14:30"; the value comes
		// straight from SyncPlugin.getLastSync as epoch milliseconds.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy \u00e0 HH:mm", Locale.FRANCE);
		TextView tv = new TextView(this);
		tv.setTextColor(Color.BLACK);
		tv.setText("Derni\u00E8re synchronisation\n" + df.format(new Date(lastSynch)));
		synch.addView(tv);
	}

}
