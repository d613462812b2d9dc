package dz.geocontact.pro.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A downloaded route file (<name>.obf); timestamp is the server's version of it.
 */
@Table(name = "Route", id = "_id")
public class Route extends Model {

	@Column(name = "name")
	public String name;

	@Column(name = "timestamp")
	private Long timestamp;

	public Route() {
		super();
	}

	public Route(String name, Long timestamp) {
		super();
		this.name = name;
		this.timestamp = timestamp;
	}

	public String getName() {
		return name;
	}

	public Long getTimestamp() {
		return timestamp;
	}
}
