/*
 * Reuses ActiveAndroid's content provider unchanged, adding no members or behavior.
 */
package dz.geocontact.logistics.sync.orderProduct;

import com.activeandroid.content.ContentProvider;

public class OrderProductContentProvider extends ContentProvider {
}
