package sdk.callback;

/**
 * Receives the paths of the near and far face stills and of the 3D scan.
 */
public interface TripleResultCallback {
    void onResult(String nearPortraitPath, String farPortraitPath, String scan3dObjectPath);
}
