package com.melnotra.videoscope.photoview;

import android.view.MotionEvent;

/**
 * Interface definition for a callback to be invoked when a gesture has been detected.
 */
public interface GestureDetector {
    /**
     * Set a listener to receive the callbacks
     * 
     * @param listener the listener to be used
     */
    public void setOnGestureListener(OnGestureListener listener);

    /**
     * Analyze the given motion event and if applicable trigger the appropriate callbacks on the {@link OnGestureListener}
     * supplied.
     * 
     * @param event the current motion event
     * @return true if the {@link OnGestureListener} consumed the event, else false.
     */
    public boolean onTouchEvent(MotionEvent event);

    /**
     * @return true if a scale is in progress, else false. 
     */
    boolean isScaling();
}
