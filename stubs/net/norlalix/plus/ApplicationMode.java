// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus;

/** Profiles of the host; settings that are not global keep one value per profile. */
public enum ApplicationMode {
	DEFAULT, CAR
}
