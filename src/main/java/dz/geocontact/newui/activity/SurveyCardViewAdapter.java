/*
 * Binds survey rows from a cursor to cards and opens the tapped survey read-only. Each card shows
 * the questName as its title and entityName as a description line, which is hidden when null. It
 * also shows a letter tile made from the questName and the row's date column, read as epoch
 * milliseconds, formatted as day, month, year, hours and minutes. The click handler moves the
 * shared cursor back to the card's position and loads the Survey by _id. It then starts
 * SurveyActivity with the survey and MODE_VIEW in the extras.
 */
package dz.geocontact.newui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import dz.geocontact.R;
import dz.geocontact.newui.survey.SurveyActivity;
import dz.geocontact.newui.util.CursorRecyclerAdapter;
import dz.geocontact.pro.database.Survey;

import java.sql.Date;

public class SurveyCardViewAdapter extends CursorRecyclerAdapter<SurveyCardViewAdapter.viewHolder>{

	RecyclerView mRecyclerView;
	private Activity activity;

	public SurveyCardViewAdapter(Activity activity, Cursor cursor, RecyclerView recyclerView) {
		super(cursor);
		this.mRecyclerView = recyclerView;
		this.activity = activity;
	}



	@Override
	public viewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.custom_survey_card_view, viewGroup, false);

		return new viewHolder(v);
	}

	@Override
	public void onBindViewHolder(viewHolder holder, Cursor cursor, int pos) {

		// set title
		holder.title.setText(cursor.getString(cursor.getColumnIndex("questName")));
		String valueEntity = cursor.getString(cursor.getColumnIndex("entityName"));
		System.out.println(valueEntity);
		//set description
		holder.description.setText(cursor.getString(cursor.getColumnIndex("entityName")));
		// Rows with no entity name hide the description line; the others show it again.
		if(valueEntity==null)
			holder.description.setVisibility(View.GONE);
		else
			holder.description.setVisibility(View.VISIBLE);


		if(pos%2==0){
			Drawable myDrawable =  getEntityThumbnail(cursor.getString(cursor.getColumnIndex("questName")),R.color._100);
			holder.imgThumbnail.setImageDrawable(myDrawable);
		}
		else{
			Drawable myDrawable =  getEntityThumbnail(cursor.getString(cursor.getColumnIndex("questName")),R.color._600);
			holder.imgThumbnail.setImageDrawable(myDrawable);
		}

		// The direction button in the layout is hidden on every survey card.
		holder.directionImage.setVisibility(View.GONE);

		// The date column holds milliseconds as text; a null or non-numeric value makes parseLong
		// throw NumberFormatException.
		long dates = Long.parseLong(cursor.getString(cursor.getColumnIndex("date")));
		// HH is the 24-hour clock in this pattern.
		holder.distanceTv.setText(DateFormat.format("dd/MM/yyyy HH:mm",new Date(dates)).toString());

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The cursor is shared by all bindings, so its position at click time is wherever
				// the last bind left it; moving it back to pos first makes the _id belong to the
				// tapped card.
				cursor.moveToPosition(pos);
				Survey s = Survey.load(Survey.class,cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				Intent i = new Intent(activity, SurveyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("SURVEY",s);
				// MODE_VIEW tells SurveyActivity to open the survey for viewing.
				bundle.putInt("MODE",SurveyActivity.MODE_VIEW);
				i.putExtras(bundle);
				activity.startActivity(i);

			}
		});

	}

	class viewHolder extends RecyclerView.ViewHolder {

		public ImageView imgThumbnail;
		public ImageView directionImage;
		public TextView title;
		public TextView description;
		public TextView distanceTv;
		/**
		 * Holds the same inflated view that the super constructor stores in
		 * RecyclerView.ViewHolder.itemView.
		 */
		View itemView;


		public viewHolder(View view) {
			super(view);

			title = (TextView) view.findViewById(R.id.title);
			description = (TextView) view.findViewById(R.id.description);
			imgThumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
			// Despite its name, this view shows the survey date.
			distanceTv = (TextView) view.findViewById(R.id.textView2);
			directionImage = (ImageView) view.findViewById(R.id.actions_button);

			this.itemView = view;
		}
	}

	/**
	 * Builds a rounded tile with corner radius 10 holding the first letter of name in upper case,
	 * for example "visite" gives "V", or "?" when name is null or empty; the fill colour is a
	 * random pick from ColorGenerator.MATERIAL on each call.
	 */
	private Drawable getEntityThumbnail(String name,int color){

		String firstLetter = "?";

		if(name!=null && !name.equals(""))
			firstLetter = name.substring(0, 1).toUpperCase();

		ColorGenerator generator = ColorGenerator.MATERIAL;
		int randomColor = generator.getRandomColor();

		return TextDrawable.builder().buildRoundRect(firstLetter, randomColor, 10);
	}



}
