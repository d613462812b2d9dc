/*
 * Represents one order line: product, unit price, ordered, remaining and delivered quantities, its
 * warehouse lots and sale/delivered flags. getOrderEntries builds these lines from a JSON array
 * string. The caller then fills in quantityDelivered, isSale and listLots. The two delivery
 * serializers subtract each delivered quantity from the stored Warehouse rows lot by lot, saving
 * each lot, and return the delivered lines as a JSON array string. Those two serializers therefore
 * change the database as well as producing text.
 */
package dz.geocontact.logistics.utils;

import com.activeandroid.query.Select;

import dz.geocontact.logistics.database.Warehouse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEntriesDTO {

	private Long productID;
	private Float price;
	/**
	 * Both delivery serializers iterate this list for every line with a positive delivered
	 * quantity, so it must be set through setListLots before either serializer is called.
	 */
	List<Warehouse> listLots;
	private Long id;
	/**
	 * Ordered quantity, taken from the "quantity" key when parsed.
	 */
	private float quantity =0;
	private Long lot;
	/**
	 * Remaining quantity; when the JSON omits it, getOrderEntries sets it to the ordered quantity.
	 */
	private float quantityLeft;
	private float quantityDelivered = 0;
	double tva;
	boolean isDelivered = false;

	/**
	 * deliveryEntriesToString skips a line unless this flag is true;
	 * deliveryEntriesToStringDelivery ignores it.
	 */
	private boolean isSale = false;
	public OrderEntriesDTO(){}

	public OrderEntriesDTO(Long productID, Float price,
			float quantity, Long id, float quantityLeft) {
		super();
		this.productID = productID;
		this.price = price;

		this.quantity = quantity;
		this.id = id;
		this.quantityLeft = quantityLeft;
	}
	public OrderEntriesDTO(Long productID, Float price,
			float quantity, Long id, float quantityLeft, boolean isDelivered) {
		super();
		this.productID = productID;
		this.price = price;

		this.quantity = quantity;
		this.id = id;
		this.quantityLeft = quantityLeft;
		this.isDelivered = isDelivered;
	}

	/**
	 * Requires the keys price, quantity and productID on each element; id falls back to 0 and
	 * quantityLeft falls back to quantity when either is missing or null. A line counts as
	 * delivered when quantityLeft <= 0. For example, {"productID":5,"price":120,"quantity":3}
	 * gives quantityLeft 3 and is not delivered, while adding "quantityLeft":0 marks it delivered.
	 * A JSONException stops parsing, and the lines read so far are returned.
	 */
	public static List<OrderEntriesDTO> getOrderEntries(String entries){
		ArrayList<OrderEntriesDTO> temp = new ArrayList<OrderEntriesDTO>();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(entries);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				Double price = object.getDouble("price");
				float quantity = (float) object.getDouble("quantity");
				float quantityLeft = quantity;
				long idP = 0;
				if(object.has("quantityLeft") && !object.isNull("quantityLeft") ) {
					quantityLeft = (float) object.getDouble("quantityLeft");
				}
				if(object.has("id") && !object.isNull("id")) {
					idP = object.getLong("id");
				}

				if(quantityLeft > 0)
					temp.add(new OrderEntriesDTO(object.getLong("productID"),
							price.floatValue(), quantity, idP, quantityLeft,false));
				else
					temp.add(new OrderEntriesDTO(object.getLong("productID"),
							price.floatValue(), quantity, idP, quantityLeft,true));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return temp;
	}

	/**
	 * Handles only lines that have delivered > 0 and isSale set. The delivered quantity is
	 * consumed across the lots in list order. For example, delivering 7 from lots holding 5 and 4
	 * saves the first lot as 0 (2 still owed) and the second as 2. Any later lot keeps its full
	 * quantity, because nothing is owed by then.
	 */
	public static String deliveryEntriesToString(List<OrderEntriesDTO> list){
		JSONArray jsonArray = new JSONArray();

		for (OrderEntriesDTO p : list) {
			if(p.getQuantityDelivered() > 0 && p.isSale){
				try {
					float quntLeft = p.getQuantityDelivered();
					// take the delivered quantity out of the lots in order
					for (Warehouse l : p.getListLots()) {
						float quntityLeftLot = 0;

						// When more is owed than this lot holds, the whole lot is used:
						// quntityLeftLot stays 0 and the shortfall carries over to the next lot.
						if(quntLeft > l.getQuantity())
							quntLeft = quntLeft - l.getQuantity();
						else {
							quntityLeftLot = l.getQuantity() - quntLeft ;
							quntLeft = 0;
						}

						if(quntityLeftLot < 0)
							quntityLeftLot = 0;

						// The remaining quantity is written to the Warehouse row fetched again by
						// lotID and saved there; the in-memory lot object in listLots is not
						// changed.
						Warehouse lot = new Select().from(Warehouse.class).where("lotID = ?",l.getLotID()).executeSingle();
                        lot.setQuantity(quntityLeftLot);
                        lot.save();
					}
					JSONObject lotJson =  new JSONObject();
					lotJson.put("productID", p.getProductID());
					lotJson.put("price", p.getPrice());
					lotJson.put("lots", p.getListLots());
					lotJson.put("quantity", p.getQuantityDelivered());

					jsonArray.put(lotJson);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		// When no line qualifies, the result is "[]".
		return jsonArray.length() > 0 ? jsonArray.toString() : "[]";
	}
	/**
	 * Uses the same lot deduction and JSON layout as deliveryEntriesToString, but accepts every
	 * line with delivered > 0, whether or not isSale is set.
	 */
	public static String deliveryEntriesToStringDelivery(List<OrderEntriesDTO> list){
		JSONArray jsonArray = new JSONArray();

		for (OrderEntriesDTO p : list) {
			if(p.getQuantityDelivered() > 0){
				try {
					float quntLeft = p.getQuantityDelivered();
					for (Warehouse l : p.getListLots()) {
						float quntityLeftLot = 0;

						if(quntLeft > l.getQuantity())
							quntLeft = quntLeft - l.getQuantity();
						else {
							quntityLeftLot = l.getQuantity() - quntLeft ;
							quntLeft = 0;
						}

						if(quntityLeftLot < 0)
							quntityLeftLot = 0;

						Warehouse lot = new Select().from(Warehouse.class).where("lotID = ?",l.getLotID()).executeSingle();
						lot.setQuantity(quntityLeftLot);
						lot.save();
					}
					JSONObject lotJson =  new JSONObject();
					lotJson.put("productID", p.getProductID());
					lotJson.put("price", p.getPrice());
					lotJson.put("lots", p.getListLots());
					lotJson.put("quantity", p.getQuantityDelivered());

					jsonArray.put(lotJson);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		return jsonArray.length() > 0 ? jsonArray.toString() : "[]";
	}

	public float getQuantityDelivered() {
		return quantityDelivered;
	}

	public void setQuantityDelivered(float quantityDelivered) {
		this.quantityDelivered = quantityDelivered;
	}

	public double getTva() {
		return tva;
	}

	public void setTva(double tva) {
		this.tva = tva;
	}

	public Long getLot() {
		return lot;
	}

	public void setLot(Long lot) {
		this.lot = lot;
	}

	public Long getProductID() {
		return productID;
	}

	public void setProductID(Long productID) {
		this.productID = productID;
	}

	public Float getPrice() {
		return price;
	}

	public void setPrice(Float price) {
		this.price = price;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	public float getQuantityLeft() {
		return quantityLeft;
	}

	public void setQuantityLeft(float quantityLeft) {
		this.quantityLeft = quantityLeft;
	}

	public boolean isDelivered() {
		return isDelivered;
	}
	public void setDelivered(boolean isDelivered) {
		this.isDelivered = isDelivered;

	}

	public void setIsDelivered(boolean isDelivered) {
		this.isDelivered = isDelivered;

	}

	public boolean isSale() {
		return isSale;
	}

	public void setIsSale(boolean isSale) {
		this.isSale = isSale;
	}

	public List<Warehouse> getListLots() {
		return listLots;
	}

	public void setListLots(List<Warehouse> listLots) {
		this.listLots = listLots;
	}

}
