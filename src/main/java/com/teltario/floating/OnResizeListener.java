/*
 * Resizes the root floating window so its bottom-right corner follows the finger, keeping the size
 * between the given minimums and the display edges. It starts from the service's initial size or,
 * when that is -100 or less, from resource or density defaults, and records each applied size in
 * the public mWidth and mHeight.
 */
package com.teltario.floating;

import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.teltario.mydictionary.R;

public class OnResizeListener implements View.OnTouchListener {
    // Used to skip every other ACTION_MOVE event.
    private boolean mOddFlag = false;

    private int mMinHeight;
    private int mMinWidth;
    /**
     * -100 marks an unset size; the fields are public so callers can read the last size applied.
     */
    public int mWidth = -100;
    public int mHeight = -100;

    private WindowManager mWindowManager;

    public OnResizeListener(Context context, int minHeight, int minWidth) {
        mMinHeight = minHeight;
        mMinWidth = minWidth;

        //get size from initial settings
        if (context instanceof FloatingService) {
            mHeight = ((FloatingService) context).getInitialWindowHeight();
            mWidth = ((FloatingService) context).getInitialWindowWidth();
        }

        if ((-100 >= mHeight) || (-100 >= mWidth)) {
            // Default h * w = 476 * 370 dp
            // this could be null
            Resources res = FloatingService
                    .getFloatingResources(context.getResources());
            if (res != null) {
                if (FloatingService.sIsOldR) {
                    mWidth = res.getDimensionPixelOffset(R.mipmap.icon);
                    mHeight = res.getDimensionPixelOffset(2130903041);
                } else {
                    mWidth = res.getDimensionPixelOffset(R.layout.bellowframe);
                    mHeight = res.getDimensionPixelOffset(R.layout.dictionary);
                }
            } else {
                // Fallback of 370 by 476 dp; at density 2.0 that is 740 by 952 px.
                mWidth = (int) (370 * context.getResources()
                        .getDisplayMetrics().density);
                mHeight = (int) (476 * context.getResources()
                        .getDisplayMetrics().density);
            }
        }

        mWindowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Skip every other ACTION_MOVE event.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The flag persists across gestures, so the first move of a new gesture may be the
            // skipped one.
            if (mOddFlag == false) {
                mOddFlag = true;

                return true;
            } else {
                mOddFlag = false;
            }
        }

        View container = view.getRootView();
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();

        // Any other kind of layout params is left untouched, yet the event is still consumed.
        if (layoutParams instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams rootContainerLayoutParams = (WindowManager.LayoutParams) layoutParams;
            Display display = mWindowManager.getDefaultDisplay();

            // Example: display 1920 px high, window y 300, finger at raw y 1000 and a 400 px
            // minimum give min(1620, 700) = 700; a finger above y + 400 yields 400.
            rootContainerLayoutParams.height = (int) Math.max(mMinHeight, Math
                    .min(
                            display.getHeight() - rootContainerLayoutParams.y,
                            event.getRawY() - rootContainerLayoutParams.y));
            // Width follows the same rule with an extra cap at the full display width, which
            // matters when x is negative: x -100 on a 1080 px display would allow 1180 before that
            // cap.
            rootContainerLayoutParams.width = (int) Math
                    .max(
                            mMinWidth,
                            Math
                                    .min(
                                            display.getWidth(),
                                            Math
                                                    .min(
                                                            display.getWidth()
                                                                    - rootContainerLayoutParams.x,
                                                            event.getRawX()
                                                                    - rootContainerLayoutParams.x)));
            mHeight = rootContainerLayoutParams.height;
            mWidth = rootContainerLayoutParams.width;
            mWindowManager.updateViewLayout(container,
                    rootContainerLayoutParams);
        }
        return true;
    }
}
