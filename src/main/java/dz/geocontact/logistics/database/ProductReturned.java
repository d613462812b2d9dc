/*
 * Records one return as a row of ProductReturned through ActiveAndroid: a client id, a uuid and
 * the returned products as a single text value, each with a getter and setter.
 */
package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ProductReturned",id="_id")
public class ProductReturned extends Model
{

	private static final long serialVersionUID = -46639864092807239L;


	public static final String UUID = "uuid";
	public static final String CLIENT_ID = "clientID";
	public static final String PRODUCT_LIST = "productList";
	public static final String TABLE_NAME = "ProductReturned";

	/**
	 * Neither clientID nor uuid has a unique constraint here, so one client may own several return
	 * rows.
	 */
	@Column(name = CLIENT_ID)
	private Long clientID;
	@Column(name = UUID )
	private String uuid;


	/**
	 * The whole product list sits in one text column, stored as given.
	 */
	@Column(name = PRODUCT_LIST)
	private String productList;

	public Long getClientID() {
		return clientID;
	}

	public void setClientID(Long clientID) {
		this.clientID = clientID;
	}

	public String getUuid()
	{
		return uuid;
	}
	 
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}


	public String getProductList() {
		return productList;
	}

	public void setProductList(String productList) {
		this.productList = productList;
	}


}
