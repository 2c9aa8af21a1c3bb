package util;

/**
 * Small integers the card screens use as buffer indexes, a request code and a card type.
 */
public class Constants {
    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
}
