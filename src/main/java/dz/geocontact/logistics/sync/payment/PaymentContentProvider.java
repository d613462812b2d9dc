/*
 * Reuses ActiveAndroid's content provider unchanged, adding no members or behavior.
 */
package dz.geocontact.logistics.sync.payment;

import com.activeandroid.content.ContentProvider;

public class PaymentContentProvider extends ContentProvider {
}
