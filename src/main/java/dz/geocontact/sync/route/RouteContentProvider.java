/*
 * Exposes the ActiveAndroid database through the inherited content provider, adding nothing of its
 * own.
 */
package dz.geocontact.sync.route;

import com.activeandroid.content.ContentProvider;

public class RouteContentProvider extends ContentProvider {
}
