package ekyc;

// Maps the step ordinal used by PortraitFragment.setStep to its switch case
public class PortraitStepMap
{
    /**
     * Slots whose assignment throws NoSuchFieldError stay 0, which setStep treats as no step.
     */
    public static final int[] stepMap;
    
    static {
        stepMap = new int[IntArrays.copyFirst(2).length];
        try {
            PortraitStepMap.stepMap[IntArrays.toIndex(1)] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            PortraitStepMap.stepMap[IntArrays.toIndex(2)] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
    }
}
