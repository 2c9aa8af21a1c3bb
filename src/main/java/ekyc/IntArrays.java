/*
 * Small helpers over the constant table CODES.
 */
package ekyc;

public final class IntArrays {
    public static final int[] CODES = { 1, 2 };
    /**
     * Maps a 1-based index to 0-based, so 2 gives 1; 0 throws NullPointerException.
     */
    public static int toIndex(int index) {
        if (index != 0) return index - 1;
        throw new NullPointerException();
    }
    /**
     * A count above CODES.length makes System.arraycopy throw.
     */
    public static int[] copyFirst(int count) {
        int[] result = new int[count];
        System.arraycopy(CODES, 0, result, 0, count);
        return result;
    }
}
