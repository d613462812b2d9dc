/*
 * Draws the stored surveys as blue circles with a gray outline from zoom 6 up, and supplies them
 * to the map's context menu when the user taps near one. The survey list is read from the database
 * when the layer is built and re-read only by initList; setFilter narrows both drawing and tap
 * hits to one questionnaire. initLayer must run before onDraw or any tap lookup, since it sets the
 * view and the display density both rely on.
 */
package dz.geocontact.pro.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.activeandroid.query.Select;

import dz.geocontact.pro.database.Survey;

import java.util.List;

import net.norlalix.data.LatLon;
import net.norlalix.plus.views.ContextMenuLayer;
import net.norlalix.plus.views.OsmandMapLayer;
import net.norlalix.plus.views.OsmandMapTileView;

public class GQGLayer extends OsmandMapLayer implements ContextMenuLayer.IContextMenuProvider {

    private Paint paint, border;
    private OsmandMapTileView view;
    private List<Survey> list;
    /**
     * 0 means no filter; isShown treats null the same.
     */
    private Long filter = 0l;
    /**
     * Below this zoom nothing is drawn or hit, and getRadiusPoi returns 0.
     */
    private static final int startZoom = 6;
    private DisplayMetrics dm;

    public GQGLayer() {
        initList();
    }

    /**
     * Reads the surveys that have a position (latitude and longitude not both 0). Later database
     * changes appear only after this is called again.
     */
    public void initList() {
        // A survey is kept when either coordinate is non-zero, e.g. latitude 0 with longitude
        // 3.05.
        list = new Select().from(Survey.class).where("latitude <> ? OR longitude <> ?", 0, 0).execute();
    }

    @Override
    public void initLayer(OsmandMapTileView view) {
        this.view = view;
        dm = new DisplayMetrics();
        WindowManager wmgr = (WindowManager) view.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        // The density read here scales the radii of getRadiusPoi from dp to pixels.
        wmgr.getDefaultDisplay().getMetrics(dm);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.rgb(0, 120, 200));
        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);

        border = new Paint();
        border.setColor(Color.GRAY);
        border.setAntiAlias(true);
        border.setStyle(Style.STROKE);

    }

    /**
     * A square hit box of twice the radius on each side: radius 16 px gives a hit when the tap is
     * within 32 px of the centre on both axes.
     */
    private boolean calculateBelongs(int ex, int ey, int objx, int objy, int radius) {
        return Math.abs(objx - ex) <= radius * 2 && Math.abs(ey - objy) <= radius * 2;
    }

    /**
     * A filter of 0 shows every survey, and any other value shows only the surveys of the
     * questionnaire with that questId.
     */
    private boolean isShown(Survey o) {
        return filter == null || filter == 0
                || (o.getQuestId() != null && o.getQuestId().longValue() == filter.longValue());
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
            // Computed once per frame, as the zoom is the same for every survey.
            int radius = getRadiusPoi(view.getZoom());
            for (Survey o : list) {
                // Surveys outside the visible lat/lon bounds are skipped; top is the larger
                // latitude and bottom the smaller.
                if (isShown(o)
                        && (o.getLatitude() >= latLonBounds.bottom) && (o.getLatitude() <= latLonBounds.top)
                        && (o.getLongitude() >= latLonBounds.left) && (o.getLongitude() <= latLonBounds.right)) {
                    int x = view.getRotatedMapXForPoint(o.getLatitude(), o.getLongitude());
                    int y = view.getRotatedMapYForPoint(o.getLatitude(), o.getLongitude());
                    // Circles, so surveys are told apart from the square entities.
                    canvas.drawCircle(x, y, radius, paint);
                    canvas.drawCircle(x, y, radius, border);
                }
            }
        }
    }

    @Override
    public boolean onLongPressEvent(PointF point) {
        return false;
    }

    /**
     * Tap hits test only the pixel box around each shown survey, with no lat/lon bounds check, and
     * append to res so other layers' results are kept.
     */
    public void getSurveysFromPoint(PointF point, List<? super Survey> res) {
        if (view.getZoom() < startZoom) {
            return;
        }
        int r = getRadiusPoi(view.getZoom());
        int ex = (int) point.x;
        int ey = (int) point.y;
        for (Survey n : list) {
            if (!isShown(n)) {
                continue;
            }
            int x = view.getRotatedMapXForPoint(n.getLatitude(), n.getLongitude());
            int y = view.getRotatedMapYForPoint(n.getLatitude(), n.getLongitude());
            if (calculateBelongs(ex, ey, x, y, r)) {
                res.add(n);
            }
        }
    }

    @Override
    public String getObjectDescription(Object o) {
        // Non-surveys give null, leaving them to other providers; name and description are the
        // same label.
        return o instanceof Survey ? getLabel((Survey) o) : null;
    }

    @Override
    public String getObjectName(Object o) {
        return o instanceof Survey ? getLabel((Survey) o) : null;
    }

    private String getLabel(Survey survey) {
        // Gives "Visit : Shop" with an entity name, or just "Visit" without one.
        return survey.getEntityName() != null ? survey.getQuestName() + " : " + survey.getEntityName()
                : survey.getQuestName();
    }

    @Override
    public void collectObjectsFromPoint(PointF point, List<Object> res) {
        getSurveysFromPoint(point, res);
    }

    @Override
    public LatLon getObjectLocation(Object o) {
        return o instanceof Survey ? new LatLon(((Survey) o).getLatitude(),
                ((Survey) o).getLongitude()) : null;
    }

    /**
     * Pixel radius: zoom 16 on density 2 gives 9 × 2 = 18; the int cast truncates, so zoom 15 on
     * density 1.5 gives 12.
     */
    public int getRadiusPoi(int zoom) {
        int r;
        if (zoom < startZoom) {
            r = 0;
        } else if (zoom <= 15) {
            r = 8;
        } else if (zoom == 16) {
            r = 9;
        } else if (zoom == 17) {
            r = 10;
        } else {
            r = 11;
        }
        return (int) (r * dm.density);
    }

    /**
     * Takes effect at the next draw and next tap lookup.
     */
    public void setFilter(Long id) {
        filter = id;
    }

}
