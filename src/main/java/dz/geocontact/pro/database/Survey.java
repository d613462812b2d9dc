/*
 * ActiveAndroid model for table "Survey", keyed by "_id", with column names taken from the
 * constants at the top. A row holds a date, current and creation coordinates, a JSON payload and a
 * separate files JSON, valid and sync flags, the questionnaire id and name, a unique uuid and a
 * current flag. It also holds a parent survey uuid, a deprecated direct parent reference, the
 * linked entity's uuid and name, and a validation date. Links to the parent survey and the entity
 * are plain uuid strings rather than foreign keys, apart from the deprecated parent field.
 */
package dz.geocontact.pro.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = Survey.TABLE_NAME, id = "_id")
public class Survey extends Model {

	public static final String TABLE_NAME = "Survey";
	
	public static final String UUID = "uuid";

	public static final String PARENT_UUID = "parentUuid";
	
	public static final String CURRENT = "current";

	public static final String DATE = "date";

	public static final String LATITUDE = "latitude";

	public static final String LONGITUDE = "longitude";

	public static final String JSON = "json";

	public static final String FILES_JSON = "filesJson";

	public static final String VALID = "valid";
	
	public static final String SYNCH = "synch";
	
	public static final String CREATION_LATITUDE = "creationLatitude";

	public static final String CREATION_LONGITUDE = "creationLongitude";
	
	public static final String QUEST_ID = "questId";
	
	public static final String QUEST_NAME = "questName";

	/**
	 * The column name keeps the upper-case "UUID" spelling, unlike the "uuid" column.
	 */
	public static final String ENTITY_UUID = "entityUUID";
	
	public static final String PARENT = "parent";

	public static final String ENTITY_NAME = "entityName";
	
	public static final String VALIDATION_DATE = "validationDate";

	/**
	 * This value is the same number used in Entity.
	 */
	private static final long serialVersionUID = -3144475600208076380L;
    
	@Column(name = DATE)
	private Date date;

	@Column(name = LATITUDE)
	private double latitude;
	
	@Column(name = LONGITUDE)
	private double longitude;

	@Column(name = JSON)
	private String json;
	
	@Column(name = FILES_JSON)
	private String filesJson;	
	
	@Column(name = VALID)
	private boolean valid;
	
	@Column(name = SYNCH)
	private boolean synch;
	
	@Column(name = CREATION_LATITUDE)
	private double creationLatitude;
	
	@Column(name = CREATION_LONGITUDE)
	private double creationLongitude;

	@Column(name = QUEST_ID)
	private Long questId;
	
	@Column(name = QUEST_NAME)
	private String questName;
	
	/**
	 * Non-null uuids must differ between rows; parentUuid on other surveys refers to this value.
	 */
	@Column(name = UUID, unique = true)
	private String uuid;

	/**
	 * Defaults to false until it is set.
	 */
	@Column(name = CURRENT)
	private boolean current;
	
	@Column(name = PARENT_UUID)
	private String parentUuid;

	/**
	 * ActiveAndroid stores a Model-typed column as the referenced row's id. This field has no
	 * accessor here, so parentUuid is the link the class exposes.
	 */
	@Column(name = PARENT)
	@Deprecated
	private Survey parent;

	@Column(name = ENTITY_UUID)
	private String entityUUID;

	@Column(name = ENTITY_NAME)
	private String entityName;

	@Column(name = VALIDATION_DATE)
	private Date validationDate;

	public Survey() {
		super();
		// Explicitly marks a new survey as not yet synchronized.
		synch = false;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	public boolean isSynch() {
		return synch;
	}

	public void setSynch(boolean synch) {
		this.synch = synch;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public double getCreationLatitude() {
		return creationLatitude;
	}

	public void setValidationDate(Date validationDate) {
		this.validationDate = validationDate;
	}

	/**
	 * Returns the value stored by setValidationDate.
	 */
	public Date getValidationDateDate() {
		return validationDate;
	}


	public void setCreationLatitude(double creationLatitude) {
		this.creationLatitude = creationLatitude;
	}

	public double getCreationLongitude() {
		return creationLongitude;
	}

	public void setCreationLongitude(double creationLongitude) {
		this.creationLongitude = creationLongitude;
	}

	public Long getQuestId() {
		return questId;
	}

	public void setQuestId(Long questId) {
		this.questId = questId;
	}

	public String getQuestName() {
		return questName;
	}

	public void setQuestName(String questName) {
		this.questName = questName;
	}

	public String getFilesJson() {
		return filesJson;
	}

	public void setFilesJson(String filesJson) {
		this.filesJson = filesJson;
	}

	public String getEntityUUID() {
		return entityUUID;
	}

	public void setEntityUUID(String entityUUID) {
		this.entityUUID = entityUUID;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getParentUuid() {
		return parentUuid;
	}

	public void setParentUuid(String parentUuid) {
		this.parentUuid = parentUuid;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

}
