/*
 * Root layout of a floating window that turns touches and key presses into focus changes on the
 * hosting FloatingService and keeps the window above the soft keyboard. An outside touch tells the
 * FocusCallback to push the window back and cancels any pending raise. A down touch records its
 * time, fades the window in and makes a non-focusable window focusable. After an up or cancel, if
 * the focus flag is set, BringFront raises the window 200 ms later. onDraw moves or shrinks the
 * window to fit the visible frame and later restores the saved height.
 */
package com.teltario.floating.old.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.teltario.floating.FloatingLayout;
import com.teltario.floating.FloatingService;

public class MyRelativeLayout extends RelativeLayout implements FloatingLayout {
    
    /**
     * Receives fallBehind and bringFront calls with this layout as the argument.
     */
    private FocusCallback mFocusCallback;
    
    private WindowManager mWindowManager;
    
    /**
     * Created lazily and reused, so removeCallbacks can cancel exactly the instance that was
     * posted.
     */
    private BringFront mBringFront;
    
    // set while the height is shrunk to fit above the keyboard
    private boolean mResetHeightFlag = false;
    
    // height before it was shrunk
    private int mPrevHeight = 0;
    
    /**
     * Visible frame height from the last adjust-resize draw; a change in it triggers the height
     * restore.
     */
    private int mPrevWindowVisibleDisplayFrameHeight = 0;
    
    /**
     * Set only through setSomeoneGetFocus; here it just decides whether BringFront is scheduled.
     */
    private boolean mSomeoneGetFocus = false;
    /**
     * Reused by every onDraw so each draw does not allocate a Rect.
     */
    private Rect mOutRect = new Rect();
    
    /**
     * Stays -1 until the first down touch.
     */
    private long mLastOnTouchDownTime = -1;
    
    public MyRelativeLayout(Context context, FocusCallback fc) {
        super(context);
        mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.mFocusCallback = fc;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Children see the key first. A back key-down also calls onBackPressed whether or not a
        // child consumed it, and the child's result is still returned.
        boolean isDispatched = super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ((FloatingService) getContext()).onBackPressed();
        }
        return isDispatched;
    }
    
    @Override
    public long getLastOnTouchDownTime() {
        return mLastOnTouchDownTime;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Returning false here skips child dispatch for outside touches entirely.
        if (action == MotionEvent.ACTION_OUTSIDE) {
            mFocusCallback.fallBehind(this);
            if (mBringFront != null) {
                this.removeCallbacks(mBringFront);
            }
            return false;
        } else if (action == MotionEvent.ACTION_DOWN) {
            mLastOnTouchDownTime = event.getDownTime();
            // The cast requires the view to have been added through WindowManager, so its params
            // are WindowManager.LayoutParams. The getContext casts in this method likewise assume
            // a FloatingService.
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) this.getLayoutParams();
            // translate touchHolder fadein that cover floatingwindow
            ((FloatingService) getContext()).fadeIn(MyRelativeLayout.this);
            // if not focusable yet, make it focusable
            if ((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
                ((FloatingService) getContext()).updateWindowParamFocusable(this, lp);
                // a touch below the title bar only activates the window
                if (event.getY() > ((FloatingService) getContext()).getTitlebarHeight())
                    return false;
            }
        }
        
        boolean isDispatched = super.dispatchTouchEvent(event);
        if (mSomeoneGetFocus
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            if (mBringFront == null) {                
                mBringFront = new BringFront();
            }
            // An outside touch within these 200 ms removes the pending runnable, so the window is
            // not raised.
            postDelayed(mBringFront, 200);
        }
        
        return isDispatched;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        // Both tests check bits of softInputMode: adjustment runs only when the resize bit is set
        // and the pan bit is not.
        if ((lp.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                && (lp.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) {
                // keep the window inside the visible frame above the keyboard
            getWindowVisibleDisplayFrame(mOutRect);
            
            // A frame bottom beyond the display height or below zero is treated as invalid, and
            // the draw proceeds unchanged.
            if (mOutRect.bottom > mWindowManager.getDefaultDisplay().getHeight()
                    || mOutRect.bottom < 0) {
                super.onDraw(canvas);
                return;
            }
            
            // Example: frame bottom 1000, y 700, height 500 gives 1200 > 1000, so y becomes 500.
            // With height 1200, y would be -200, so 1200 is saved, y becomes 0 and the height
            // becomes the frame height. MATCH_PARENT is skipped because it is a negative flag, not
            // a pixel height.
            if (mOutRect.bottom < lp.y + lp.height && lp.height != LayoutParams.MATCH_PARENT) {
                lp.y = mOutRect.bottom - lp.height;
                
                if (lp.y < 0) {
                    mPrevHeight = lp.height;
                    mResetHeightFlag = true;
                    lp.y = 0;
                    lp.height = mOutRect.height();
                }
                // On the next draw the window bottom equals the frame bottom, so this branch does
                // not fire again.
                mWindowManager.updateViewLayout(this, lp);
            } else {
                // Restores the saved height only if it was shrunk and the visible frame height has
                // changed since the last draw, such as when the keyboard closes.
                if (mPrevWindowVisibleDisplayFrameHeight != mOutRect.height() && mResetHeightFlag) {
                    lp.height = mPrevHeight;
                    mWindowManager.updateViewLayout(this, lp);
                    mResetHeightFlag = false;
                }
            }
            mPrevWindowVisibleDisplayFrameHeight = mOutRect.height();
        }
        
        super.onDraw(canvas);
    }
    
    @Override
    public boolean getSomeoneGetFocus() {
        return mSomeoneGetFocus;
    }
    
    @Override
    public void setSomeoneGetFocus(boolean focus) {
        this.mSomeoneGetFocus = focus;
    }
    
    /**
     * Kept as a named Runnable so the same instance can be posted and later removed.
     */
    private final class BringFront implements Runnable {
        @Override
        public void run() {
            mFocusCallback.bringFront(MyRelativeLayout.this);
        }
    }
}
