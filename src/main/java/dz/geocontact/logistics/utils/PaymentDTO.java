package dz.geocontact.logistics.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payment of a client's payment history, as the server sends it in Client.paymentHistory:
 * {"dateCreated":epoch ms, "value":num}.
 */
public class PaymentDTO {

	private Date dateCreated;
	private double value;

	public PaymentDTO(Date dateCreated, double value) {
		this.dateCreated = dateCreated;
		this.value = value;
	}

	/**
	 * Both keys are required; a malformed element is logged and skipped.
	 */
	public static List<PaymentDTO> getPayments(JSONArray data) {
		List<PaymentDTO> temp = new ArrayList<PaymentDTO>();
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject jsonObj = data.getJSONObject(i);
				temp.add(new PaymentDTO(new Date(jsonObj.getLong("dateCreated")),
						jsonObj.getDouble("value")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public double getValue() {
		return value;
	}
}
