// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.activities;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.norlalix.Location;
import net.norlalix.data.LatLon;
import net.norlalix.plus.ApplicationMode;
import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandPlugin;
import net.norlalix.plus.OsmandSettings;
import net.norlalix.plus.routing.RoutingHelper;
import net.norlalix.plus.views.ContextMenuLayer.IContextMenuProvider;
import net.norlalix.plus.views.OsmandMapLayer;
import net.norlalix.plus.views.OsmandMapTileView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The map screen: a FrameLayout holding the map view. At creation every enabled plug-in gets
 * mapActivityCreate, then registerLayers and updateLayers. A long press opens the plug-ins' context
 * menu for the point (or the object under it); the options menu holds the plug-ins' layer items.
 * It is an AppCompatActivity so that the plug-ins' support AlertDialogs work on it and the options
 * menu has its action bar button; the plug-ins use only the Activity API on it.
 */
public class MapActivity extends AppCompatActivity {
	private static final int ZOOM_IN = 1000000;
	private static final int ZOOM_OUT = 1000001;

	/** Views that plug-ins add over the map. */
	public List<View> accessibleContent = new ArrayList<>();

	private OsmandMapTileView mapView;
	private ContextMenuAdapter layersAdapter;
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(android.location.Location location) {
			mapView.refreshMap();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		mapView = new OsmandMapTileView(this);
		frame.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(frame);
		OsmandPlugin.onMapActivityCreate(this);
		OsmandPlugin.refreshLayers(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		OsmandSettings settings = getMyApplication().getSettings();
		LatLon l = settings.getLastKnownMapLocation();
		mapView.setLatLon(l.getLatitude(), l.getLongitude());
		mapView.setZoom(settings.getLastKnownMapZoom());
		try {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
		} catch (SecurityException | IllegalArgumentException e) {
			// no permission or no GPS: the map is redrawn on touch only
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		getMyApplication().getSettings().setLastKnownMapLocation(mapView.getLatitude(), mapView.getLongitude(),
				mapView.getZoom());
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
	}

	public OsmandMapTileView getMapView() {
		return mapView;
	}

	public OsmandApplication getMyApplication() {
		return (OsmandApplication) getApplication();
	}

	/** Sets the route target and mode; no route is computed or followed. */
	public void followRoute(ApplicationMode mode, LatLon to, List<LatLon> intermediates, Location from,
			RoutingHelper.GPXRouteParams gpxRoute) {
		getMyApplication().getSettings().APPLICATION_MODE.set(mode);
		getMyApplication().getRoutingHelper().setFinalAndCurrentLocation(to,
				intermediates != null ? intermediates : new ArrayList<LatLon>(), from, gpxRoute);
		mapView.refreshMap();
	}

	public static void launchMapActivityMoveToTop(Context context) {
		Intent intent = new Intent(context, MapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Long press at a screen point: the objects of the context-menu layers there are collected; with
	 * several a list asks which one, then the menu opens for it (or for the bare point).
	 */
	public void showContextMenu(PointF point) {
		final List<Object> objects = new ArrayList<>();
		final List<IContextMenuProvider> providers = new ArrayList<>();
		for (OsmandMapLayer layer : mapView.getLayers()) {
			if (layer instanceof IContextMenuProvider) {
				((IContextMenuProvider) layer).collectObjectsFromPoint(point, objects);
				while (providers.size() < objects.size()) {
					providers.add((IContextMenuProvider) layer);
				}
			}
		}
		final double lat = mapView.getLatitudeFromPixel(point.y);
		final double lon = mapView.getLongitudeFromPixel(point.x);
		if (objects.size() <= 1) {
			showContextMenu(lat, lon, objects.isEmpty() ? null : objects.get(0),
					providers.isEmpty() ? null : providers.get(0));
			return;
		}
		String[] names = new String[objects.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = providers.get(i).getObjectName(objects.get(i));
		}
		new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showContextMenu(lat, lon, objects.get(which), providers.get(which));
			}
		}).show();
	}

	private void showContextMenu(double lat, double lon, Object selectedObj, IContextMenuProvider provider) {
		String title = String.format(Locale.US, "%.5f, %.5f", lat, lon);
		if (selectedObj != null) {
			LatLon l = provider.getObjectLocation(selectedObj);
			if (l != null) {
				lat = l.getLatitude();
				lon = l.getLongitude();
			}
			String name = provider.getObjectName(selectedObj);
			title = name != null ? name : title;
		}
		final ContextMenuAdapter adapter = new ContextMenuAdapter(this);
		OsmandPlugin.registerMapContextMenu(this, lat, lon, adapter, selectedObj);
		if (adapter.length() == 0) {
			return;
		}
		new AlertDialog.Builder(this).setTitle(title)
				.setAdapter(adapter.createListAdapter(this, android.R.layout.simple_list_item_1),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ContextMenuAdapter.OnContextMenuClick click = adapter.getClickAdapter(which);
								if (click != null) {
									click.onContextMenuClick(adapter.getItemId(which), which, false, dialog);
								}
							}
						}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/** The plug-ins' layer items (checkable when they have a state), then zoom in and out. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		layersAdapter = new ContextMenuAdapter(this);
		OsmandPlugin.registerLayerContextMenu(mapView, layersAdapter, this);
		for (int i = 0; i < layersAdapter.length(); i++) {
			MenuItem item = menu.add(Menu.NONE, i, Menu.NONE, layersAdapter.getItemName(i));
			if (layersAdapter.getSelection(i) != -1) {
				item.setCheckable(true).setChecked(layersAdapter.getSelection(i) == 1);
			}
		}
		menu.add(Menu.NONE, ZOOM_IN, Menu.NONE, "Zoom +");
		menu.add(Menu.NONE, ZOOM_OUT, Menu.NONE, "Zoom -");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos == ZOOM_IN || pos == ZOOM_OUT) {
			mapView.setZoom(mapView.getZoom() + (pos == ZOOM_IN ? 1 : -1));
			return true;
		}
		if (layersAdapter == null || pos < 0 || pos >= layersAdapter.length()) {
			return super.onOptionsItemSelected(item);
		}
		ContextMenuAdapter.OnContextMenuClick click = layersAdapter.getClickAdapter(pos);
		if (click != null) {
			click.onContextMenuClick(layersAdapter.getItemId(pos), pos, layersAdapter.getSelection(pos) != 1, null);
		}
		supportInvalidateOptionsMenu();
		mapView.refreshMap();
		return true;
	}
}
