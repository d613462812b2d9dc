// Plain stand-in for the map host application (not the host itself).
package net.norlalix;

/** Receives the results of a search one by one; returns whether the object was taken. */
public interface ResultMatcher<T> {
	boolean publish(T object);
}
