package dz.geocontact.pro.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A change of the GPS state (on or off), kept until GPSStatusService has sent it to the server.
 * Emptied on sign-out and by GeoContactUtil.deleteDB.
 */
@Table(name = "GPSStatus", id = "_id")
public class GPSStatus extends Model {

    @Column(name = "enabled")
    public boolean enabled;
    @Column(name = "date")
    public Date date;
}
