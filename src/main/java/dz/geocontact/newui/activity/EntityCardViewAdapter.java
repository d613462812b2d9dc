package dz.geocontact.newui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import dz.geocontact.R;
import dz.geocontact.newui.entity.EntityActivity;
import dz.geocontact.newui.util.CursorRecyclerAdapter;
import dz.geocontact.newui.util.FormatageSI;

import java.util.HashMap;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.MapActivity;

/**
 * Binds entity rows into selectable cards. A tap on the thumbnail toggles selection. While
 * anything is selected, a tap on the card toggles it as well instead of opening the entity.
 */
public class EntityCardViewAdapter extends CursorRecyclerAdapter<EntityCardViewAdapter.viewHolder> {


    RecyclerView mRecyclerView;


    /**
     * Selection is keyed by adapter position, with the entity uuid as value. A key refers to
     * whatever row sits at that position in the current cursor.
     */
    HashMap<Integer, String> checkedList;

    /**
     * Null means no known position, and the distance and direction views are hidden.
     */
    Location currentLocation;

    private EntityListActivity activity;


    /**
     * Constructor.
     */
    public EntityCardViewAdapter(EntityListActivity activity, Cursor cursor, RecyclerView mRecyclerView, Location location) {
        super(cursor);
        this.mRecyclerView = mRecyclerView;

        this.activity = activity;
        checkedList = new HashMap<Integer, String>();
        this.currentLocation = location;
    }

    @Override
    public viewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflate the custom layout
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.custom_card_view, viewGroup, false);
        // Return a new holder instance
        return new viewHolder(v);
    }

    /**
     * The onBindViewHolder method will be called by the adapter to set the data contained in the
     * cursor to the custom view holder widgets in the custom layout.
     * <p>
     * This method should update the contents of the CustomViewHolder.itemView to reflect
     * the item at the given position.
     * <p>
     * Note that the cursor is already moved to the correct position.
     */
    @Override
    public void onBindViewHolder(final viewHolder holder, final Cursor cursor, final int position) {


        // Get the current entity

        String toShow = cursor.getString(cursor.getColumnIndex("toShow"));


        holder.title.setText(toShow);
        holder.description.setText(cursor.getString(cursor.getColumnIndex("typeName")));



        final String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        final Long entityId = cursor.getLong(cursor.getColumnIndex("entityId"));


        final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));


        if (currentLocation != null) {

            // Get the location of each entity and calculate theirs distance toward the current location.
            double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double lon = cursor.getDouble(cursor.getColumnIndex("longitude"));



            // distanceBetween writes the distance in metres to index 0 and the initial bearing in
            // degrees to index 1 when the array has at least two slots.
            float[] mResults = new float[2];
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                    lat, lon, mResults);
            float distance = mResults[0];
            float bearing = mResults[1];


            //distance in meter


            if (distance <= 999)
                holder.distanceTv.setText(FormatageSI.getFormatDistanceEnMetre(distance));
            else


                holder.distanceTv.setText(FormatageSI.getFormatDistanceEnKiloMetre(distance));


                holder.directionImage.setRotation(bearing);
                holder.distanceTv.setVisibility(View.VISIBLE);
                holder.directionImage.setVisibility(View.VISIBLE);



        } else {
            holder.distanceTv.setVisibility(View.GONE);
            holder.directionImage.setVisibility(View.GONE);
        }

        // A selected row shows a check box on a transparent background in place of its thumbnail.
        if (checkedList.containsKey(position)) {
            holder.imgThumbnail.setImageResource(R.drawable.ic_check_box_white_24px);
            holder.imgThumbnail.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.imgThumbnail.setImageDrawable(getEntityThumbnail(cursor));
        }

        holder.imgThumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // position and uuid are the values captured at bind time.
                onThumbnailClick(position, uuid);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemViewClick(position, uuid);
            }
        });


        holder.directionImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDirectionImageClick(latitude, longitude, toShow);
            }
        });

    }

    /**
     * Start an activity that shows the position of this entity on a map/
     *
     * @param lat    : The entity latitude.
     * @param lon    : The entity longitude.
     * @param toShow : the entity name.
     */
    private void onDirectionImageClick(double lat, double lon, String toShow) {

         // The application object must be an OsmandApplication, or this cast throws.
         OsmandApplication app = (OsmandApplication) activity.getApplication();

        int zoom = 14;

        // The target point and name go into the map settings first, then the map activity is
        // brought to the front.
        app.getSettings().setMapLocationToShow(lat,
                lon,
                zoom,
                null,
                toShow,
                null
        );

        MapActivity.launchMapActivityMoveToTop(activity);
    }

    /**
     * Mark the corresponding entity in the entity list's activity
     * as checked. It will show a check box image as its thumbnail.
     *
     * @param position : The checked position in the adapter.
     * @param uuid     : the entity uuid.
     */
    private void onThumbnailClick(int position, String uuid) {

        setPositionChecked(position, uuid);

    }


    /**
     * Set the entity as checked/unchecked according
     * to its current state.
     */

    private void setPositionChecked(int position, String uuid) {

        // This is a toggle: an absent position is added and a present one removed, so two calls
        // for one position restore the original state.
        if (!checkedList.containsKey(position)) {
            checkedList.put(position, uuid);
        } else {
            checkedList.remove(position);
        }

        // The menu action shows only while at least one entity is selected.
        if (!checkedList.isEmpty())
            activity.showEnetInMenu(true);
        else
            activity.showEnetInMenu(false);
        // Rebinds just this row so its thumbnail switches between the check box and the picture.
        notifyItemChanged(position);
    }


    private void onItemViewClick(int position, String uuid) {

        // Once any entity is selected, a card tap extends or shrinks the selection instead of
        // opening the entity.
        if (!checkedList.isEmpty()) {
            setPositionChecked(position, uuid);

        } else {

            // Start the activity.
            Intent intent = new Intent(activity, EntityActivity.class);
            Bundle bundle = new Bundle();

            bundle.putString("ENTITY_UUID", uuid);
            bundle.putInt("MODE", EntityActivity.MODE_VIEW);

            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Provide a reference to the type of views that you are using
     * (custom viewholder)
     */
    class viewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public ImageView imgThumbnail;
        public TextView distanceTv;
        public ImageView directionImage;

        public viewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            imgThumbnail = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            distanceTv = (TextView) itemView.findViewById(R.id.textView2);
            directionImage = (ImageView) itemView.findViewById(R.id.actions_button);
        }

    }

    /**
     * Get the entity drawable image or its first letter if
     * the drawable image is null.
     *
     * @param cursor : the entity cursor
     * @return a drawable image.
     */
    private Drawable getEntityThumbnail(Cursor cursor) {

        // The photo column may carry a data URI prefix before the Base64 text.
        String encoded = cursor.getString(cursor.getColumnIndex("photo"));

        if (encoded != null) {

            // Everything after the first comma is decoded, so "data:image/png;base64,XXXX" keeps
            // "XXXX". With no comma, indexOf gives -1, plus 1 gives 0, and the whole string is
            // decoded.
            String encodedImg = encoded.substring(encoded.indexOf(",") + 1);
            byte[] decodedString = Base64.decode(encodedImg, Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are not a readable image.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            return new BitmapDrawable(activity.getResources(), decodedByte);

        } else {

            String toShow;

            if (cursor.getString(cursor.getColumnIndex("toShow")) != null &&
                    !cursor.getString(cursor.getColumnIndex("toShow")).equals(""))

                toShow = cursor.getString(cursor.getColumnIndex("toShow")).substring(0, 1).toUpperCase();

            else
                toShow = "?";

            return TextDrawable.builder()
                    .buildRoundRect(toShow, cursor.getInt(cursor.getColumnIndex("color")), 10);
        }
    }

    /**
     * Rebinds every row so distances and bearings follow the new location.
     */
    public void setLocation(Location location) {
        currentLocation = location;
        notifyDataSetChanged();
    }


    /**
     * Callers get the live map, so changing it changes which rows count as selected.
     */
    public HashMap getListSelectEntity() {
        return checkedList;
    }

    /**
     * Empties the selection and rebinds all rows so every check box reverts to its thumbnail.
     */
    public void clearListSelectEntity() {
        checkedList.clear();
        notifyDataSetChanged();
    }

}
