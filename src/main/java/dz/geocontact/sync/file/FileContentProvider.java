/*
 * Declares an empty subclass, so every provider behavior comes from ActiveAndroid's
 * ContentProvider.
 */
package dz.geocontact.sync.file;

import com.activeandroid.content.ContentProvider;

public class FileContentProvider extends ContentProvider {
}
