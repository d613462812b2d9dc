package dz.geocontact.util;

import java.util.UUID;

public class UuidConverter {

  /**
   * A new random (version 4) UUID converted to a positive decimal number, as text.
   */
  public static String randomUUID() {
    UUID uuid = UUID.randomUUID();
    return String.valueOf((uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits()) & Long.MAX_VALUE);
  }
}
