/*
 * Holds one company row of the Entreprises table through ActiveAndroid, with a constant naming
 * each column. Only tel, rs and uuid have getters, and only tel and rs have setters.
 */
package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Entreprises",id="_id")
public class Entreprises extends Model  {

	public static final String TABLE_NAME="Entreprises";
	public static final String ENTREPRISE_ID="entrepriseID";
	public static final String VALUE="value";
	public static final String SYNCH="synch";
	public static final String UUID="uuid";
	public static final String RS="rs";
	public static final String TEL="tel";


	/**
	 * value and entrepriseID each carry their own unique constraint; uuid, unlike the one in
	 * Client, does not.
	 */
	@Column(name=VALUE,unique=true)
	private String value;
	@Column(name=SYNCH)
	private boolean synch;
	@Column(name=UUID)
	private String uuid;
	@Column(name=ENTREPRISE_ID,unique=true )
	private Long entrepriseID;
	@Column(name=RS)
	private String rs;
	@Column(name=TEL)
	private String tel;
	public String getTel() {
		return tel;
	}

	public String getRs() {
		return rs;
	}

	public String getUuid() {
		return uuid;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}
	public void setRs(String rs) {
		this.rs = rs;
	}
}
