/*
 * ActiveAndroid model stored in table "Entity" with "_id" as its primary key column. Each field
 * maps to a column whose name comes from the string constants further down the class. A row holds
 * current and creation coordinates, a JSON payload, display text, a sync flag, a server id and a
 * uuid that are both unique, type and status ids, a color that defaults to black, an attachment
 * uuid and a photo. getLocation wraps the current coordinates in a LatLon, getValues flattens the
 * JSON values into one lowercase string, and toString returns the display text.
 */
package dz.geocontact.pro.database;

import android.graphics.Color;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;
import java.util.Iterator;

import net.norlalix.data.LatLon;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = Entity.TABLE_NAME, id = "_id")
public class Entity extends Model {

	/**
	 * Annotations may use constants declared anywhere in the class because they are compile-time
	 * constants.
	 */
	public static final String SYNCH = "synch";

	private static final long serialVersionUID = -3144475600208076380L;

	@Column(name = LATITUDE)
	private double latitude;
	
	@Column(name = LONGITUDE)
	private double longitude;
	
	@Column(name = CREATION_DATE)
	private Date creationDate;

	@Column(name = JSON)
	private String json;
	
	@Column(name = TO_SHOW)
	private String toShow;
	
	@Column(name = SYNCH)
	private boolean synch;
	
	/**
	 * The unique constraint stops two rows from sharing a non-null entityId; SQLite still allows
	 * several NULLs.
	 */
	@Column(name = ENTITY_ID, unique = true)
	private Long entityId;
		
	@Column(name = TYPE_NAME)
	private String typeName;
	
	@Column(name = TYPE_ID)
	private long typeId;

	@Column(name = STATUS_ID)
	private long statusId;
	
	/**
	 * The same uniqueness rule applies here: non-null uuids must differ between rows.
	 */
	@Column(name = UUID, unique = true)
	private String uuid;
	
	/**
	 * Black is the default for newly built instances; a loaded row takes its stored value.
	 */
	@Column(name = COLOR)
	private int color = Color.BLACK;
	
	@Column(name = CREATION_LATITUDE)
	private double creationLatitude;
	
	@Column(name = CREATION_LONGITUDE)
	private double creationLongitude;
	
	@Column(name = TYPE_VERSION)
	private int typeVersion;
	
	@Column(name = ATTACHMENT_UUID)	
	private String attachmentsUuid;
	
	@Column(name = PHOTO)	
	private String photo;

	/**
	 * Setting toShow to an empty string makes toString of a new entity return "" instead of
	 * Model's text.
	 */
	public Entity() {
		super();
		toShow = "";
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

	public boolean isSynch() {
		return synch;
	}

	public void setSynch(boolean synch) {
		this.synch = synch;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long realId) {
		this.entityId = realId;
	}

	public int getTypeVersion() {
		return typeVersion;
	}

	public void setTypeVersion(int typeVersion) {
		this.typeVersion = typeVersion;
	}

	public String getToShow() {
		return toShow;
	}
	
	public void setToShow(String toShow) {
		this.toShow = toShow;
	}
	
	/**
	 * A new LatLon is created on each call, so later setter changes are not seen by earlier
	 * results.
	 */
	public LatLon getLocation() {
		return new LatLon(this.latitude, this.longitude);
	}
	
	/**
	 * Parses json as an object and joins each value's lowercased string followed by ";". For
	 * example {"name":"Shop","size":3} gives "shop;3;", though key order may differ. A payload
	 * that is not a JSON object throws JSONException.
	 */
	public String getValues() throws JSONException {
		JSONObject obj = new JSONObject(json);		
		String toReturn = "";
		Iterator<String> keys = obj.keys();
        while(keys.hasNext()){
            toReturn += obj.get(keys.next()).toString().toLowerCase() +";";
        }
        return toReturn;
	}

	public double getCreationLatitude() {
		return creationLatitude;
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

	@Override
	public String toString() {
		// Model's own toString is used only when toShow has been set to null.
		return toShow != null ? toShow : super.toString();
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public long getTypeId() {
		return typeId;
	}
	
	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public long getStatusId() {
		return statusId;
	}

	public void setStatusId(long statusId) {
		this.statusId = statusId;
	}
	
	public static final String TABLE_NAME = "Entity";

	public static final String ENTITY_ID = "entityId";
	
	public static final String STATUS_ID = "statusId";
	
	public static final String TYPE_VERSION = "typeVersion";
	
	public static final String TYPE_ID = "typeId";
	
	public static final String LATITUDE = "latitude";

	public static final String LONGITUDE = "longitude";

	public static final String JSON = "json";
	
	/**
	 * The column is "attachmentUuid", whatever the field is called; mapping follows this constant.
	 */
	public static final String ATTACHMENT_UUID = "attachmentUuid";
	
	public static final String PHOTO = "photo";

	public static final String UUID = "uuid";
	
	public static final String CREATION_DATE = "creationDate";

	public static final String CREATION_LATITUDE = "creationLatitude";

	public static final String CREATION_LONGITUDE = "creationLongitude";

	public static final String TO_SHOW = "toShow";

	public static final String COLOR = "color";

	public static final String TYPE_NAME = "typeName";

	public String getAttachmentsUuid() {
		return attachmentsUuid;
	}

	public void setAttachmentsUuid(String attachmentUuid) {
		this.attachmentsUuid = attachmentUuid;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}
}
