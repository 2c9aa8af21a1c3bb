/*
 * Stand-in under Robolectric: the shadow of VideoView, which is a SurfaceView. It is the SurfaceView
 * stand-in (a holder with a surface) and, through it, Robolectric's VideoView shadow (the player's
 * listeners and state).
 */
package camerastandin;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class StandInVideoView extends StandInSurfaceView {
}
