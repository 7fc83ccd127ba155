/*
 * Builds a floating dictionary box and moves it next to a text selection. The box holds a bold
 * title, a mark image, a hidden switch button, a one-pixel rule, a progress bar and a web view,
 * all inside an inner RelativeLayout. Every pixel size lives in a static field shared across
 * calls; pxSizeSetup rewrites these fields from dp values, and both public layout methods call it
 * before reading them. layoutSetting must run first, because it records the extra-large-screen
 * flag that later calls read, then builds the children and hides the outer layout. posAdjustment
 * then places the inner layout from a selection rectangle given as x1, y1, x2, y2 strings.
 */
package com.teltario.dictionary;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class LayoutHelper {
    /**
     * Copied from Dictionary.DBG in the static block; it gates the placement log in posAdjustment.
     */
    public static final boolean DBG;
    /**
     * DIP_ fields hold dp sizes, and their non-DIP partners hold pixels that pxSizeSetup rewrites;
     * until that first runs, the pixel fields simply equal the dp numbers. posAdjustment
     * overwrites the two DIP_DIC values with 380 and 350 on 7-inch screens, and nothing sets them
     * back.
     */
    private static int DIP_DIC_WIDTH = 430;
    private static int DIP_DIC_HEIGHT = 400;
    private static int DIC_WIDTH = 430;
    private static int DIC_HEIGHT = 400;
    private static int DIC_MARGIN = 5;
    private static int MARK_WIDTH = 150;
    private static int MARK_HEIGHT = 30;
    /**
     * The _PHONE sizes and MARGIN_TOP_PHONE are never rescaled by pxSizeSetup, so they are used as
     * raw pixels.
     */
    private static int MARK_HEIGHT_PHONE = 50;
    private static int SWITCH_HEIGHT = 15;
    private static int SWITCH_HEIGHT_PHONE = 35;
    private static int MARGIN_LEFT = 25;
    private static int MARGIN_TOP = 23;
    private static int MARGIN_TOP_PHONE = 28;
    private static int MARGIN_RIGHT = 37;
    private static int MARGIN_BOTTOM = 31;
    private static int MARGIN_BETWEEN_ITEMS = 3;
    /**
     * Fixed child ids let the RelativeLayout BELOW rules name siblings; they must differ from each
     * other within the inner layout.
     */
    private static int ID_TEXTVIEW = 1;
    private static int ID_MARKVIEW = 2;
    private static int ID_SWITCHBUTTON = 3;
    private static int ID_RULER = 4;
    private static int NEW_DIP_DIC_WIDTH = 435;
    private static int NEW_DIP_DIC_HEIGHT = 350;
    private static int NEW_DIC_WIDTH = 435;
    private static int NEW_DIC_HEIGHT = 350;
    /**
     * Only a smallest width of exactly 600 dp counts as the 7-inch case; 601 dp does not.
     */
    private static int SMALLEST_DPWIDTH_7INCH = 600;
    private static int BAR_WIDTH = 350;
    private static int BAR_HEIGHT = 50;
    /**
     * Pixel gap kept between the selection and the box when placement follows the selection.
     */
    private static int POINTER_BOUND = 30;
    /**
     * Written only in layoutSetting, so it is false until that has run.
     */
    static boolean mIsPad = false;

    static {
        DBG = Dictionary.DBG;
    }

    /**
     * Ids are set before any getId call that a BELOW rule makes. The progress bar is added before
     * the web view, so the later web view is drawn over it. The outer layout is left invisible,
     * and the inner layout gets no position until posAdjustment runs.
     */
    public static void layoutSetting(Context context, RelativeLayout dicLayout, RelativeLayout innerDicLayout, ProgressBar progressBar, TextView textView, ImageView markView, ImageButton imageButton, View ruler, WebView webView) {
        RelativeLayout.LayoutParams imgRuleParm;
        // This must be set before pxSizeSetup, which only applies its phone scales when this is
        // false.
        mIsPad = context.getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // Swallow touches so they don't reach the views below the dictionary box
        innerDicLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        pxSizeSetup(context);
        // The inner layout is added without layout params; posAdjustment gives it size and margins
        // later.
        dicLayout.addView(innerDicLayout);
        textView.setId(ID_TEXTVIEW);
        if (mIsPad) {
            textView.setTextSize(26.0f);
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mgr.getDefaultDisplay().getMetrics(dm);
            // Other densities keep the view's default text size.
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    textView.setTextSize(18.0f);
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    textView.setTextSize(13.0f);
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    textView.setTextSize(13.0f);
                    break;
            }
        }
        textView.setGravity(Gravity.TOP);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        if (mIsPad) {
            // The text takes the box width left over after the mark and both side margins. At
            // density 2.0 that is 860 - 300 - 50 - 74 = 436 px wide and 60 + 30 = 90 px tall.
            RelativeLayout.LayoutParams txtRuleParm = new RelativeLayout.LayoutParams(((DIC_WIDTH - MARK_WIDTH) - MARGIN_LEFT) - MARGIN_RIGHT, MARK_HEIGHT + SWITCH_HEIGHT);
            txtRuleParm.setMargins(MARGIN_LEFT, MARGIN_TOP, 0, 0);
            innerDicLayout.addView(textView, txtRuleParm);
        } else {
            // On phones the text is 10 px taller and starts at an unscaled 28 px from the top.
            RelativeLayout.LayoutParams txtRuleParm = new RelativeLayout.LayoutParams(((DIC_WIDTH - MARK_WIDTH) - MARGIN_LEFT) - MARGIN_RIGHT, MARK_HEIGHT + SWITCH_HEIGHT + 10);
            txtRuleParm.setMargins(MARGIN_LEFT, MARGIN_TOP_PHONE, 0, 0);
            innerDicLayout.addView(textView, txtRuleParm);
        }
        markView.setId(ID_MARKVIEW);
        if (mIsPad) {
            // The mark sits at the top right, with the same top margin as the text on pads.
            imgRuleParm = new RelativeLayout.LayoutParams(MARK_WIDTH, MARK_HEIGHT);
            imgRuleParm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imgRuleParm.setMargins(0, MARGIN_TOP, MARGIN_RIGHT, 0);
            innerDicLayout.addView(markView, imgRuleParm);
        } else {
            imgRuleParm = new RelativeLayout.LayoutParams(MARK_WIDTH, MARK_HEIGHT_PHONE);
            imgRuleParm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imgRuleParm.setMargins(0, MARGIN_TOP, MARGIN_RIGHT, 0);
            innerDicLayout.addView(markView, imgRuleParm);
        }
        // Alpha 0 makes the background fully transparent, so the RGB part has no visible effect;
        // the button also starts disabled.
        imageButton.setBackgroundColor(Color.argb(0, 253, 233, 171));
        imageButton.setEnabled(false);
        imageButton.setId(ID_SWITCHBUTTON);
        if (mIsPad) {
            RelativeLayout.LayoutParams btnRuleParm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, SWITCH_HEIGHT);
            btnRuleParm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The button sits under the mark view. INVISIBLE still reserves its space.
            btnRuleParm.addRule(RelativeLayout.BELOW, markView.getId());
            // Its right inset is 10 px smaller than the mark's.
            btnRuleParm.setMargins(0, 0, MARGIN_RIGHT - 10, 0);
            imageButton.setVisibility(View.INVISIBLE);
            innerDicLayout.addView(imageButton, btnRuleParm);
        } else {
            RelativeLayout.LayoutParams btnRuleParm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, SWITCH_HEIGHT_PHONE);
            btnRuleParm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btnRuleParm.addRule(RelativeLayout.BELOW, markView.getId());
            btnRuleParm.setMargins(0, 0, MARGIN_RIGHT - 10, 0);
            imageButton.setVisibility(View.INVISIBLE);
            innerDicLayout.addView(imageButton, btnRuleParm);
        }
        ruler.setBackgroundColor(0xff666666);
        ruler.setId(ID_RULER);
        // The rule is 1 px tall, as wide as the box minus both side margins, and drawn in opaque
        // gray under the title.
        RelativeLayout.LayoutParams rulerRuleParm = new RelativeLayout.LayoutParams((DIC_WIDTH - MARGIN_LEFT) - MARGIN_RIGHT, 1);
        rulerRuleParm.addRule(RelativeLayout.BELOW, textView.getId());
        rulerRuleParm.setMargins(MARGIN_LEFT, MARGIN_BETWEEN_ITEMS, MARGIN_RIGHT, 0);
        innerDicLayout.addView(ruler, rulerRuleParm);
        // The web view is sized to the whole box and laid out under the rule with the same side
        // margins.
        RelativeLayout.LayoutParams webViewParm = new RelativeLayout.LayoutParams(DIC_WIDTH, DIC_HEIGHT);
        webViewParm.addRule(RelativeLayout.BELOW, ruler.getId());
        webViewParm.setMargins(MARGIN_LEFT, MARGIN_BETWEEN_ITEMS, MARGIN_RIGHT, MARGIN_BOTTOM);
        // Measure specs of 0 are unspecified ones, so the bar reports its natural size, which then
        // becomes its fixed size.
        progressBar.measure(0, 0);
        RelativeLayout.LayoutParams progressBarParam = new RelativeLayout.LayoutParams(progressBar.getMeasuredWidth(), progressBar.getMeasuredHeight());
        progressBarParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        innerDicLayout.addView(progressBar, progressBarParam);
        innerDicLayout.addView(webView, webViewParm);
        dicLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Coordinates are pixels within dicLayout, which must already be laid out, because its width
     * and height bound the box. A null map changes no position, though the 7-inch dp change and
     * the size recompute still happen. A missing key makes parseDouble throw NullPointerException,
     * and a non-numeric value throws NumberFormatException.
     */
    public static void posAdjustment(Context context, RelativeLayout innerLayout, RelativeLayout dicLayout, HashMap<String, String> map, boolean isLandscape, boolean isPad, int layoutStyle) {
        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        // 7-inch devices treat the orientation the other way round and use a smaller box
        if (smallestWidthDp == SMALLEST_DPWIDTH_7INCH) {
            // The flipped orientation lasts only for this call, while the new dp size persists
            // into later calls.
            isLandscape = !isLandscape;
            DIP_DIC_WIDTH = 380;
            DIP_DIC_HEIGHT = 350;
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mgr.getDefaultDisplay().getMetrics(dm);
        // Recomputing here turns any new 7-inch dp size into pixels before the anchors use it.
        pxSizeSetup(context);
        if (map != null) {
            double x1 = Double.parseDouble(map.get("x1"));
            double y1 = Double.parseDouble(map.get("y1"));
            double x2 = Double.parseDouble(map.get("x2"));
            double y2 = Double.parseDouble(map.get("y2"));
            int screenWidth = dicLayout.getWidth();
            int screenHeight = dicLayout.getHeight();
            // The largest top-left position that still keeps the box plus margin on screen; with a
            // width of 1280, DIC_WIDTH 860 and DIC_MARGIN 10 this gives 410.
            int maxAnchorX = screenWidth - DIC_WIDTH - DIC_MARGIN;
            int maxAnchorY = screenHeight - DIC_HEIGHT - DIC_MARGIN;
            // A fixed 50 px, not scaled by density.
            int minAnchorY = 50;
            int anchorX = 0;
            int anchorY = 0;
            // Style 1 uses fixed regions that depend on device kind and orientation; any other
            // style follows the selection.
            if (layoutStyle == 1) {
                if (isLandscape && mIsPad) {
                    // Put the box on the half of the screen away from the selection
                    anchorX = ((screenWidth / 2) - DIC_WIDTH) / 2;
                    if (x1 < screenWidth / 2) {
                        anchorX += screenWidth / 2;
                    }
                    // The top follows the selection, limited to the range from 50 to maxAnchorY;
                    // the lower limit is checked last, so it wins when maxAnchorY is under 50.
                    if (((int) y1) < maxAnchorY) {
                        anchorY = (int) y1;
                    } else {
                        anchorY = maxAnchorY;
                    }
                    if (anchorY <= minAnchorY) {
                        anchorY = minAnchorY;
                    }
                    if (DBG) {
                        Log.i("Dictionary", "y1 =" + y1 + " maxAnchorY=" + maxAnchorY + " compare=" + (((int) y1) < maxAnchorY) + " anchorY=" + anchorY);
                    }
                } else if (!isLandscape && mIsPad) {
                    // Worked case: height 2560 and DIC_HEIGHT 800 give (1280 - 800) / 2 + 75 =
                    // 315; a selection in the upper half moves the box down to 1280 + 315 - 100 =
                    // 1495.
                    anchorX = (screenWidth - DIC_WIDTH) / 2;
                    anchorY = (((screenHeight / 2) - DIC_HEIGHT) / 2) + 75;
                    if (y1 < screenHeight / 2) {
                        anchorY = ((screenHeight / 2) + anchorY) - 100;
                    }
                } else if (isLandscape && !mIsPad) {
                    // Only hdpi, xhdpi and xxhdpi set an anchor here, so other densities leave the
                    // box at 0,0. A selection whose right edge is left of a fixed pixel threshold
                    // gets the box to the right of it, and otherwise the box goes to x = 10.
                    switch (dm.densityDpi) {
                        case DisplayMetrics.DENSITY_HIGH:
                            anchorY = (screenHeight - DIC_HEIGHT) / 2;
                            if (x2 < 480.0d) {
                                anchorX = 500;
                                break;
                            }
                            anchorX = 10;
                            break;
                        case DisplayMetrics.DENSITY_XHIGH:
                            anchorY = (screenHeight - DIC_HEIGHT) / 2;
                            if (x2 < 640.0d) {
                                anchorX = 680;
                                break;
                            }
                            anchorX = 10;
                            break;
                        case DisplayMetrics.DENSITY_XXHIGH:
                            anchorY = (screenHeight - DIC_HEIGHT) / 2;
                            if (x2 < 960.0d) {
                                anchorX = 1000;
                                break;
                            }
                            anchorX = 10;
                            break;
                    }
                } else {
                    // Same scheme in portrait, using the selection's bottom edge y2 to choose a
                    // fixed top.
                    switch (dm.densityDpi) {
                        case DisplayMetrics.DENSITY_HIGH:
                            anchorX = (screenWidth - DIC_WIDTH) / 2;
                            if (y2 < 480.0d) {
                                anchorY = 500;
                                break;
                            }
                            anchorY = 10;
                            break;
                        case DisplayMetrics.DENSITY_XHIGH:
                            anchorX = (screenWidth - DIC_WIDTH) / 2;
                            if (y2 < 640.0d) {
                                anchorY = 680;
                                break;
                            }
                            anchorY = 10;
                            break;
                        case DisplayMetrics.DENSITY_XXHIGH:
                            anchorX = (screenWidth - DIC_WIDTH) / 2;
                            if (y2 < 960.0d) {
                                anchorY = 1000;
                                break;
                            }
                            anchorY = 10;
                            break;
                    }
                }
            } else {
                boolean clampedTop = false;
                boolean clampedBottom = false;
                // Place the box above or below the selection, whichever side has more room
                if (y1 > screenHeight - y2) {
                    anchorY = (((int) y1) - DIC_HEIGHT) - BAR_HEIGHT;
                } else {
                    anchorY = ((int) y2) + POINTER_BOUND;
                }
                // A selection close to the top edge pushes the box down by one bar height.
                if (y1 < BAR_HEIGHT + POINTER_BOUND + DIC_MARGIN) {
                    anchorY += BAR_HEIGHT;
                }
                // The flags record a clamp, which means the box may cover the selection and must
                // move sideways. The bottom clamp is checked second, so it wins when both apply.
                if (anchorY < minAnchorY) {
                    clampedTop = true;
                    anchorY = minAnchorY;
                }
                if (anchorY > maxAnchorY) {
                    clampedBottom = true;
                    anchorY = maxAnchorY;
                }
                anchorX = DIC_MARGIN;
                // offsetX is how far a bar of BAR_WIDTH starting at x1, plus the gap, would cross
                // a screen edge; the right-edge check overrides the left one. With width 1080,
                // BAR_WIDTH 700, gap 60 and x1 400, it is 400 + 700 + 60 - 1080 = 80.
                int offsetX = 0;
                if (x1 < POINTER_BOUND) {
                    offsetX = POINTER_BOUND - ((int) x1);
                }
                if (BAR_WIDTH + x1 + POINTER_BOUND > screenWidth) {
                    offsetX = ((((int) x1) + BAR_WIDTH) + POINTER_BOUND) - screenWidth;
                }
                // A selection starting at x 0 or less leaves the box at the margin.
                if (x1 > 0.0d) {
                    anchorX += (int) x1;
                }
                // When clamped, the box tries the left side of the selection; offsetX is
                // subtracted only when the box's top lies above y1.
                if (clampedTop || clampedBottom) {
                    if (anchorY >= y1) {
                        anchorX = (((int) x1) - DIC_WIDTH) - DIC_MARGIN;
                    } else {
                        anchorX = ((((int) x1) - DIC_WIDTH) - DIC_MARGIN) - offsetX;
                    }
                }
                // If the left side does not fit, the box goes right, past x2 plus the gap, or past
                // the bar's end when the bar reaches further.
                if (anchorX < 0) {
                    if (anchorY >= y1) {
                        anchorX = ((int) x2) + POINTER_BOUND;
                    } else if (((int) x1) + BAR_WIDTH > ((int) x2) + POINTER_BOUND) {
                        anchorX = ((int) x1) + BAR_WIDTH + offsetX;
                    } else {
                        anchorX = ((int) x2) + POINTER_BOUND + offsetX;
                    }
                }
                // The right-edge clamp runs last, so it overrides the earlier left-side choices.
                if (anchorX > maxAnchorX) {
                    anchorX = maxAnchorX;
                }
            }
            // The right margin takes the rest of the width, while the bottom margin also subtracts
            // DIC_MARGIN. For example, a height of 1000, a top of 100, DIC_HEIGHT 800 and margin
            // 10 give 1000 - 100 - 800 - 10 = 90.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DIC_WIDTH, DIC_HEIGHT);
            lp.setMargins(anchorX, anchorY, (screenWidth - anchorX) - DIC_WIDTH, ((screenHeight - anchorY) - DIC_HEIGHT) - DIC_MARGIN);
            innerLayout.setLayoutParams(lp);
        }
    }

    public static int dpToPx(float scale, int dp) {
        // Adding 0.5 before the cast rounds positive results to the nearest pixel: scale 1.5 and
        // 25 dp give 37.5 + 0.5, which becomes 38.
        return (int) ((dp * scale) + 0.5f);
    }

    /**
     * Each size is recomputed from dp fields or literals, never from its own pixel value, so
     * repeated calls don't compound. On phones at hdpi, xhdpi or xxhdpi, fixed scales replace the
     * system density.
     */
    private static void pxSizeSetup(Context context) {
        // The system density stays in use on pads and on phones at densities other than the three
        // listed.
        float scale = context.getResources().getDisplayMetrics().density;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mgr.getDefaultDisplay().getMetrics(dm);
        if (!mIsPad) {
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    scale = 0.8f;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    scale = 0.98f;
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    scale = 2.0f;
                    break;
            }
        }
        // Worked case: an xhdpi phone gets 430 * 0.98 + 0.5 = 421.9, so DIC_WIDTH becomes 421.
        DIC_WIDTH = dpToPx(scale, DIP_DIC_WIDTH);
        DIC_HEIGHT = dpToPx(scale, DIP_DIC_HEIGHT);
        // Sizes without a DIP_ field are recomputed from literal dp values.
        DIC_MARGIN = dpToPx(scale, 5);
        NEW_DIC_WIDTH = dpToPx(scale, NEW_DIP_DIC_WIDTH);
        NEW_DIC_HEIGHT = dpToPx(scale, NEW_DIP_DIC_HEIGHT);
        MARK_WIDTH = dpToPx(scale, 150);
        MARK_HEIGHT = dpToPx(scale, 30);
        SWITCH_HEIGHT = dpToPx(scale, 15);
        MARGIN_LEFT = dpToPx(scale, 25);
        MARGIN_TOP = dpToPx(scale, 23);
        MARGIN_RIGHT = dpToPx(scale, 37);
        MARGIN_BOTTOM = dpToPx(scale, 31);
        MARGIN_BETWEEN_ITEMS = dpToPx(scale, 3);
        BAR_WIDTH = dpToPx(scale, 350);
        BAR_HEIGHT = dpToPx(scale, 50);
        POINTER_BOUND = dpToPx(scale, 30);
    }
}
