// Stand-in for the native face/card library ai.icenter.face3d.native_lib, which cannot be had:
// plain Java with only the members the library's code calls.
package ai.icenter.face3d.native_lib;

/**
 * timeoutSeconds: after this long from createInstance, process() answers TIME_EXCEED.
 */
public class Face3DConfig {
    public final int timeoutSeconds;

    public Face3DConfig(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
