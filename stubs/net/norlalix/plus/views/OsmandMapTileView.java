// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import net.norlalix.plus.activities.MapActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map view: no tiles, only the layers, drawn in the order of their z value over a plain
 * background. A point is placed with Web Mercator at the view's zoom; the centre is dragged with a
 * finger and a double tap zooms in.
 */
public class OsmandMapTileView extends View {
	private static final int TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.0511;

	private final List<OsmandMapLayer> layers = new ArrayList<>();
	private final Map<OsmandMapLayer, Float> zOrders = new HashMap<>();
	private final OsmandMapLayer.DrawSettings drawSettings = new OsmandMapLayer.DrawSettings();
	private final GestureDetector gestures;
	private double latitude;
	private double longitude;
	private int zoom = 5;

	public OsmandMapTileView(Context context) {
		super(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				PointF point = new PointF(e.getX(), e.getY());
				for (int i = layers.size() - 1; i >= 0; i--) {
					if (layers.get(i).onSingleTap(point)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				setZoom(zoom + 1);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				PointF point = new PointF(e.getX(), e.getY());
				for (int i = layers.size() - 1; i >= 0; i--) {
					if (layers.get(i).onLongPressEvent(point)) {
						return;
					}
				}
				if (getContext() instanceof MapActivity) {
					((MapActivity) getContext()).showContextMenu(point);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				setLatLon(getLatitudeFromPixel(getHeight() / 2f + distanceY), getLongitudeFromPixel(getWidth() / 2f + distanceX));
				return true;
			}
		});
	}

	/** Adds a layer at its z value and calls its initLayer; a layer already on the map stays as it is. */
	public void addLayer(OsmandMapLayer layer, float zOrder) {
		if (layers.contains(layer)) {
			return;
		}
		int i = 0;
		while (i < layers.size() && zOrders.get(layers.get(i)) <= zOrder) {
			i++;
		}
		layers.add(i, layer);
		zOrders.put(layer, zOrder);
		layer.initLayer(this);
		refreshMap();
	}

	public void removeLayer(OsmandMapLayer layer) {
		if (layers.remove(layer)) {
			zOrders.remove(layer);
			layer.destroyLayer();
			refreshMap();
		}
	}

	/** The layers in drawing order. */
	public List<OsmandMapLayer> getLayers() {
		return Collections.unmodifiableList(layers);
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = Math.max(1, Math.min(20, zoom));
		refreshMap();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatLon(double latitude, double longitude) {
		this.latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		this.longitude = longitude;
		refreshMap();
	}

	public void refreshMap() {
		postInvalidate();
	}

	private double worldSize() {
		return TILE_SIZE * getResources().getDisplayMetrics().density * Math.pow(2, zoom);
	}

	private double worldX(double lon) {
		return (lon + 180) / 360 * worldSize();
	}

	private double worldY(double lat) {
		double r = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat)));
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * worldSize();
	}

	/**
	 * No map rotation is applied in this stub, so x depends on lon alone and lat is ignored here
	 * (y likewise ignores lon); the host's view turns points with the map's rotation.
	 */
	public int getRotatedMapXForPoint(double lat, double lon) {
		return (int) Math.round(worldX(lon) - worldX(longitude) + getWidth() / 2.0);
	}

	public int getRotatedMapYForPoint(double lat, double lon) {
		return (int) Math.round(worldY(lat) - worldY(latitude) + getHeight() / 2.0);
	}

	/** The longitude at a screen x. */
	public double getLongitudeFromPixel(float x) {
		return (worldX(longitude) + x - getWidth() / 2.0) / worldSize() * 360 - 180;
	}

	/** The latitude at a screen y. */
	public double getLatitudeFromPixel(float y) {
		double wy = worldY(latitude) + y - getHeight() / 2.0;
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(238, 236, 228));
		RectF latLonBounds = new RectF((float) getLongitudeFromPixel(0), (float) getLatitudeFromPixel(0),
				(float) getLongitudeFromPixel(getWidth()), (float) getLatitudeFromPixel(getHeight()));
		float tile = (float) (worldSize() / Math.pow(2, zoom));
		float left = (float) (worldX(longitude) - getWidth() / 2.0);
		float top = (float) (worldY(latitude) - getHeight() / 2.0);
		RectF tilesRect = new RectF(left / tile, top / tile, (left + getWidth()) / tile, (top + getHeight()) / tile);
		for (OsmandMapLayer layer : new ArrayList<>(layers)) {
			layer.onDraw(canvas, latLonBounds, tilesRect, drawSettings);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
