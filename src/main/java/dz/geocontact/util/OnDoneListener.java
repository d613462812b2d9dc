/*
 * A callback that receives one result of type T when an operation finishes.
 */
package dz.geocontact.util;

public interface OnDoneListener<T> {

  public void onDone(T data);
}
