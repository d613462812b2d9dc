/*
 * Exposes the ActiveAndroid database through the inherited content provider, adding nothing.
 */
package dz.geocontact.logistics.sync.client;

import com.activeandroid.content.ContentProvider;

public class ClientContentProvider extends ContentProvider {
}
