/*
 * Subclasses ActiveAndroid's ContentProvider, adding or overriding nothing.
 */
package dz.geocontact.sync.tour;

import com.activeandroid.content.ContentProvider;

public class TourContentProvider extends ContentProvider {

}
