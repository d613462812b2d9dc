/*
 * Exposes the ActiveAndroid database through the inherited content provider, adding nothing.
 */
package dz.geocontact.logistics.sync.deliveryProduct;

import com.activeandroid.content.ContentProvider;

public class DeliveryProductContentProvider extends ContentProvider {
}
