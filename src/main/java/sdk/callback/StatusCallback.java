/*
 * Listener interface receiving an integer status and a native-library message.
 */
package sdk.callback;

import ai.icenter.face3d.native_lib.Utils;

public interface StatusCallback {
    void onStatus(int status);
    void onMessage(Utils.MESSAGE message);
}
