package dz.geocontact.logistics.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One delivery of a client's delivery history, as the server sends it in Client.deliveryHistory:
 * {"uuid":str, "dateCreated":epoch ms, "total":num, "orderRef":str, "orderTotal":num,
 * "products":[delivery entries]}.
 */
public class DeliveryDTO {

	private String uuid;
	private Date dateCreated;
	private double total;
	private String orderRef;
	private double orderTotal;
	private String products;

	public DeliveryDTO(String uuid, Date dateCreated, double total, String orderRef,
			double orderTotal, String products) {
		this.uuid = uuid;
		this.dateCreated = dateCreated;
		this.total = total;
		this.orderRef = orderRef;
		this.orderTotal = orderTotal;
		this.products = products;
	}

	/**
	 * "uuid", "dateCreated" and "total" are required, an absent "orderTotal" counts as 0; a
	 * malformed element is logged and skipped.
	 */
	public static List<DeliveryDTO> getDeliveries(JSONArray data) {
		List<DeliveryDTO> temp = new ArrayList<DeliveryDTO>();
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject jsonObj = data.getJSONObject(i);
				temp.add(new DeliveryDTO(jsonObj.getString("uuid"),
						new Date(jsonObj.getLong("dateCreated")), jsonObj.getDouble("total"),
						OrderDTO.getText(jsonObj, "orderRef"), jsonObj.optDouble("orderTotal", 0),
						OrderDTO.getProducts(jsonObj)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * Parses the delivered entries ({"productID","price","quantity","lots"}). They are delivered,
	 * so nothing is left on them unless the entry gives a "quantityLeft". A malformed entry is
	 * skipped.
	 */
	public static Collection<OrderEntriesDTO> getDeliveryEntries(String products) {
		List<OrderEntriesDTO> temp = new ArrayList<OrderEntriesDTO>();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(products);
		} catch (JSONException e) {
			e.printStackTrace();
			return temp;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject object = jsonArray.getJSONObject(i);
				float quantityLeft = (float) object.optDouble("quantityLeft", 0);
				temp.add(new OrderEntriesDTO(object.getLong("productID"),
						(float) object.getDouble("price"), (float) object.getDouble("quantity"),
						object.optLong("id", 0), quantityLeft, quantityLeft <= 0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	public String getUuid() {
		return uuid;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public double getTotal() {
		return total;
	}

	public String getOrderRef() {
		return orderRef;
	}

	public double getOrderTotal() {
		return orderTotal;
	}

	public String getProducts() {
		return products;
	}
}
