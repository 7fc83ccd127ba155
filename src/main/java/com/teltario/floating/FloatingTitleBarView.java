/*
 * Builds and drives the draggable title bar of a floating window. onFinishInflate creates a back
 * button, a close button, an expand button and a title text in code, taking sizes and drawables
 * from FloatingService's floating resources when they exist and from density-based defaults
 * otherwise. Touches on the bar move the whole root window through the WindowManager, clamped to
 * the cached visible display frame or, failing that, to the screen size from the configuration.
 * The code assumes the constructor's context is a FloatingService and that the root view sits in a
 * window added with WindowManager.LayoutParams; the back and close buttons and the drag-end
 * handler hand control back to that service.
 */
package com.teltario.floating;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.mydictionary.R;

/**
 * Subclasses supply only the title string; the children are built in onFinishInflate, which runs
 * only when the view is inflated from XML, so a bar created directly in code gets no buttons or
 * title.
 */
public abstract class FloatingTitleBarView extends RelativeLayout {

    /**
     * Which app ?
     * 
     * @return The string resource id of the app name
     */
    public abstract int getAppNameResID();

    /**
     * Raw screen coordinates of the previous touch event; each move shifts the window by the
     * distance from here, and onTouchEvent refreshes them after every event it handles.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, so moves and position saves
     * happen only inside a gesture that started on this bar.
     */
    private boolean mStartDragFlag = false;

    /**
     * Kept as given rather than as the application context, because the click and drag handlers
     * cast it to FloatingService and the close intent targets its class.
     */
    private Context mContext;
    private WindowManager mWindowManager;

    /**
     * Visible frame cached by getWindowVisibleDisplayFrame; while it still holds the initial -1
     * values its bottom is negative, so updateDraggedViewPosition clamps against the
     * configuration's screen size instead.
     */
    private Rect mWindowVisibleDisplayFrame = new Rect(-1, -1, -1, -1);

    /**
     * Each constructor caches the window manager from the application context; the three differ
     * only in which RelativeLayout constructor they call.
     */
    public FloatingTitleBarView(Context context) {
        super(context);
        mContext = context;
        mWindowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

    }

    public FloatingTitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mWindowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

    }

    public FloatingTitleBarView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mWindowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

    }

    /**
     * Fixed view IDs so the RelativeLayout rules can refer to siblings, and the service and
     * subclasses can find the buttons and the title text.
     */
    public final static int BACK_BUTTON_ID = 2140733441;
    public final static int TITLE_ID = 2140733442;
    public final static int CLOSE_BUTTON_ID = 2140733443;
    public final static int EXPAND_BUTTON_ID = 2140733444;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are created with the application context, while mContext stays the original
        // context for the FloatingService casts in the listeners.
        Context context = mContext.getApplicationContext();

        ImageView floating_back = new ImageView(context);
        ImageView floating_cancel = new ImageView(context);
        ImageView floating_expand = new ImageView(context);
        // this could be null
        Resources res = FloatingService.getFloatingResources(getResources());
        // In the sIsOldR branch every size comes from the display density and drawables are
        // applied only when res exists; the other branch takes sizes as well as drawables from res
        // when it is present.
        if (FloatingService.sIsOldR) {
            // Sizes are dp scaled by density: at density 2.0 the back button is 54 * 2 = 108 px
            // wide, the title margin 44 px and its bottom padding 4 px.
            float density = getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams rl_floating_back = new RelativeLayout.LayoutParams(
                    (int) (54 * density), LayoutParams.MATCH_PARENT);
            rl_floating_back.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            floating_back.setLayoutParams(rl_floating_back);
            // go back button is invisible by default
            floating_back.setVisibility(View.INVISIBLE);
            floating_back.setId(BACK_BUTTON_ID);
            // The click does anything only when mContext is a FloatingService and the button is
            // visible, so the back button stays inert while hidden, even if clicked from code.
            floating_back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FloatingService.class.isInstance(mContext)
                            && (View.VISIBLE == v.getVisibility())) {
                        ((FloatingService) mContext).onBackPressed();
                    }
                }
            });
            addView(floating_back);

            RelativeLayout.LayoutParams rl_floating_cancel = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl_floating_cancel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl_floating_cancel.addRule(RelativeLayout.CENTER_VERTICAL);
            floating_cancel.setLayoutParams(rl_floating_cancel);
            floating_cancel.setId(CLOSE_BUTTON_ID);
            // The close intent targets mContext's class, and the listener adds the root view's
            // string as the BY_CLOSE_BUTTON extra before starting that service.
            floating_cancel.setOnClickListener(new OnCloseClickListener(
                    context, new Intent(context, mContext.getClass())));
            addView(floating_cancel);

            RelativeLayout.LayoutParams rl_floating_expand = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Right-side chain: close is pinned to the parent's right edge, expand sits left of
            // close, and the title spans from the left edge up to expand; the rules refer to the
            // fixed IDs, so those IDs must stay unique among the siblings.
            rl_floating_expand.addRule(RelativeLayout.LEFT_OF, CLOSE_BUTTON_ID);
            rl_floating_expand.addRule(RelativeLayout.CENTER_VERTICAL);
            floating_expand.setLayoutParams(rl_floating_expand);

            floating_expand.setId(EXPAND_BUTTON_ID);
            addView(floating_expand);

            // dictionary title
            TextView window_name = new TextView(context);
            LayoutParams title_layout = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // The title is also aligned to the parent's left edge, so it overlaps the 54 dp back
            // button area and is offset only by its 22 dp left margin.
            title_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            title_layout.addRule(RelativeLayout.LEFT_OF, EXPAND_BUTTON_ID);
            title_layout.setMargins((int) (22 * density), 0, 0, 0);
            window_name.setLayoutParams(title_layout);
            window_name.setText(context.getString(getAppNameResID()));
            window_name.setTextColor(Color.WHITE);
            // title text size is 24dp
            window_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            // A single line with END ellipsis keeps a long app name from running into the expand
            // and close buttons.
            window_name.setSingleLine();
            window_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            window_name.setId(TITLE_ID);
            window_name.setPadding(0, 0, 0, (int) (2 * density));
            window_name.setEllipsize(TruncateAt.END);
            addView(window_name);

            // Without floating resources the three buttons get no background at all and the bar
            // keeps whatever background its XML gave it.
            if (null!=res)
            {
                setBackgroundDrawable(res.getDrawable(
                        R.drawable.asus_mydictionary_icon_exchange));
                floating_back.setBackgroundDrawable(res.getDrawable(
                        R.drawable.asus_list_pressed_light));
                floating_cancel.setBackgroundDrawable(res.getDrawable(
                        R.drawable.asus_mydictionary_bg_icon_mean));
                floating_expand.setBackgroundDrawable(res.getDrawable(
                        R.drawable.asus_mydictionary_cancel));	
                
            }
        } else {
            // Created before the branch because both the default path and the resource path set
            // its margins before the alignment rules are added further down.
            RelativeLayout.LayoutParams title_layout = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

            TextView window_name = new TextView(context);
            RelativeLayout.LayoutParams rl_floating_back;
            if (null == res) {
                // Defaults when no floating resources are found.
                float density = getResources().getDisplayMetrics().density;
                rl_floating_back = new RelativeLayout.LayoutParams(
                        (int) (54 * density), LayoutParams.MATCH_PARENT);
                title_layout.setMargins((int) (22 * density), 0, 0, 0);
                window_name.setPadding(0, 0, 0, (int) (2 * density));
                // COMPLEX_UNIT_PX with a hand-scaled value gives the same 22 dp; at density 3.0
                // that is 66 px.
                window_name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (int) (22 * density));// TextSize is 22dp
                window_name.setTextColor(Color.WHITE);

            } else {
                // With resources present, the back button width, title margin, bottom padding,
                // text size and text color are all read from res in pixels rather than scaled
                // here.
                rl_floating_back = new RelativeLayout.LayoutParams(
                        res.getDimensionPixelSize(R.layout.floating_translate_item),
                        LayoutParams.MATCH_PARENT);
                
                int marginStart = res.getDimensionPixelSize(R.layout.history_item);
                title_layout.setMargins(marginStart, 0, 0, 0);
                window_name.setPadding(0, 0, 0, res.getDimensionPixelSize(R.layout.loading));
                window_name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        res.getDimension(R.layout.floating_dictionary));
                
                window_name.setTextColor(res.getColor(R.mipmap.icon));

                // Density is taken from res rather than from this view, so the drawable set
                // follows the floating resources' metrics.
                DisplayMetrics dm = res.getDisplayMetrics();
                // hdpi itself takes the else branch.
                if (dm.densityDpi > DisplayMetrics.DENSITY_HIGH) {// above hdpi
                    setBackgroundDrawable(res.getDrawable(
                            R.drawable.exchange_button_selector));
                    floating_back.setBackgroundDrawable(res.getDrawable(
                            R.drawable.asus_mydictionary_icon_exchange));
                    floating_cancel
                            .setBackgroundDrawable(res.getDrawable(
                                    R.drawable.asus_mydictionary_icon_vioce));
                    floating_expand.setBackgroundDrawable(res.getDrawable(
                            R.drawable.asus_mydictionary_iputbox));
                } else {// hdpi and below
                    setBackgroundDrawable(res.getDrawable(
                            R.drawable.divider_horizontal_bright_opaque));
                    floating_back.setBackgroundDrawable(res.getDrawable(
                            R.drawable.asus_mydictionary_icon_bg_p));
                    floating_cancel
                            .setBackgroundDrawable(res.getDrawable(
                                    R.drawable.asus_mydictionary_icon_exchange_p));
                    floating_expand.setBackgroundDrawable(res.getDrawable(
                            R.drawable.asus_mydictionary_icon_wed));
                }

            }

            // Both sub-branches share the wiring from here on, so only the sizes and drawables
            // chosen above differ between them.
            rl_floating_back.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            floating_back.setLayoutParams(rl_floating_back);

            // go back button is invisible by default
            floating_back.setVisibility(View.INVISIBLE);
            floating_back.setId(BACK_BUTTON_ID);
            floating_back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FloatingService.class.isInstance(mContext)
                            && (View.VISIBLE == v.getVisibility()))
                        ((FloatingService) mContext).onBackPressed();
                }
            });
            addView(floating_back);

            RelativeLayout.LayoutParams rl_floating_cancel = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl_floating_cancel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl_floating_cancel.addRule(RelativeLayout.CENTER_VERTICAL);
            floating_cancel.setLayoutParams(rl_floating_cancel);
            floating_cancel.setId(CLOSE_BUTTON_ID);
            floating_cancel.setOnClickListener(new OnCloseClickListener(
                    context, new Intent(context, mContext.getClass())));
            addView(floating_cancel);

            RelativeLayout.LayoutParams rl_floating_expand = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl_floating_expand.addRule(RelativeLayout.LEFT_OF, CLOSE_BUTTON_ID);
            rl_floating_expand.addRule(RelativeLayout.CENTER_VERTICAL);
            floating_expand.setLayoutParams(rl_floating_expand);

            floating_expand.setId(EXPAND_BUTTON_ID);
            addView(floating_expand);

            // dictionary title
            title_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            title_layout.addRule(RelativeLayout.LEFT_OF, EXPAND_BUTTON_ID);
            // The rules are added after the margins were set, so the title starts at the parent's
            // left edge plus that margin and ends at the expand button.
            window_name.setLayoutParams(title_layout);
            window_name.setText(context.getString(getAppNameResID()));
            window_name.setSingleLine();
            window_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            window_name.setId(TITLE_ID);
            window_name.setEllipsize(TruncateAt.END);
            addView(window_name);
        }
    }

    @Override
    public void getWindowVisibleDisplayFrame(Rect outRect) {
        super.getWindowVisibleDisplayFrame(outRect);

        // Stores the caller's Rect object itself, not a copy, so the cached frame reflects
        // whatever the caller later writes into it; the lock pairs with the synchronized
        // updateDraggedViewPosition that reads it.
        synchronized (this) {
            mWindowVisibleDisplayFrame = outRect;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        ViewGroup.LayoutParams layoutParams_raw;
        // The root view's layout params are taken to be the window's WindowManager.LayoutParams;
        // the casts below throw ClassCastException if the bar is hosted any other way or mContext
        // is not a FloatingService.
        View container = getRootView();
        layoutParams_raw = container.getLayoutParams();

        // only drag when the window is not match_parent
        if (layoutParams_raw.height != LayoutParams.MATCH_PARENT
                && layoutParams_raw.width != LayoutParams.MATCH_PARENT) {

            switch (event.getAction()) {

            // Down only arms the drag; the first move's delta is measured from the down point
            // stored at the end of this method.
            case MotionEvent.ACTION_DOWN: {
                // register event
                mStartDragFlag = true;
                break;
            }
            // On up the last offset is applied and the final x and y are saved through the
            // service, then control falls into the cancel case, which saves again and clears the
            // flag.
            case MotionEvent.ACTION_UP:
                if (mStartDragFlag) {
                    updateDraggedViewPosition(event.getRawX(), event.getRawY());

                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) layoutParams_raw;
                    ((FloatingService) mContext).writePosition(
                            layoutParams.x, layoutParams.y);
                }
                // No break; is intentional.
            case MotionEvent.ACTION_CANCEL: {
                if (mStartDragFlag) {
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) layoutParams_raw;
                    ((FloatingService) mContext).writePosition(
                            layoutParams.x, layoutParams.y);
                }
                // event finish
                mStartDragFlag = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mStartDragFlag) {
                    updateDraggedViewPosition(event.getRawX(), event.getRawY());
                }
                break;
            }
            default:
                break;
            }

            // Updated after every handled event, including down, so each move's delta is relative
            // to the previous event rather than to the start of the gesture.
            mLastTouchX = event.getRawX();
            mLastTouchY = event.getRawY();

        }
        return true;
    }

    /**
     * Moves the root window by the finger's offset since the last event and clamps it: at most
     * half the bar may leave the left or right edge, and y stays between 0 and the frame height
     * minus the bar height. Example: a 400 px bar in a 1080 px wide frame gives x within -200 to
     * 880.
     */
    private synchronized void updateDraggedViewPosition(float currentX,
            float currentY) {

        // Update layout parameters
        View container = getRootView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) container.getLayoutParams();
        layoutParams.x += (int) (currentX - mLastTouchX);
        layoutParams.y += (int) (currentY - mLastTouchY);
        int halfWidth = getWidth() / 2;

        // The cached frame is trusted only when its bottom lies between 0 and the display height;
        // the initial -1 rect and any out-of-range frame fall through to the configuration size.
        if ((mWindowVisibleDisplayFrame.bottom <= mWindowManager
                .getDefaultDisplay().getHeight())
                && (mWindowVisibleDisplayFrame.bottom >= 0)) {
            layoutParams.x = (int) Math.max(-halfWidth,
                    Math.min(mWindowVisibleDisplayFrame.width() - halfWidth,
                            layoutParams.x));
            layoutParams.y = (int) Math.max(0,
                    Math.min(mWindowVisibleDisplayFrame.height() - getHeight(),
                            layoutParams.y));
        } else {

            DisplayMetrics dm = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(dm);
            Configuration config = mContext.getResources().getConfiguration();
            // Screen size is the configuration's dp size times the display density, e.g.
            // screenWidthDp 360 at density 3.0 gives 1080 px.
            float screenHeight = (config.screenHeightDp * dm.density);
            float screenWidth = (config.screenWidthDp * dm.density);
            layoutParams.x = (int) Math.max(-halfWidth,
                    Math.min((screenWidth - halfWidth), layoutParams.x));
            layoutParams.y = (int) Math.max(0,
                    Math.min((screenHeight - (float) getHeight()),
                            layoutParams.y));
        }

        mWindowManager.updateViewLayout(container, layoutParams);
    }

}
