/*
 * Draws stored geofences as translucent magenta polygons with a gray outline once the map zoom
 * reaches startZoom. The fence rows are read from the database into list when the layer is built,
 * and initList can be called again to pick up changes. onDraw parses each fence's GeoJSON text
 * again on every draw and turns its positions into screen pixels through the map view set in
 * initLayer, so initLayer must run before the first draw. The context-menu hooks report no
 * objects, names or locations.
 */
package dz.geocontact.pro.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.activeandroid.query.Select;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

import dz.geocontact.pro.database.GeoFence;

import java.util.List;

import net.norlalix.data.LatLon;
import net.norlalix.plus.views.ContextMenuLayer;
import net.norlalix.plus.views.OsmandMapLayer;
import net.norlalix.plus.views.OsmandMapTileView;

import org.json.JSONException;

public class FenceLayer extends OsmandMapLayer implements ContextMenuLayer.IContextMenuProvider {

    private Paint paint, border;
    private OsmandMapTileView view;
    /**
     * Holds every GeoFence row from the last initList call; each call replaces the whole list
     * rather than merging into it.
     */
    private List<GeoFence> list;
    private Long filter = 0l;
    private static final int startZoom = 6;
    private DisplayMetrics dm;

    public FenceLayer() {
        initList();
    }

    public void initList() {
        list = new Select().from(GeoFence.class).execute();
    }

    @Override
    public void initLayer(OsmandMapTileView view) {
        this.view = view;
        dm = new DisplayMetrics();
        WindowManager wmgr = (WindowManager) view.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        wmgr.getDefaultDisplay().getMetrics(dm);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.MAGENTA);
        // Alpha 100 out of 255 lets the map show through the fill.
        paint.setAlpha(100);
        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);

        border = new Paint();
        border.setColor(Color.GRAY);
        border.setAntiAlias(true);
        border.setStyle(Style.STROKE);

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
        // Below zoom 6 nothing is drawn and no GeoJSON is parsed.
        if (view.getZoom() >= startZoom) {
            for (GeoFence o : list) {
                MultiPolygon object;
                try {
                    // The stored text is expected to be a MultiPolygon; a fence whose text fails
                    // to parse as JSON is logged and skipped, and the remaining fences are still
                    // drawn.
                    object = (MultiPolygon) GeoJSON.parse(o.getGeojson());
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // only the outer ring of each polygon is drawn
                for (Polygon p : object.getPolygons()) {
                    Path path = new Path();
                    // The ring's head starts the path with moveTo, and every later position is
                    // joined to it with lineTo.
                    Position head = p.getRings().get(0).getHead();
                    path.moveTo(view.getRotatedMapXForPoint(head.getLatitude(), head.getLongitude()),
                            view.getRotatedMapYForPoint(head.getLatitude(), head.getLongitude()));
                    // Removing the head leaves only the remaining positions for the loop below;
                    // this changes only the object parsed for this draw, because the stored text
                    // is parsed again next time.
                    p.getRings().get(0).removePosition(head);
                    for (Position pos : p.getRings().get(0).getPositions()) {
                        double lat = pos.getLatitude();
                        double lon = pos.getLongitude();
                        path.lineTo(view.getRotatedMapXForPoint(lat, lon), view.getRotatedMapYForPoint(lat, lon));
                    }
                    // close joins the last point back to the head, so the outline is closed even
                    // if the ring does not repeat its first position.
                    path.close();
                    // The fill is drawn first and the stroke second, so the gray outline sits on
                    // top of the fill.
                    canvas.drawPath(path, paint);
                    canvas.drawPath(path, border);
                }
            }
        }
    }

    @Override
    public boolean onLongPressEvent(PointF point) {
        return false;
    }

    @Override
    public String getObjectDescription(Object o) {
        return null;
    }

    @Override
    public String getObjectName(Object o) {
        return null;
    }

    @Override
    public void collectObjectsFromPoint(PointF point, List<Object> res) {
    }

    @Override
    public LatLon getObjectLocation(Object o) {
        return null;
    }

    public void setFilter(Long id) {
        filter = id;
    }

}
