// Stand-in for the native face/card library ai.icenter.face3d.native_lib, which cannot be had:
// plain Java with only the members the library's code calls.
package ai.icenter.face3d.native_lib;

/**
 * Loads the engine before CardWrapper and Face3DWrapper are used. The stand-in engine is plain
 * Java, so there is no shared object to load; load() only marks the engine as ready.
 */
public class NativeLoader {
    public static volatile boolean loaded;

    public static void load() {
        loaded = true;
    }
}
