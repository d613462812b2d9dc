/*
 * Builds the home screen: a staggered grid of colored tiles that each launch another activity,
 * plus a left navigation drawer that shows the account, connection and GPS state, settings and
 * sync shortcuts, and the last sync time. onCreate calls createDraw first, so the drawer layout
 * and its toggle exist before the header button and menu callbacks use them. It then measures the
 * usable screen, gives 30% of it to the header and the rest to the menu area, and builds a tile
 * list whose order depends on orientation. ItemAdapter sizes each tile from that remaining height
 * and the landscape flag. ItemDrawAdapter recomputes each drawer row's status every time rows are
 * drawn, and opening the drawer forces a redraw.
 */
package dz.geocontact.logistics.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;

import dz.geocontact.R;
import dz.geocontact.activities.MediaActivity;
import dz.geocontact.calendar.CalendarActivity;
import dz.geocontact.calendar.DayPage;
import dz.geocontact.logistics.utils.MenuItem;
import dz.geocontact.newui.activity.EntityListActivity;
import dz.geocontact.newui.activity.ProdactCatalogActivity2;
import dz.geocontact.newui.activity.SurveyListeActivity;
import dz.geocontact.services.LocationService;
import dz.geocontact.sync.SyncPlugin;
import dz.geocontact.util.GeoContactUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.activities.OsmandIntents;

public class MenuNewActivity extends Activity {

	FrameLayout headerLayout;
	LinearLayout menuLayout;
	private ImageView headerLogo;
	private ImageView menuDrawer;
	/**
	 * After onCreate, height holds only the menu area's height (usable height minus the header),
	 * and ItemAdapter divides it to size the tiles.
	 */
	int width;
	int height;
	/**
	 * Set when the measured width exceeds the usable height; it picks both the tile order and the
	 * tile heights.
	 */
	private boolean landscape;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private LinearLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;
	private TextView buildVersion;

	/**
	 * Indices are fixed: 0 account, 1 connection, 2 GPS, 3 settings, 4 sync, 5 last sync.
	 * ItemDrawAdapter and DrawerItemClickListener switch on these positions. The account name is
	 * read once, when the instance is built, and getView reads it again for row 0. Index 5 is
	 * empty so that its row stays hidden until a sync time is written into it.
	 */
	private String[] mDrawerTitles = {
			(GeoContactUtil.getAccountName() != null) ? GeoContactUtil.getAccountName() : "", "Connexion","GPS",
			"Paramètres", "Synchronisation", "" };

	static int conxnType = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_new);

		StaggeredGridView gridView = (StaggeredGridView) findViewById(R.id.grid_view);
		// Must run before the click listener below, which opens mDrawerLayout; that field is
		// assigned only inside createDraw.
		createDraw(savedInstanceState);
		Display displays = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		displays.getSize(size);

		int statusBarHeight = 0;
		// Looks up the system status bar dimension by name; if it is not found, statusBarHeight
		// stays 0 and the full display height is used.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		width = size.x;
		// Example: a 1080x1920 portrait display with a 75px status bar gives width 1080 and height
		// 1845.
		height = size.y - statusBarHeight;

		headerLayout = (FrameLayout) findViewById(R.id.headerID);
		menuLayout = (LinearLayout) findViewById(R.id.menuID);
		headerLogo = (ImageView) findViewById(R.id.headerLogo);
		menuDrawer = (ImageView) findViewById(R.id.menuDrawer);
		ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
		ViewGroup.LayoutParams paramsMenu = menuLayout.getLayoutParams();


		landscape = (width > height) ? true : false;

		// Integer math runs left to right: with height 1845, the header is 1845*30/100 = 553 and
		// the logo is 553*30/100 = 165. The menu area then gets 1845 - 553 = 1292.
		headerLogo.getLayoutParams().height = height * 30 / 100 * 30 / 100;
		params.height = height * 30 / 100;
		height -= height * 30 / 100;
		paramsMenu.height = height;

		menuDrawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		// List order must match the position checks in ItemAdapter.getView: 0 calendar, 1 map, 2
		// forms, 3 and 4 address book and logistics, 5 media, 6 catalog.
		final List<MenuItem> listItem = new ArrayList<MenuItem>();
		listItem.add(new MenuItem("Calendrier", "Calendrier",
				this.getResources().getColor(R.color._800), 0, new Intent(
				this, CalendarActivity.class)));

		listItem.add(new MenuItem("mapActivity", "Carte",
				this.getResources().getColor(R.color._400), 0, new Intent(
				this, MapActivity.class)));

		listItem.add(new MenuItem(this.getString(R.string.fromulaires),
				this.getString(R.string.fromulaires), this.getResources()
				.getColor(R.color._600), 0, new Intent(this,
				SurveyListeActivity.class)));

		// Portrait puts the address book at 3 and logistics at 4, and landscape swaps them.
		// ItemAdapter swaps the icons and heights at those positions in the same way.
		if (!landscape) {
			listItem.add(new MenuItem("Carnet d'adresses",
					"Carnet d'adresses", this.getResources().getColor(
					R.color._300), 0, new Intent(this,
					EntityListActivity.class)));
			listItem.add(new MenuItem("Logistique", "Logistique",
					this.getResources().getColor(R.color._700), 0, new Intent(
					this, CommercialMenuActivity.class)));
		} else {
			listItem.add(new MenuItem("Logistique", "Logistique",
					this.getResources().getColor(R.color._700), 0, new Intent(
					this, CommercialMenuActivity.class)));
			listItem.add(new MenuItem("Carnet d'adresses",
					"Carnet d'adresses \n", this.getResources().getColor(
					R.color._300), 0, new Intent(this,
					EntityListActivity.class)));

		}

		listItem.add(new MenuItem("Média", "Média", this.getResources()
				.getColor(R.color._500), 0, new Intent(this,
				MediaActivity.class)));
		listItem.add(new MenuItem("Catalogue", "Catalogue", this.getResources()
				.getColor(R.color._900), 0, new Intent(this,
				ProdactCatalogActivity2.class)));

		ItemAdapter adapter = new ItemAdapter(listItem);
		gridView.setAdapter(adapter);

			LocationService.Utility
					.isNetworkAvailable(MenuNewActivity.this.getApplicationContext());

	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawer);
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * The toggle consumes taps on the app icon and opens or closes the drawer; any other item
	 * falls through to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finds the drawer views, fills the version label, and attaches the row adapter, the click
	 * listener and the open/close toggle. The drawer is closed only on a fresh start, not on
	 * recreation.
	 */
	public void createDraw(Bundle savedInstanceState) {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_drawer);
		mDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		buildVersion = (TextView) findViewById(R.id.buildVersion);

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Label reads app name, "-", versionName, ".", versionCode. If the package lookup
			// fails, the label keeps its layout text.
			buildVersion.setText(getResources().getString(R.string.app_name) + "-"
					+ pInfo.versionName + "." + pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);
		// Rows come from the mDrawerTitles array as it stood when createDraw ran.
		final ItemDrawAdapter itemDrawAdapter = new ItemDrawAdapter(Arrays.asList(mDrawerTitles));
		// Set the adapter and click listener for the list view
		mDrawerList.setAdapter(itemDrawAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// On open, notifyDataSetChanged redraws the rows, so the connection, GPS and last-sync
		// rows show current state. invalidateOptionsMenu on open and close makes the system call
		// onPrepareOptionsMenu again.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
				itemDrawAdapter.notifyDataSetChanged();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// savedInstanceState is null only on the first creation; after a recreation the drawer
		// keeps its restored state.
		if (savedInstanceState == null) {
			selectItem(0);
		}
	}

	/** Closes the drawer */
	private void selectItem(int position) {
		mDrawerLayout.closeDrawer(mDrawer);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// Every row click closes the drawer first; only rows 3 and 4 also start an activity.
			selectItem(position);
			// 3 is "Paramètres" and 4 is "Synchronisation" in mDrawerTitles. Other rows only close
			// the drawer.
			if(position == 3){
				Intent intent = new Intent(MenuNewActivity.this, OsmandIntents.getSettingsActivity());
				startActivity(intent);
			}
			else if (position == 4) {
				// Opens the system sync settings screen through its intent action string.
				Intent i = new Intent("android.settings.SYNC_SETTINGS");
				startActivity(i);
			}
		}
	}

	class ItemDrawAdapter extends ArrayAdapter<String> {

		List<String> items;

		ItemDrawAdapter(List<String> data) {
			super(MenuNewActivity.this, R.layout.draw_menu_item, data);
			items = new ArrayList<String>(data);
			// With auto-notify off, rows refresh only on an explicit notifyDataSetChanged, which
			// the toggle calls when the drawer opens.
			setNotifyOnChange(false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when given; otherwise a new one is inflated from
			// draw_menu_item.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.draw_menu_item, parent, false);
			}
			final String item = getItem(position);
			TextView text = (TextView) row.findViewById(R.id.textID);
			ImageView img = (ImageView) row.findViewById(R.id.imgID);
			// The title from mDrawerTitles is set first; the status rows (0, 1, 2, 5) then replace
			// it.
			text.setText(item);
			// Cases follow the mDrawerTitles indices.
			switch (position) {
				case 0:
					// With no account name, the whole row is hidden rather than showing an empty
					// label.
					if(GeoContactUtil.getAccountName() == null){
						img.setVisibility(View.GONE);
						text.setVisibility(View.GONE);
					}
					else {
						text.setText(GeoContactUtil.getAccountName());
						img.setBackgroundResource(R.drawable.ic_account_circle);
						img.setVisibility(View.VISIBLE);
						text.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
							.getSystemService(Context.CONNECTIVITY_SERVICE);

					// A null active network means no connection. A network that is neither wifi
					// nor mobile keeps the "Connexion" title and sets no icon.
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork != null) {

						if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
							img.setBackgroundResource(R.drawable.ic_wifi);
							text.setText("Wifi");
						} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
							img.setBackgroundResource(R.drawable.ic_radio_tower);
							text.setText("Mobile");
						}
					}else{
						img.setBackgroundResource(R.drawable.ic_do_not_disturb);
						text.setText("pas de connexion");
					}
					break;
				case 2:
					// Any exception from the location lookup is swallowed, and the row keeps its
					// "GPS" title.
					try {
						LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

						if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							img.setBackgroundResource(R.drawable.ic_gps_fixed_black_24px);
							text.setText("GPS activé");
						} else {
							img.setBackgroundResource(R.drawable.ic_gps_not_fixed_black_24px);
							text.setText("GPS désactivé");
						}
					} catch (Exception e) {

					}
					break;
				case 3:
					img.setBackgroundResource(R.drawable.ic_settings_icon);
					break;
				case 4:
					img.setBackgroundResource(R.drawable.ic_sync);
					break;
				case 5:
					// The row starts hidden. Because its title is empty, it is shown only when a
					// positive last-sync time has been formatted into the text.
					img.setVisibility(View.GONE);
					text.setVisibility(View.GONE);
					long lastSynch = SyncPlugin.getLastSync();
					if (lastSynch > 0) {
						// With this pattern, kk is the hour from 1 to 24, so midnight prints as
						// 24:mm. For example, the output is "Dernière synchronisation
						// le\n05/03/2021 à 14:30".
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy à kk:mm",
								getResources().getConfiguration().locale);
						text.setText("Dernière synchronisation le\n" + df.format(new Date(lastSynch)));
					}
					if (((text.getText().toString()).equals("")) || (text.getText().toString()).isEmpty()) {
						img.setVisibility(View.GONE);
						text.setVisibility(View.GONE);
					} else {
						img.setVisibility(View.VISIBLE);
						text.setVisibility(View.VISIBLE);
						// A set sync-error flag swaps the info icon for the problem icon.
						if (SyncPlugin.ENTITY_SYNC_ERROR.get()) {
							img.setBackgroundResource(R.drawable.ic_report_problem);
						} else {
							img.setBackgroundResource(R.drawable.ic_information_variant);
						}
					}
					break;
				default:
					break;
			}
			return row;
		}
	}

	class ItemAdapter extends ArrayAdapter<MenuItem> {

		List<MenuItem> items;

		ItemAdapter(List<MenuItem> data) {
			super(MenuNewActivity.this, R.layout.new_menu_item, data);
			items = new ArrayList<MenuItem>(data);
			setNotifyOnChange(false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.new_menu_item, parent, false);
			}
			final MenuItem item = getItem(position);
			LinearLayout button = (LinearLayout) row.findViewById(R.id.crm_item_name);
			TextView text = (TextView) row.findViewById(R.id.textID);
			ImageView img = (ImageView) row.findViewById(R.id.imgID);

			ImageView notificationIcon = (ImageView) row.findViewById(R.id.notificationIcon);
			TextView notificationNumber = (TextView) row.findViewById(R.id.notificationNumber);

			// The tile background color comes from the MenuItem built in onCreate.
			button.setBackgroundColor(item.color);
			text.setText(item.name);

			// Tile heights: in portrait, tiles get height/4 except position 4, which gets
			// height/2. In landscape, position 3 gets the full height and the others get height/2.
			// With the 1292px portrait menu area, that is 323 and 646. A 1920x1080 landscape
			// display with a 75px bar leaves 704, giving 352 and 704.
			if (position == 0) {
				if (!landscape)
					row.setMinimumHeight(height / 4);
				else
					row.setMinimumHeight(height / 2);
				img.setBackgroundResource(R.drawable.ic_calendrier_icon_1);

				// The badge shows today's event count and is hidden when the count is zero; the
				// count is queried a second time for the text.
				if (DayPage.getNumberOfTodayEvent() != 0) {
					notificationIcon.setVisibility(View.VISIBLE);
					notificationIcon.setBackgroundResource(R.drawable.icon_notification);
					notificationNumber.setVisibility(View.VISIBLE);
					notificationNumber.setText(String.valueOf(DayPage.getNumberOfTodayEvent()));
				}
				else {
					notificationIcon.setVisibility(View.GONE);
					notificationNumber.setVisibility(View.GONE);
				}
			}

			if (position == 1) {
				if (!landscape)
					row.setMinimumHeight(height / 4);
				else
					row.setMinimumHeight(height / 2);
				img.setBackgroundResource(R.drawable.ic_ic_map_icon);
			}

			if (position == 2) {
				if (!landscape)
					row.setMinimumHeight(height / 4);
				else
					row.setMinimumHeight(height / 2);
				img.setBackgroundResource(R.drawable.ic_historique_icon);
			}
			// Position 3 is the address book in portrait and logistics in landscape, so the icon
			// follows the swapped list order.
			if (position == 3) {
				if (!landscape) {
					row.setMinimumHeight(height / 4);
					img.setBackgroundResource(R.drawable.ic_address_book);
				} else {
					row.setMinimumHeight(height);
					img.setBackgroundResource(R.drawable.ic_delivery_icon);
				}
			}
			if (position == 4) {
				if (!landscape) {
					row.setMinimumHeight(height / 2);
					img.setBackgroundResource(R.drawable.ic_delivery_icon);
				} else {
					row.setMinimumHeight(height / 2);
					img.setBackgroundResource(R.drawable.ic_address_book);
				}
			}

			if (position == 5) {
				if (!landscape)
					row.setMinimumHeight(height / 4);
				else
					row.setMinimumHeight(height / 2);
				img.setBackgroundResource(R.drawable.ic_media_icon);
			}
			if (position == 6) {
				if (!landscape)
					row.setMinimumHeight(height / 4);
				else
					row.setMinimumHeight(height / 2);
				img.setBackgroundResource(R.drawable.ic_catalog_icon);
			}


			// The listener is set on every bind, so a recycled row launches the intent of the item
			// it now shows.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(item.intent);
				}
			});

			return row;
		}
	}
}
