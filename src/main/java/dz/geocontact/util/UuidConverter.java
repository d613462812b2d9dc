package dz.geocontact.util;

import java.util.UUID;

public class UuidConverter {

  /**
   * A new random (version 4) UUID in its usual 36-character text form.
   */
  public static String randomUUID() {
    return UUID.randomUUID().toString();
  }
}
