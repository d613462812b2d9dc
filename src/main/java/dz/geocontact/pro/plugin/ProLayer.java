/*
 * Draws database entities as colored squares on the map and shows their details when tapped.
 * initLayer starts loader 324345, and its EntityLoader replaces list with the delivered Entity
 * rows; until data arrives, nothing is drawn or found. onDraw and getEntitiesFromPoint share the
 * same type filter and the zoom-dependent radius from getRadiusPoi. The tap handler and the
 * context-menu provider both go through getEntitiesFromPoint. initLayer must run before any
 * drawing or hit-testing, because it sets the view and the display density used for pixel sizes.
 */
package dz.geocontact.pro.plugin;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.activeandroid.loader.ModelLoader;

import dz.geocontact.pro.database.Entity;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.access.AccessibleToast;
import net.norlalix.data.LatLon;
import net.norlalix.plus.views.ContextMenuLayer;
import net.norlalix.plus.views.OsmandMapLayer;
import net.norlalix.plus.views.OsmandMapTileView;

public class ProLayer extends OsmandMapLayer implements ContextMenuLayer.IContextMenuProvider {

    private Paint paint, border;
    private OsmandMapTileView view;
    /**
     * Filled only by EntityLoader and empty until its first delivery.
     */
    private List<Entity> list = new ArrayList<>();
    /**
     * A value of 0 means no type filter; any other value keeps only entities whose typeId equals
     * it.
     */
    private Long filter = 0l;
    private static final int startZoom = 6;
    private DisplayMetrics dm;

    @Override
    public void initLayer(OsmandMapTileView view) {
        // The view's context is cast to Activity to reach its LoaderManager, so the layer must be
        // attached to a view whose context is an Activity.
        this.view = view;
        ((Activity) view.getContext()).getLoaderManager().
                initLoader(324345, null,
                new EntityLoader((Activity) view.getContext()));
        // getRadiusPoi multiplies by the density stored here, so radius is not available until
        // this line has run.
        dm = new DisplayMetrics();
        WindowManager wmgr = (WindowManager) view.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        wmgr.getDefaultDisplay().getMetrics(dm);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2f);
        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);

        border = new Paint();
        border.setColor(Color.GRAY);
        border.setAntiAlias(true);
        border.setStyle(Style.STROKE);

    }

    /**
     * Returns true when the point lies in a square of half-width 2*radius around the object, which
     * is twice the half-width of the drawn square. For example, with radius 20, an object at
     * (100,100) is hit by a tap at (139,60) but not by one at (141,100).
     */
    private boolean calculateBelongs(int ex, int ey, int objx, int objy, int radius) {
        return Math.abs(objx - ex) <= radius * 2 && Math.abs(ey - objy) <= radius * 2;
    }

    @Override
    public void destroyLayer() {
    }

    @Override
    public boolean drawInScreenPixels() {
        return true;
    }

    @Override
    public void onDraw(Canvas canvas, RectF latLonBounds, RectF tilesRect, DrawSettings nightMode) {
        if (view.getZoom() >= startZoom) {
            int radius = getRadiusPoi(view.getZoom());
            for (Entity o : list) {
                // The type filter is checked first. Then only entities whose latitude lies between
                // bottom and top and whose longitude lies between left and right are projected and
                // drawn.
                if ((!(filter != 0 && o.getTypeId() != filter.longValue())
                        &&
                        (o.getLatitude() >= latLonBounds.bottom) && (o.getLatitude() <= latLonBounds.top)
                        && (o.getLongitude() >= latLonBounds.left) && (o.getLongitude() <= latLonBounds.right))) {
                    int x = view.getRotatedMapXForPoint(o.getLatitude(), o.getLongitude());
                    int y = view.getRotatedMapYForPoint(o.getLatitude(), o.getLongitude());
                    // The fill paint is shared by all entities, so its color is set to each
                    // entity's color before drawing.
                    paint.setColor(o.getColor());
                    canvas.drawRect(x - radius, y - radius, x + radius, y + radius, paint);
                    // The outline uses the same square and is drawn after the fill.
                    canvas.drawRect(x - radius, y - radius, x + radius, y + radius, border);
                }
            }
        }
    }

    @Override
    public boolean onLongPressEvent(PointF point) {
        return false;
    }

    public void getEntitiesFromPoint(PointF point, List<? super Entity> res) {
        int r = getRadiusPoi(view.getZoom());
        int ex = (int) point.x;
        int ey = (int) point.y;
        // Unlike onDraw, this checks no lat/lon bounds; the pixel box alone decides a hit.
        for (Entity n : list) {
            int x = view.getRotatedMapXForPoint(n.getLatitude(), n.getLongitude());
            int y = view.getRotatedMapYForPoint(n.getLatitude(), n.getLongitude());
            // As in onDraw, a non-zero filter leaves out the entities of other types.
            if (!(filter != 0 && n.getTypeId() != filter.longValue()) && calculateBelongs(ex, ey, x, y, r)) {
                res.add(n);
            }
        }
    }

    @Override
    public boolean onSingleTap(PointF point) {
        List<Entity> clients = new ArrayList<Entity>();
        getEntitiesFromPoint(point, clients);
        // When no entity is hit, returning false lets other handlers process the tap.
        if (!clients.isEmpty()) {
            StringBuilder res = new StringBuilder();
            int i = 0;
            for (Entity client : clients) {
                if (i++ > 0) {
                    // A blank line separates entries when several entities lie under the tap.
                    res.append("\n\n");
                }
                res.append(client.getTypeName() + " : " +  client.getToShow());
            }
            AccessibleToast.makeText(view.getContext(), res.toString(), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    @Override
    public String getObjectDescription(Object o) {
        return o instanceof Entity ? ((Entity) o).getTypeName() + " : " +  ((Entity) o).getToShow() : null;
    }

    @Override
    public String getObjectName(Object o) {
        return o instanceof Entity ? ((Entity) o).getTypeName() + " : " +  ((Entity) o).getToShow() : null;
    }

    @Override
    public void collectObjectsFromPoint(PointF point, List<Object> res) {
        getEntitiesFromPoint(point, res);
    }

    @Override
    public LatLon getObjectLocation(Object o) {
        return o instanceof Entity ? new LatLon(((Entity) o).getLatitude(),
                ((Entity) o).getLongitude()) : null;
    }

    /**
     * Picks a size by zoom and scales it by display density: 0 below startZoom, 10 up to zoom 15,
     * 11 at 16, 12 at 17, and 13 above. For example, zoom 16 at density 2.0 gives 22 pixels, so
     * the marker is 44 pixels wide and the tap box is 88 pixels wide.
     */
    public int getRadiusPoi(int zoom) {
        int r;
        if (zoom < startZoom) {
            r = 0;
        } else if (zoom <= 15) {
            r = 10;
        } else if (zoom == 16) {
            r = 11;
        } else if (zoom == 17) {
            r = 12;
        } else {
            r = 13;
        }
        
        // The cast truncates, so 13 at density 1.5 gives 19, not 20.
        return (int) (r * dm.density);
    }

    public void setFilter(Long id) {
        filter = id;
    }

    //Loader for Entitys
    class EntityLoader implements LoaderManager.LoaderCallbacks<List<Entity>> {
        private Activity activity;

        EntityLoader(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Loader<List<Entity>> onCreateLoader(int id, Bundle bundle) {
            return new ModelLoader<Entity>(activity, Entity.class, true);
        }

        @Override
        public void onLoadFinished(Loader<List<Entity>> loader, List<Entity> data) {
            // Each delivery replaces the whole list instead of adding to it.
            list.clear();
            list.addAll(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Entity>> listLoader) {
            // After a reset, the layer draws and finds nothing until new data arrives.
            list.clear();

        }
    }

}
