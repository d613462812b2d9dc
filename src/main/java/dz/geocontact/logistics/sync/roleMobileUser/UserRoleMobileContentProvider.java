/*
 * Empty ActiveAndroid content provider; all of its behavior comes from the inherited superclass.
 */
package dz.geocontact.logistics.sync.roleMobileUser;

import com.activeandroid.content.ContentProvider;

public class UserRoleMobileContentProvider extends ContentProvider{

}
