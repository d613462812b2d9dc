/*
 * Declares an empty subclass, so every provider behavior comes from ActiveAndroid's
 * ContentProvider.
 */
package dz.geocontact.sync.entityStatus;

import com.activeandroid.content.ContentProvider;

public class EntityStatusContentProvider extends ContentProvider {

}
