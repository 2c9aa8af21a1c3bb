// Stand-in for the native face/card library ai.icenter.face3d.native_lib, which cannot be had:
// plain Java with only the members the library's code calls. The face detector is replaced by
// simple measures of the picture (PictureMeasures).
package ai.icenter.face3d.native_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Face3DWrapper {
    // Frames kept per stage for the 3D scan.
    private static final int MAX_FRAMES = 30;

    private static long deadline;
    private static int stage;
    private static final List<List<int[]>> stages = new ArrayList<>();

    public static synchronized void createInstance(Context context, Face3DConfig config) {
        deadline = SystemClock.elapsedRealtime() + config.timeoutSeconds * 1000L;
        stage = 0;
        stages.clear();
        stages.add(new ArrayList<int[]>());
    }

    public static synchronized void deleteInstance() {
        deadline = 0;
        stage = 0;
        stages.clear();
    }

    /**
     * TIME_EXCEED once the configured time has passed; NO_CARD when nothing stands out in the
     * oval; MANY_FACES for two or more blocks of content side by side; TOO_NEAR when the face is
     * cut by three edges of the oval, TOO_FAR when it is under half the oval's height; else FIT.
     * Each face frame is kept for the 3D scan of the current stage.
     */
    public static synchronized Utils.MESSAGE process(Bitmap bitmap) {
        if (deadline != 0 && SystemClock.elapsedRealtime() > deadline) {
            return Utils.MESSAGE.TIME_EXCEED;
        }
        PictureMeasures m = PictureMeasures.of(bitmap);
        if (!m.hasContent()) {
            return Utils.MESSAGE.NO_CARD;
        }
        if (m.blocksAcross() >= 2) {
            return Utils.MESSAGE.MANY_FACES;
        }
        if (!stages.isEmpty()) {
            List<int[]> frames = stages.get(stages.size() - 1);
            if (frames.size() == MAX_FRAMES) frames.remove(0);
            frames.add(new int[]{m.left, m.top, m.right, m.bottom, m.cols, m.rows});
        }
        if (m.edgesTouched() >= 3) {
            return Utils.MESSAGE.TOO_NEAR;
        }
        if (m.boxHeight() < 0.5) {
            return Utils.MESSAGE.TOO_FAR;
        }
        return Utils.MESSAGE.FIT;
    }

    /** A still was taken: later frames belong to the next stage (far, then near). */
    public static synchronized void notifyCapture() {
        stage++;
        if (!stages.isEmpty()) {
            stages.add(new ArrayList<int[]>());
        }
    }

    /**
     * The 3D scan: the face boxes of each stage (left, top, right, bottom, grid width, grid
     * height) with the interaction log, as JSON.
     */
    public static synchronized String get3DScan(StringBuilder log) {
        try {
            JSONArray scan = new JSONArray();
            for (List<int[]> frames : stages) {
                JSONArray stageFrames = new JSONArray();
                for (int[] box : frames) {
                    JSONArray values = new JSONArray();
                    for (int v : box) values.put(v);
                    stageFrames.put(values);
                }
                scan.put(stageFrames);
            }
            JSONObject result = new JSONObject();
            result.put("stage", stage);
            result.put("frames", scan);
            result.put("log", log == null ? "" : log.toString());
            return result.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
