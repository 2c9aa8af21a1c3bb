/*
 * Listener interface that passes a single text value to one callback.
 */
package sdk.callback;

public interface StringCallback {
    void onText(String text);
}
