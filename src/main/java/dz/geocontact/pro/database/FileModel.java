package dz.geocontact.pro.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A file under GeoContactUtil.getFilesDir() (name is the bare file name) waiting to be uploaded until sync is true.
 */
@Table(name = "FileModel", id = "_id")
public class FileModel extends Model {

	@Column(name = "name")
	private String name;

	@Column(name = "sync")
	private boolean sync;

	public void setName(String name) {
		this.name = name;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}
}
