/*
 * Declares an empty subclass, so every provider behavior comes from ActiveAndroid's
 * ContentProvider.
 */
package dz.geocontact.sync.fence;

import com.activeandroid.content.ContentProvider;

public class FenceContentProvider extends ContentProvider{

}
