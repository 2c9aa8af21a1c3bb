package ekyc;

// Maps each step's ordinal to its case in EkycFrontFragment.showStep
public class EkycFrontSwitchMap {
  /**
   * The array length comes from EkycStepEnum.copyFirst(2).
   */
  public static final int[] stepMap = new int[EkycStepEnum.copyFirst(2).length];
  static {
    try {
      stepMap[EkycStepEnum.toIndex(1)] = 1;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      stepMap[EkycStepEnum.toIndex(2)] = 2;
    } catch (NoSuchFieldError ignored) {
    }
  }
}
