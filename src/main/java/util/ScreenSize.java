package util;

/**
 * Size in pixels of the camera preview band on screen: the view's width and 4:3 of it, set
 * by the face camera screens when their preview surface appears.
 */
public class ScreenSize {
    public static int width;
    public static int height;
}
