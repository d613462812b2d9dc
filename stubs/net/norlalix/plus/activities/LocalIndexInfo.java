// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.activities;

import java.io.File;

/** A local data file of the host; the stand-in has no map data to load from it. */
public class LocalIndexInfo {
	public LocalIndexInfo(LocalIndexHelper.LocalIndexType type, File file, boolean backupedData) {
	}
}
