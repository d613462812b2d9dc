// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.views;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

/** A layer drawn on the map view, in the order of its z value. */
public abstract class OsmandMapLayer {

	/** How the map is drawn (day mode only here). */
	public static class DrawSettings {
	}

	/** Called when the layer is added to the view, before any draw or tap. */
	public abstract void initLayer(OsmandMapTileView view);

	/**
	 * Draws the layer. latLonBounds holds the visible area in degrees (left west, right east, top
	 * north, bottom south), tilesRect the same area in tile numbers at the view's zoom.
	 */
	public abstract void onDraw(Canvas canvas, RectF latLonBounds, RectF tilesRect, DrawSettings settings);

	/** Called when the layer is removed from the view. */
	public abstract void destroyLayer();

	public abstract boolean drawInScreenPixels();

	/** True when the layer consumed the long press. */
	public boolean onLongPressEvent(PointF point) {
		return false;
	}

	/** True when the layer consumed the tap. */
	public boolean onSingleTap(PointF point) {
		return false;
	}
}
