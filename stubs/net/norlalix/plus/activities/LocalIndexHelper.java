// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.activities;

/** Kinds of the host's local data files. */
public class LocalIndexHelper {
	public enum LocalIndexType {
		MAP_DATA
	}
}
