/*
 * Holds one price per client category and parses a JSON array of {categoryClientName, price}
 * objects, either into a list or into a map keyed by category name.
 */
package dz.geocontact.logistics.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceCatalogDTO {

	private String categoryClientName;
	private Double price;
	public PriceCatalogDTO(String categoryClientName, Double price) {
		super();
		this.categoryClientName = categoryClientName;
		this.price = price;
	}


	/**
	 * Each element is parsed inside its own try block, so an element with a missing or malformed
	 * key is printed and skipped while the remaining elements are still read.
	 */
	public static List<PriceCatalogDTO> getPrices(JSONArray data) {
		List<PriceCatalogDTO> temp = new ArrayList<PriceCatalogDTO>();

		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject jsonObj = data.getJSONObject(i);
				
				temp.add(new PriceCatalogDTO(
						jsonObj.getString("categoryClientName"),
						jsonObj.getDouble("price")));
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return temp;
	}
	/**
	 * Works like getPrices but keys each entry by its category name; when a name appears twice,
	 * the later element overwrites the earlier one.
	 */
	public static HashMap<String, PriceCatalogDTO> getPricesMap(JSONArray data) {
		HashMap<String, PriceCatalogDTO> temp = new HashMap<String, PriceCatalogDTO>();

		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject jsonObj = data.getJSONObject(i);
				
				temp.put(jsonObj.getString("categoryClientName"), 
						new PriceCatalogDTO(
						jsonObj.getString("categoryClientName"),
						jsonObj.getDouble("price")));
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return temp;
	}
	public String getCategoryClientName() {
		return categoryClientName;
	}

	public void setCategoryClientName(String categoryClientName) {
		this.categoryClientName = categoryClientName;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

}
