package dz.geocontact.pro.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A kind of entity: its form fields (json, a JSON array) and map colour. typeId is the server's id, unique.
 */
@Table(name = "EntityType", id = "_id")
public class EntityType extends Model {

	@Column(name = "typeId", unique = true)
	private Long typeId;

	@Column(name = "name")
	private String name;

	@Column(name = "json")
	private String json;

	@Column(name = "color")
	private int color;

	public Long getTypeId() {
		return typeId;
	}

	public String getName() {
		return name;
	}

	public String getJson() {
		return json;
	}

	public int getColor() {
		return color;
	}
}
