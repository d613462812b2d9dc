/*
 * Subclasses the ActiveAndroid content provider unchanged and adds no behaviour of its own.
 */
package dz.geocontact.sync.entity;

import com.activeandroid.content.ContentProvider;

public class EntityContentProvider extends ContentProvider {

}
