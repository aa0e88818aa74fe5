package core.vr.widget.gesture;

/**
 * A touch gesture on a VR view, handed to the player's renderer (FNPlayerView.handleGesture).
 */
public class GestureEvent {
}
