/*
 * Holds a user's mobile role settings as a row of UserRoleMobile through ActiveAndroid. cb, nfc,
 * type, date_synch and username are public fields that are read and written directly, since no
 * accessors exist.
 */
package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "UserRoleMobile",id="_id")
public class UserRoleMobile extends Model {
	public static final String CB="CB";
	public static final String NFC="nfc";
	public static final String TYPE="type";
	public static final String TABLE_NAME="UserRoleMobile";
	public static final String DATESYNCH="date";
    public static final String  USERNAME		= "username";
	public static final String USERROLEMOBILE_ID = "usermobileroleID";
	public static final String SYNCH = "synch";

	/**
	 * Column cb is lowercase while the CB constant is uppercase; SQLite column names ignore case.
	 */
	@Column(name="cb")
	public boolean cb;
	@Column(name=NFC)
	public boolean nfc;
	@Column(name=TYPE)
	public String type;
	/**
	 * Stored in column date_synch, not the date that DATESYNCH holds.
	 */
	@Column(name="date_synch")
	public Date date_synch;
    @Column(name=USERNAME)
    public String username;


	/**
	 * Unique role id.
	 */
	@Column(name=USERROLEMOBILE_ID,unique=true)
	private Long usermobileroleID;

	@Column(name = SYNCH)
	private boolean synch;

}
