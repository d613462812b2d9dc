/*
 * Binds each product row of a cursor to a catalogue card and opens a product's details when the
 * card is tapped. onBindViewHolder fills the text views from the name, category, price and
 * productId columns, then looks for an image in folder/<productId>, preferring the row's
 * defaultImage file over the first file listed. The click handler reads the productId back from
 * the card's id view and loads the Product with an ActiveAndroid query. checkedList is shared by
 * getListSelectEntity, which hands it out, and clearListSelectEntity, which empties it and redraws
 * every card.
 */
package dz.geocontact.newui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.activities.ProductDetailsActivity;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.newui.util.CursorRecyclerAdapter;
import dz.geocontact.newui.util.FormatageSI;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ProductCatalogAdapter2 extends CursorRecyclerAdapter<ProductCatalogAdapter2.viewHolder>{

	RecyclerView mRecyclerView;
	/**
	 * Root directory whose subdirectories, one per productId, hold the product images.
	 */
	File folder;
	private ProdactCatalogActivity2 activity;
	HashMap<Integer,String> checkedList;
	Location currentLocation;

	public ProductCatalogAdapter2(ProdactCatalogActivity2 activity, Cursor cursor, RecyclerView recyclerView,
			Location loc , File folder) {
		super(cursor);
		this.folder = folder;
		this.mRecyclerView = recyclerView;
		this.activity = activity;
		this.checkedList = new HashMap<Integer,String>();
		this.currentLocation = loc;
	}



	@Override
	public viewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.card_view_catalog_product, viewGroup, false);

		return new viewHolder(v);
	}

	@Override
	public void onBindViewHolder(viewHolder holder, Cursor cursor, int pos) {

		String toShow = cursor.getString(cursor.getColumnIndex("name"));
		holder.title.setText(toShow);
		holder.description.setText(cursor.getString(cursor.getColumnIndex("category")));
		// FormatageSI.getFormatPrix turns the raw price double into the text the card shows.
		holder.prix.setText(FormatageSI.getFormatPrix(cursor.getDouble(cursor.getColumnIndex("price"))));
		// This text is the only link between a card and its product: the click handler parses it
		// back to an int to load the Product.
		holder.id.setText(cursor.getString(cursor.getColumnIndex("productId")));


		File productFolder = null;


		// Images live in folder/<productId>. If either directory is missing or holds no image, the
		// card keeps the layout's catalogue icon.
		holder.imageProduct.setImageResource(R.drawable.ic_catalog_icon);
		// A missing root folder leaves productFolder null, so the image lookup below is skipped.
		if (folder.isDirectory()) {
			productFolder = new File(folder.getPath(), cursor.getString(cursor.getColumnIndex("productId")));
		}
		File[] images = null;
		if (productFolder != null && productFolder.isDirectory()) {
			images = productFolder.listFiles();
		}

		if (images != null && images.length > 0) {

			File fileImg = null;
			// With no defaultImage, the first entry from listFiles is used; File.listFiles does
			// not promise any order.
			if (cursor.getString(cursor.getColumnIndex("defaultImage")) == null) {
				fileImg = images[0];
			}else{
				// A named defaultImage is taken as it stands; if the file cannot be opened or
				// decoded, getBitmap throws IOException, which is caught below, and the icon
				// stays.
				fileImg = new File(productFolder, cursor.getString(cursor.getColumnIndex("defaultImage")));
			}

			try {
				holder.imageProduct.setImageBitmap(MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.fromFile(fileImg)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ProductDetailsActivity.class);
				// The id is read from the bound view at click time, so a recycled card opens
				// whichever product it currently shows.
				TextView id = (TextView) holder.itemView.findViewById(R.id.idproduct);
				intent.putExtra("product",
						new Select().from(Product.class).where("productId=?",Integer.parseInt(id.getText().toString()))
						.executeSingle());
				activity.startActivity(intent);

			}
		});

	}

	/**
	 * Returns the live map, not a copy, so callers see and change the adapter's own selection.
	 */
	public HashMap getListSelectEntity(){
		return this.checkedList;
	}

	/**
	 * notifyDataSetChanged rebinds every visible card after the selection is emptied.
	 */
	public void clearListSelectEntity(){
		this.checkedList.clear();
		notifyDataSetChanged();
	}

	class viewHolder extends RecyclerView.ViewHolder {



		public TextView title;
		public TextView description;
		public TextView prix;
		public TextView id;
		public ImageView imageProduct;


		public viewHolder(View view) {
			super(view);

			// textView6 is the price view of card_view_catalog_product.
			prix = (TextView) view.findViewById(R.id.textView6);
			title = (TextView) view.findViewById(R.id.title);
			id = (TextView)view.findViewById(R.id.idproduct);

			description = (TextView) view.findViewById(R.id.description);
			imageProduct = (ImageView) view.findViewById(R.id.imageProduct);

		}
	}

}
