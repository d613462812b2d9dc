/*
 * Reuses ActiveAndroid's content provider unchanged, adding no members or behavior.
 */
package dz.geocontact.logistics.sync.product;

import com.activeandroid.content.ContentProvider;

public class ProductContentProvider extends ContentProvider {
}
