/*
 * A stored zone row for ActiveAndroid; the setters let an existing row take new geojson and
 * timestamp.
 */
package dz.geocontact.pro.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A named zone: geojson holds a GeoJSON MultiPolygon; timestamp is the server's version of it.
 */
@Table(name = "GeoFence", id = "_id")
public class GeoFence extends Model {

	@Column(name = "name")
	private String name;

	@Column(name = "geojson")
	private String geojson;

	@Column(name = "timestamp")
	private Long timestamp;

	public GeoFence() {
		super();
	}

	/**
	 * Rows built here always have a non-null timestamp; the no-arg constructor leaves it null
	 * until setTimestamp.
	 */
	public GeoFence(String name, String geojson, long timestamp) {
		super();
		this.name = name;
		this.geojson = geojson;
		this.timestamp = timestamp;
	}

	public String getName() {
		return name;
	}

	public String getGeojson() {
		return geojson;
	}

	public void setGeojson(String geojson) {
		this.geojson = geojson;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
