package com.teltario.floating;

import android.view.ViewGroup;

/**
 * Contract for the root layout of a floating window, so the host can track focus and the last
 * touch-down.
 */
public interface FloatingLayout {

    /*
     * A callback from UI to cope with focus change.
     */
    public interface FocusCallback {
        /*
         * Let window be on top of others.
         */
        void bringFront(ViewGroup vg);
        /*
         * Let window be under of others.
         */
        void fallBehind(ViewGroup vg);
    }
    
    /*
     * Get focus or not.
     */
    public boolean getSomeoneGetFocus();

    public void setSomeoneGetFocus(boolean getFocus);
    
    /**
     * Time of the most recent ACTION_DOWN, in the event's down-time base.
     */
    public long getLastOnTouchDownTime();

}
