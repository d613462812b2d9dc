package dz.geocontact.newui.activity;

import android.content.ContentResolver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.Toast;

import dz.geocontact.R;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.util.GeoContactUtil;

import net.norlalix.access.AccessibleToast;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.views.OsmandMapLayer;
import net.norlalix.plus.views.OsmandMapTileView;

/**
 * Moves one entity: while on the map it shows the entity's marker, and the next tap on the map
 * puts the entity at the tapped place, saves it for the entity sync and removes the layer.
 */
public class RelocateLayer extends OsmandMapLayer {

    // Above every other layer, so the tap reaches this layer first.
    private static final float Z_ORDER = 9f;

    private final MapActivity activity;
    private OsmandMapTileView view;
    private Entity entity;
    private Paint paint, border;
    private float radius;

    public RelocateLayer(MapActivity activity) {
        this.activity = activity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /**
     * Adds the layer to the map view of the activity; it does nothing without an entity.
     */
    public void addToMapActivity() {
        if (entity == null) {
            return;
        }
        activity.getMapView().addLayer(this, Z_ORDER);
        AccessibleToast.makeText(activity, activity.getString(R.string.relacte_poi) + " : " + entity.getToShow(),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void initLayer(OsmandMapTileView view) {
        this.view = view;
        radius = 13 * view.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.FILL);

        border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(Color.RED);
        border.setStrokeWidth(3f);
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
        if (entity == null) {
            return;
        }
        int x = view.getRotatedMapXForPoint(entity.getLatitude(), entity.getLongitude());
        int y = view.getRotatedMapYForPoint(entity.getLatitude(), entity.getLongitude());
        paint.setColor(entity.getColor());
        canvas.drawRect(x - radius, y - radius, x + radius, y + radius, paint);
        canvas.drawRect(x - radius, y - radius, x + radius, y + radius, border);
    }

    @Override
    public boolean onSingleTap(PointF point) {
        if (entity == null) {
            return false;
        }
        entity.setLatitude(view.getLatitudeFromPixel(point.y));
        entity.setLongitude(view.getLongitudeFromPixel(point.x));
        // Unsent rows (synch = 0) are the ones the entity sync uploads.
        entity.setSynch(false);
        entity.save();

        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        ContentResolver.requestSync(GeoContactUtil.getAccount(), "dz.geocontact.sync.entity", extras);

        AccessibleToast.makeText(activity, "POI enregistré", Toast.LENGTH_SHORT).show();
        entity = null;
        view.removeLayer(this);
        return true;
    }

}
