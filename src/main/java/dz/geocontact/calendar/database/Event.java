/*
 * Maps one calendar event row to the Event table through ActiveAndroid, which stores each
 * annotated field under the column name held in the matching string constant. Queries elsewhere
 * use these constants or the same literals; TourLayer filters on begin and end. The int status
 * takes STATUS_NEW 0, STATUS_IN_PROGRESS 1 or STATUS_DONE -1, the same numbers TourLayer uses for
 * tour stops.
 */
package dz.geocontact.calendar.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * The primary key column is named _id, and the table name comes from TABLE_NAME.
 */
@Table(id = "_id" , name = Event.TABLE_NAME)
public class Event extends Model {

 
    /**
     * Holds the same text as the literal column name on the status field below.
     */
    public static String STATUS = "status";
    public static final int STATUS_DONE = -1;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_NEW = 0;
	
	private static final long serialVersionUID = -9158146689723964898L;

	public static final String TABLE_NAME = "Event";
	
	public static final String EVENT_ID= "eventId";
	
	public static final String USERID = "userId";
	
	public static final String BEGIN = "begin";
	public static final String END = "end";
	public static final String SYNCH = "synch";
	

	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String ENTITY_UUID = "entityUUID";
	
	@Column(name = BEGIN)
	private Date begin;
	
	@Column(name = END)
	private Date end;
	
	@Column(name = DESCRIPTION)
	private String description;
	
	@Column(name = TITLE)
	private String title;
	
	@Column(name = SYNCH)
	private boolean synch;
	
	/**
	 * Marked unique, so two stored rows can't hold the same non-null eventId.
	 */
	@Column(name = EVENT_ID, unique=true)
	private Long eventId;
	
	@Column(name = ENTITY_UUID)
	private String entityUUID;
	
	@Column(name = "status")
	private int status;
	
	@Column(name = USERID)
	private Long userId;
	
	

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	
	/**
	 * This pair and getEntityUUID/setEntityUUID read and write the same entityUUID field.
	 * TourLayer matches the value against Entity uuid rows to add the event as a tour stop.
	 */
	public String getEntityUuid() {
		return entityUUID;
	}

	public void setEntityUuid(String entityUUID) {
		this.entityUUID = entityUUID;
	}

	public boolean isSynch() {
		return synch;
	}

	public void setSynch(boolean synch) {
		this.synch = synch;
	}

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getEntityUUID() {
		return entityUUID;
	}

	public void setEntityUUID(String entityUUID) {
		this.entityUUID = entityUUID;
	}

	
	
}
