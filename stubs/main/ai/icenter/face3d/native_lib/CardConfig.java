// Stand-in for the native face/card library ai.icenter.face3d.native_lib, which cannot be had:
// plain Java with only the members the library's code calls.
package ai.icenter.face3d.native_lib;

/**
 * isPreview: true for live preview frames, which also get framing guidance (near, far, off
 * centre); false for captured stills, which are only checked for a sharp card. cardType: 0 front,
 * 1 back (the stand-in cannot tell the sides apart).
 */
public class CardConfig {
    public final boolean isPreview;
    public final int cardType;

    public CardConfig(boolean isPreview, int cardType) {
        this.isPreview = isPreview;
        this.cardType = cardType;
    }
}
