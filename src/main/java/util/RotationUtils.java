package util;

import android.graphics.Matrix;

/**
 * Turning camera stills upright on the portrait capture screens.
 */
public class RotationUtils {

    /**
     * Clockwise degrees that turn a still upright on the portrait capture screens: the sensor
     * orientation. Stills are not mirrored, so a front camera needs the same turn as a back one.
     */
    public static int computeRotation(int sensorOrientation, boolean isFront) {
        return (sensorOrientation % 360 + 360) % 360;
    }

    public static Matrix rotationMatrix(int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return matrix;
    }
}
