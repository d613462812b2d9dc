/*
 * A no-argument completion callback; being Serializable, an implementation can be stored in
 * serialized form, such as an Intent extra.
 */
package dz.geocontact.util;

import java.io.Serializable;

public interface SimpleListener extends Serializable{
  public void onDone();
}
