/*
 * Callback contract with a single no-argument method, onGuideDone, for implementers to receive.
 */
package ekyc;

public interface GuideCallback {
   void onGuideDone();
}
