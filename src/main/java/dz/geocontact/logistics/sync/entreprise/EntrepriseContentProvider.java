/*
 * Exposes the ActiveAndroid database through the inherited content provider, adding nothing.
 */
package dz.geocontact.logistics.sync.entreprise;

import com.activeandroid.content.ContentProvider;

public class EntrepriseContentProvider extends ContentProvider {
}
