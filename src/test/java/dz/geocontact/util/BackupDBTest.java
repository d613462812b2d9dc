/*
 * Checks that starting the application on its own leaves a gzip backup of the database. The test
 * calls no backup code; it only reads the backup folder that the Robolectric-created app has
 * already filled.
 */
package dz.geocontact.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.activeandroid.ActiveAndroid;

import net.norlalix.plus.OsmandApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupDBTest {

	@Test
	public void appStartBacksUpTheDatabaseAsGzip() throws Exception {
		OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
		File[] backups = app.getAppPath(GeoContactUtil.BACKUP_DIR).listFiles((dir, name) -> name.endsWith(".db.gz"));
		// Exactly one .db.gz file must exist, so a start that leaves two backups fails here.
		assertEquals(1, backups.length);
		byte[] copy;
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(backups[0]))) {
			copy = in.readAllBytes();
		}
		assertEquals("SQLite format 3", new String(copy, 0, 15, "US-ASCII"));
		// The unpacked backup must equal the live database file byte for byte, not just share its
		// header.
		assertArrayEquals(Files.readAllBytes(new File(ActiveAndroid.getDatabase().getPath()).toPath()), copy);
	}
}
