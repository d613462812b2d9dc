/*
 * ActiveAndroid model for table "EntityStatus", keyed by "_id". It stores a status name, a default
 * flag and a unique statusId, with column names taken from the constants at the bottom.
 */
package dz.geocontact.pro.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = EntityStatus.TABLE_NAME, id = "_id")
public class EntityStatus extends Model{
	
	@Column(name = NAME_STATUS)
	private String nameStatus;
	
	/**
	 * As a Boolean this can be null for rows without a value, so unboxing the getter's result can
	 * throw.
	 */
	@Column(name = DEFAUT_STATUS)
	private Boolean defautStatus;
	
	/**
	 * Non-null statusIds must differ between rows.
	 */
	@Column(name = STATUS_ID, unique = true)
	private Long statusId;


	public EntityStatus() {
		super();
	}
	
	public String getNameStatus() {
		return nameStatus;
	}

	public void setNameStatus(String nameStatus) {
		this.nameStatus = nameStatus;
	}

	public Boolean getDefautStatus() {
		return defautStatus;
	}

	public void setDefautStatus(Boolean defautStatus) {
		this.defautStatus = defautStatus;
	}

	public Long getStatusId() {
		return statusId;
	}

	public void setStatusId(Long statusId) {
		this.statusId = statusId;
	}
	
	public static final String TABLE_NAME = "EntityStatus";

	public static final String NAME_STATUS = "nameStatus";
	
	public static final String DEFAUT_STATUS = "defautStatus";

	public static final String STATUS_ID = "statusId";
	

	
}
