// Stand-in for the native face/card library ai.icenter.face3d.native_lib, which cannot be had:
// plain Java with only the members the library's code calls.
package ai.icenter.face3d.native_lib;

public class Utils {

    /**
     * What the engine reports for a picture. NO_CARD also stands for "nothing found" in a face
     * frame.
     */
    public enum MESSAGE {
        NO_CARD,
        CARD_BLUR,
        CARD_NEAR,
        CARD_FAR,
        CARD_TILT,
        CARD_LEFT,
        CARD_TOP,
        CARD_RIGHT,
        CARD_BOTTOM,
        CARD_FLIPPING_DONE,
        TIME_EXCEED,
        FIT,
        TOO_FAR,
        TOO_NEAR,
        MANY_FACES
    }
}
