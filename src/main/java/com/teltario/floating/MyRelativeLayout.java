/*
 * Root container of a floating window that keeps the window clear of the soft keyboard and
 * coordinates focus with the hosting FloatingService. onDraw shifts or shrinks the window when the
 * visible display frame ends above the window's bottom and later restores the saved height. Touch
 * dispatch reports outside taps and delayed bring-front requests to the FocusCallback, and
 * forwards down events and the back key to the service. The context must be a FloatingService and
 * the view must be added through WindowManager, since both are cast without checks.
 */
package com.teltario.floating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class MyRelativeLayout extends FrameLayout implements FloatingLayout {

    private WindowManager mWindowManager;

    /**
     * Set when onDraw shrank the window to fit; mPrevHeight holds the height to restore and
     * mPrevWindowVisibleDisplayFrameHeight the frame height seen at the last check, so a restore
     * waits until that height changes.
     */
    private boolean mResetHeightFlag = false;
    private int mPrevHeight = 0;
    private int mPrevWindowVisibleDisplayFrameHeight = 0;
    private FocusCallback mFocusCallback;
    private BringFront mBringFront;
    private boolean mSomeoneGetFocus = false;

    private Rect mOutRect = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        WindowManager.LayoutParams layoutParams_raw = (android.view.WindowManager.LayoutParams) getLayoutParams();
        // Only windows whose soft input mode has the adjust-resize bit and lacks the adjust-pan
        // bit are adjusted here.
        if (((layoutParams_raw.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                && ((layoutParams_raw.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                ) {
            this.getWindowVisibleDisplayFrame(mOutRect);
            if ((mOutRect.bottom <= mWindowManager.getDefaultDisplay()
                    .getHeight()) && (mOutRect.bottom >= 0)) {
                if ((mOutRect.bottom < layoutParams_raw.y
                        + layoutParams_raw.height)
                        && (layoutParams_raw.height != WindowManager.LayoutParams.MATCH_PARENT)) {
                    // Example: frame bottom 1200 with y 900 and height 500 ends at 1400, so y
                    // becomes 700; with frame bottom 400, y would be -100, so y is pinned to 0,
                    // the height shrinks to the frame height and 500 is kept in mPrevHeight.
                    layoutParams_raw.y = mOutRect.bottom
                            - layoutParams_raw.height;
                    if (layoutParams_raw.y < 0) {
                        mPrevHeight = layoutParams_raw.height;
                        mResetHeightFlag = true;
                        layoutParams_raw.y = 0;
                        layoutParams_raw.height = mOutRect.height();
                    }
                    mWindowManager.updateViewLayout(this, layoutParams_raw);
                } else if ((mPrevWindowVisibleDisplayFrameHeight != mOutRect
                        .height()) && (mResetHeightFlag == true)) {
                    // The saved height comes back only once the frame height differs from the last
                    // check, and the flag is cleared so it is restored a single time.
                    layoutParams_raw.height = mPrevHeight;
                    mWindowManager.updateViewLayout(this, layoutParams_raw);
                    mResetHeightFlag = false;
                }
                mPrevWindowVisibleDisplayFrameHeight = mOutRect.height();
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Event time of the latest ACTION_DOWN, or -1 before any touch.
     */
    private long mLastOnTouchDownTime = -1L;

    @Override
    public long getLastOnTouchDownTime() {
        return mLastOnTouchDownTime;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int ev = event.getAction();
        // Outside touches send the window behind others, cancel any pending bring-front, and
        // return false without dispatching to children.
        if (ev == MotionEvent.ACTION_OUTSIDE) {
            mFocusCallback.fallBehind(this);
            // remove any pending bring front
            if (null != mBringFront) {
                removeCallbacks(mBringFront);
            }
            return false;
        } else {
            if (MotionEvent.ACTION_DOWN == ev) {
                mLastOnTouchDownTime = event.getDownTime();
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this
                        .getLayoutParams();
                ((FloatingService) getContext()).fadeIn(this);
                // A non-focusable window is asked to become focusable on a down; when that down
                // lands below the title bar height it is dropped by returning false, so the
                // children never see it.
                if ((layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) 
                        == WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
                    ((FloatingService) getContext()).updateWindowParamFocusable(this, layoutParams);
                    if (event.getY() > ((FloatingService) getContext()).getTitlebarHeight()){
                        return false;
                    }
                }
            }
        }
        // leave the others touched event to children
        boolean rst = super.dispatchTouchEvent(event);
        // When something in this window has focus, bring the window to the
        // front shortly after the touch ends.
        if (mSomeoneGetFocus
                && (ev == MotionEvent.ACTION_UP || ev == MotionEvent.ACTION_CANCEL)) {
            // One reused runnable lets the outside-touch branch cancel it with removeCallbacks; it
            // runs 200 ms after the gesture ends.
            if (null == mBringFront) {
                mBringFront = new BringFront();
            }
            postDelayed(mBringFront, 200);
        }
        return rst;
    }

    /*
     * Informs the MyRelativeLayout to come foreground.
     */
    private final class BringFront implements Runnable {
        @Override
        public void run() {
            mFocusCallback.bringFront(MyRelativeLayout.this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // super.dispatchKeyEvent(event) is executed before onBackPressed.
        boolean rst = super.dispatchKeyEvent(event);
        // The back key is acted on only on key down, and the children's dispatch result is
        // returned whether or not the service was called.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                ((FloatingService) getContext()).onBackPressed();
            break;
            }
        }
        return rst;
    }

    public MyRelativeLayout(Context context, FocusCallback focusCallback) {
        super(context);
        mWindowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        mFocusCallback = focusCallback;
    }

    @Override
    public boolean getSomeoneGetFocus() {
        return mSomeoneGetFocus;
    }

    @Override
    public void setSomeoneGetFocus(boolean getFocus) {
        mSomeoneGetFocus = getFocus;
    }
}
