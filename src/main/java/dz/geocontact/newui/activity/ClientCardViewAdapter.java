/*
 * Binds rows of the Client table into card views and opens a client's details when a card is
 * tapped. onBindViewHolder fills each card from the cursor row (id, ref, category, credit limit
 * and balance) and hides the distance and direction widgets. getEntityThumbnail builds a rounded
 * letter badge from ref, with a colour drawn at random from the eight colours the constructor
 * loads. The click listener moves the shared cursor back to the card's position before reading
 * clientID, then loads that Client through ActiveAndroid and starts ClientDetailsTabsActivity.
 */
package dz.geocontact.newui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.amulyakhare.textdrawable.TextDrawable;

import dz.geocontact.R;
import dz.geocontact.logistics.activities.ClientDetailsTabsActivity;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.newui.util.CursorRecyclerAdapter;
import dz.geocontact.newui.util.FormatageSI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Binds Client table rows into card views. The cursor must hold clientID, ref, creditLimit,
 * creditBalance and clientCategory, because getColumnIndex returns -1 for a missing column and
 * the getter then fails.
 */
public class ClientCardViewAdapter extends CursorRecyclerAdapter<ClientCardViewAdapter.viewHolder> {


    RecyclerView mRecyclerView;


    private Activity activity;

    /**
     * Map handed out as is by getListSelectEntity; the adapter itself never adds to it.
     */
    HashMap<Long, Long> position;

    /**
     * Exactly eight colours, filled in the constructor in ColorMD1 to ColorMD8 order and picked at
     * random for thumbnails.
     */
    List<Integer> colors;



    /**
     * Constructor.
     */
    public ClientCardViewAdapter(Activity activity, Cursor cursor, RecyclerView mRecyclerView) {
        super(cursor);
        this.mRecyclerView = mRecyclerView;


        locationPIO = new Location("");
        this.activity = activity;
        position = new HashMap<Long, Long>();
        colors = new ArrayList<>();
        colors.add(activity.getResources().getColor(R.color.ColorMD1));
        colors.add(activity.getResources().getColor(R.color.ColorMD2));
        colors.add(activity.getResources().getColor(R.color.ColorMD3));
        colors.add(activity.getResources().getColor(R.color.ColorMD4));
        colors.add(activity.getResources().getColor(R.color.ColorMD5));
        colors.add(activity.getResources().getColor(R.color.ColorMD6));
        colors.add(activity.getResources().getColor(R.color.ColorMD7));
        colors.add(activity.getResources().getColor(R.color.ColorMD8));

    }

    @Override
    public viewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflate the custom layout
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.custom_card_view, viewGroup, false);
        // Return a new holder instance
        return new viewHolder(v);
    }

    Location current;

    LocationManager locationManager;

    Location locationPIO;
    double distance = 0;
    String uuid = "";

    @Override
    public void onBindViewHolder(final viewHolder holder, final Cursor cursor, final int position) {


        // Concatenating with "" turns the long id into the text setText needs.
        holder.EntityID.setText("" +

                cursor.getLong(cursor.getColumnIndex("clientID")));
        holder.title.setText(cursor.getString(cursor.getColumnIndex("ref")));


        String limiteCaisse = FormatageSI.getFormatPrix(cursor.getDouble(cursor.getColumnIndex("creditLimit")));
        String balanceCaisse = FormatageSI.getFormatPrix(cursor.getDouble(cursor.getColumnIndex("creditBalance")));
        // For example, category "A" gives "Catégorie : A" on one line and the two formatted
        // amounts on the next.
        holder.description.setText("Catégorie : " + cursor.getString(cursor.getColumnIndex("clientCategory")) + "\n" +
                "Limite de caisse : " + limiteCaisse + " Crédit : " + balanceCaisse + "");

        // Both widgets belong to the shared custom_card_view layout; client rows carry no location
        // here, so they stay hidden.
        holder.distanceTv.setVisibility(View.GONE);
        holder.directionImage.setVisibility(View.GONE);


        holder.imgThumbnail.setImageDrawable(getEntityThumbnail(cursor));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is shared and moves on every bind, so it must be put back on this
                // card's row before clientID is read.
                cursor.moveToPosition(position);
                // Looks the client up again by clientID so the intent carries a full Client model
                // rather than cursor columns.
                Client client = new Select().from(Client.class).where("clientID = ?", cursor.getLong(cursor.getColumnIndex("clientID"))).executeSingle();

                Intent i = new Intent(activity, ClientDetailsTabsActivity.class);

                i.putExtra("CLIENT",client);
                activity.startActivity(i);

            }

        });

    }


    private Drawable getEntityThumbnail(Cursor cursor) {

        String toShow;

        // A null or empty ref shows "?"; otherwise the first character is upper-cased, so "abc"
        // shows "A".
        if (cursor.getString(cursor.getColumnIndex("ref")) != null && !cursor.getString(cursor.getColumnIndex("ref")).equals(""))
            toShow = cursor.getString(cursor.getColumnIndex("ref")).substring(0, 1).toUpperCase();
        else
            toShow = "?";


        // Corner radius 10; the colour is drawn again on every bind, so a rebound card can change
        // colour.
        return TextDrawable.builder().buildRoundRect(toShow, getRandomList(colors), 10);
    }

    public Integer getRandomList(List<Integer> list) {
        Random rand = new Random();
        // nextInt(size) gives 0 to 7 for the eight colours, so every index is valid.
        int index = rand.nextInt(list.size());

        return list.get(index);
    }


    public HashMap getListSelectEntity() {
        return position;
    }


    /**
     * Provide a reference to the type of views that you are using
     * (custom viewholder)
     */
    class viewHolder extends RecyclerView.ViewHolder {
        public TextView EntityID;
        public TextView title;
        public TextView description;
        public ImageView imgThumbnail;
        public TextView distanceTv;
        public ImageView directionImage;
        View itemView;

        public viewHolder(View itemView) {
            super(itemView);

            EntityID = (TextView) itemView.findViewById(R.id.EntityID);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            imgThumbnail = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            // textView2 is the distance label and actions_button the direction image, both hidden
            // by this adapter.
            distanceTv = (TextView) itemView.findViewById(R.id.textView2);
            directionImage = (ImageView) itemView.findViewById(R.id.actions_button);

            // Keeps its own reference to the root view; the click listener in onBindViewHolder is
            // set on it.
            this.itemView = itemView;
        }

    }



}
