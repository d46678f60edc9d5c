package com.melnotra.videoscope.photoview;

/**
 * Interface definition for a callback to be invoked when a gesture has been detected.
 */
public interface OnGestureListener {

    /**
     * Called with the movement since the previous event, in pixels.
     */
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
