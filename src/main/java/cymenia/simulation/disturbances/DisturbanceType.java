/*
 * Lists the disturbance kinds with integer codes. A map built once during class initialisation
 * lets valueOf(int) turn a code back into a constant, and a code that is not listed gives null.
 */
package cymenia.simulation.disturbances;

import java.util.HashMap;
import java.util.Map;

public enum DisturbanceType {
  ENTRY_DELAY(1),
  RUNNINGTIME_EXTENSION(2),
  DWELLTIME_EXTENSION(3),
  DEPATURETIME_DELAY(4),
  Unknown(-1);

  private final int value;
  private static Map<Integer, DisturbanceType> map = new HashMap<>();

  static {
    for (DisturbanceType distType : DisturbanceType.values()) {
      map.put(distType.value, distType);
    }
  }

  DisturbanceType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static DisturbanceType valueOf(int type) {
    return map.get(type);
  }
}
