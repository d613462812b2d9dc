package dz.geocontact.pro.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * The GPS status table, emptied on sign-out and by GeoContactUtil.deleteDB.
 */
@Table(name = "GPSStatus", id = "_id")
public class GPSStatus extends Model {
}
