// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.views;

import android.graphics.PointF;

import net.norlalix.data.LatLon;

import java.util.List;

/** Holder of the interface through which layers offer their objects to the map's context menu. */
public class ContextMenuLayer {

	public interface IContextMenuProvider {
		/** Adds the layer's objects at the screen point to res. */
		void collectObjectsFromPoint(PointF point, List<Object> res);

		LatLon getObjectLocation(Object o);

		String getObjectDescription(Object o);

		String getObjectName(Object o);
	}
}
