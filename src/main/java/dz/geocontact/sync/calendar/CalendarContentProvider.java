/*
 * Subclasses the ActiveAndroid content provider unchanged and adds no behaviour of its own.
 */
package dz.geocontact.sync.calendar;

import com.activeandroid.content.ContentProvider;

public class CalendarContentProvider extends ContentProvider {

}
