package dz.geocontact.logistics.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order of a client's order history, as the server sends it in Client.orderHistory:
 * {"uuid":str, "ref":str, "dateCreated":epoch ms, "total":num, "products":[order entries]}.
 */
public class OrderDTO {

	private String uuid;
	private String ref;
	private Date dateCreated;
	private Double total;
	private String products;

	public OrderDTO(String uuid, String ref, Date dateCreated, Double total, String products) {
		this.uuid = uuid;
		this.ref = ref;
		this.dateCreated = dateCreated;
		this.total = total;
		this.products = products;
	}

	/**
	 * "uuid", "dateCreated" and "total" are required; a malformed element is logged and skipped.
	 */
	public static List<OrderDTO> getOrders(JSONArray data) {
		List<OrderDTO> temp = new ArrayList<OrderDTO>();
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject jsonObj = data.getJSONObject(i);
				temp.add(new OrderDTO(jsonObj.getString("uuid"), getText(jsonObj, "ref"),
						new Date(jsonObj.getLong("dateCreated")), jsonObj.getDouble("total"),
						getProducts(jsonObj)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * The value of key as text, or null when it is absent or null.
	 */
	static String getText(JSONObject jsonObj, String key) throws JSONException {
		return jsonObj.isNull(key) ? null : jsonObj.get(key).toString();
	}

	/**
	 * The entries as JSON text, whether the server sends them as an array or as a string;
	 * "[]" when there are none.
	 */
	static String getProducts(JSONObject jsonObj) throws JSONException {
		String products = getText(jsonObj, "products");
		return products == null ? "[]" : products;
	}

	public String getUuid() {
		return uuid;
	}

	public String getRef() {
		return ref;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Double getTotal() {
		return total;
	}

	public String getProducts() {
		return products;
	}
}
