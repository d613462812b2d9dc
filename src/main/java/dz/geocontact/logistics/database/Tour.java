/*
 * Stores a tour as a row of the Tour table through ActiveAndroid: an id, a name, a date and an
 * entities text. Each field has a getter and setter that do no validation.
 */
package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Tour",id="_id")
public class Tour extends Model {
	 
	private static final long serialVersionUID = -3144475600208076280L;

	public static final String TOUR_ID = "tourId";
	public static final String NAME = "name";
	public static final String DATE = "date";
	public static final String ENTITIES = "entities";
	public static final String TABLE_NAME = "Tour";


	/**
	 * tourId is unique, but SQLite lets several rows leave it null.
	 */
	@Column(name = TOUR_ID, unique = true)
	private Long tourId;
	@Column(name = NAME)
	private String name;
	/**
	 * ActiveAndroid serializes this Date when it writes the row and rebuilds it when it reads.
	 */
	@Column(name = DATE)
	private Date date;
    /**
     * Entities are kept as one text value.
     */
    @Column(name = ENTITIES)
    private String entities;



	public Long getTourId()
	{
		return tourId;
	}
	 
	public void setTourId(Long tourId)
	{
		this.tourId = tourId;
	}

    public String getName()
    {
        return name;
    }
     
    public void setName(String name)
    {
        this.name = name;
    }

    public Date getDate()
    {
        return date;
    }
     
    public void setDate(Date date)
    {
        this.date = date;
    }

    public String getEntities()	{
        return entities;
    }

    public void setEntities(String entities)	{
        this.entities = entities;
    }

}
