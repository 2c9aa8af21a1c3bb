package ekyc;

// Maps each step's ordinal to its case in EkycFrontFragment.showStep
public class EkycFrontSwitchMap {
  /**
   * The array length comes from IntArrays.copyFirst(2).
   */
  public static final int[] stepMap = new int[IntArrays.copyFirst(2).length];
  static {
    try {
      stepMap[IntArrays.toIndex(1)] = 1;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      stepMap[IntArrays.toIndex(2)] = 2;
    } catch (NoSuchFieldError ignored) {
    }
  }
}
