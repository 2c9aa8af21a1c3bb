// Stand-in for the native face/card library ai.icenter.face3d.native_lib, which cannot be had:
// plain Java with only the members the library's code calls. The card detector is replaced by
// simple measures of the picture (PictureMeasures).
package ai.icenter.face3d.native_lib;

import android.content.Context;
import android.graphics.Bitmap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CardWrapper {

    /** The image handed back by validate and a token computed from it. */
    public static class Result {
        private final byte[] array;
        private final String tk;

        public Result(byte[] array, String tk) {
            this.array = array;
            this.tk = tk;
        }

        public byte[] getArray() {
            return array;
        }

        public String getTk() {
            return tk;
        }
    }

    private static String packageName;
    // Card flipping: the card's width when first seen flat, and whether it has been seen turned.
    private static double flatWidth;
    private static boolean turned;

    public static synchronized void createInstance(Context context) {
        packageName = context.getPackageName();
        flatWidth = 0;
        turned = false;
    }

    public static synchronized void deleteInstance() {
        packageName = null;
        flatWidth = 0;
        turned = false;
    }

    /** A card is there: content standing out from the background, about as wide as a card. */
    public static boolean validate(Bitmap bitmap, CardConfig config) {
        PictureMeasures m = PictureMeasures.of(bitmap);
        if (!m.hasContent()) {
            return false;
        }
        double w = (m.right - m.left + 1), h = (m.bottom - m.top + 1);
        double aspect = Math.max(w, h) / Math.min(w, h);
        return aspect >= 1.2 && aspect <= 2.1;
    }

    /**
     * Returns the encoded image with a token: the SHA-256 of the app's package name and the
     * image. Null when there is no image.
     */
    public static Result validate(byte[] image, CardConfig config) {
        if (image == null || image.length == 0) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String name = packageName;
            if (name != null) digest.update(name.getBytes("UTF-8"));
            byte[] hash = digest.digest(image);
            StringBuilder tk = new StringBuilder();
            for (byte b : hash) tk.append(String.format("%02x", b));
            return new Result(image.clone(), tk.toString());
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * NO_CARD for a blank picture, CARD_BLUR when the sharpest edge is soft; for preview frames
     * then CARD_NEAR (card cut by the frame), CARD_FAR (card under a third of the frame) and
     * CARD_LEFT/RIGHT/TOP/BOTTOM (card off centre); CARD_TILT when the card leaves its box's
     * corners empty; otherwise FIT.
     */
    public static Utils.MESSAGE validateV2(Bitmap bitmap, CardConfig config) {
        PictureMeasures m = PictureMeasures.of(bitmap);
        if (!m.hasContent()) {
            return Utils.MESSAGE.NO_CARD;
        }
        if (m.sharpness < 0.1) {
            return Utils.MESSAGE.CARD_BLUR;
        }
        if (config == null || config.isPreview) {
            if (m.edgesTouched() >= 3 || m.coverage() > 0.95) {
                return Utils.MESSAGE.CARD_NEAR;
            }
            if (m.coverage() < 0.35) {
                return Utils.MESSAGE.CARD_FAR;
            }
            double dx = m.centreX() - 0.5, dy = m.centreY() - 0.5;
            if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > 0.12) {
                return dx < 0 ? Utils.MESSAGE.CARD_LEFT : Utils.MESSAGE.CARD_RIGHT;
            }
            if (Math.abs(dy) > 0.12) {
                return dy < 0 ? Utils.MESSAGE.CARD_TOP : Utils.MESSAGE.CARD_BOTTOM;
            }
        }
        if (m.fill() < 0.85) {
            return Utils.MESSAGE.CARD_TILT;
        }
        return Utils.MESSAGE.FIT;
    }

    /**
     * Follows a card being turned over: its width when first seen flat is kept; once the card
     * shows under 60% of that width it has turned (CARD_TILT); back at 85% or more the flip is
     * done (CARD_FLIPPING_DONE) and following starts again. NO_CARD for a blank picture.
     */
    public static synchronized Utils.MESSAGE validateCardFlipping(Bitmap bitmap) {
        PictureMeasures m = PictureMeasures.of(bitmap);
        if (!m.hasContent()) {
            return Utils.MESSAGE.NO_CARD;
        }
        double width = m.boxWidth();
        if (flatWidth == 0) {
            flatWidth = width;
        }
        if (!turned) {
            if (width < 0.6 * flatWidth) {
                turned = true;
                return Utils.MESSAGE.CARD_TILT;
            }
            flatWidth = Math.max(flatWidth, width);
            return Utils.MESSAGE.FIT;
        }
        if (width >= 0.85 * flatWidth) {
            flatWidth = 0;
            turned = false;
            return Utils.MESSAGE.CARD_FLIPPING_DONE;
        }
        return Utils.MESSAGE.CARD_TILT;
    }
}
