/*
 * Runs one or more floating overlay windows from a started service, kept in mLayouts with the main
 * window at index 0. onCreate loads the floating resources, which also set the static sIsOldR that
 * picks between two layouts and resource sets. It then sizes and builds the first window,
 * registers a plain and an ordered broadcast receiver, and picks a foreground mechanism by
 * reflection. onStartCommand adds the window or routes notification, close and launch requests.
 * Services built on this class share focus through I_GET_FOCUS and the ordered
 * SOMEONE_SHOULD_GET_FOCUS broadcasts, whose receiver priority is reapplied by handler message 4.
 * The window position is kept as X= and Y= lines in one file on external storage.
 */
package com.teltario.floating;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.floating.ui.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Base class for asus floating service.
 * <p>
 * This class keeps itself running as a foreground service. The previous window
 * position is restored in {@link #onStartCommand(Intent, int, int)} if it
 * exists.
 * </p>
 */
public abstract class FloatingService extends Service {

    /**
     * Parameter type lists for looking up setForeground, startForeground, stopForeground and
     * setHiddenService with getClass().getMethod in onCreate; a lookup that fails leaves the
     * matching Method field null.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
	    boolean.class };
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class };
    private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };
    private static final Class<?>[] mSetHiddenServiceSignature = new Class[] { boolean.class };

    /**
     * Argument arrays reused for every reflective call; each caller overwrites the slots just
     * before invoking, and onDestroy nulls them.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    private Object[] mSetHiddenServiceArgs = new Object[1];

    /**
     * -100 means "not chosen yet": onCreate fills a size only while the value is still <= -100.
     * Values accepted by setInitialWindowWidth/Height (0 and up, MATCH_PARENT, WRAP_CONTENT) are
     * all above that, so an earlier choice survives.
     */
    private int mInitialWindowWidth = -100;
    private int mInitialWindowHeight = -100;

    /**
     * Copied into the softInputMode of every window built by prepareWindowManagerLayoutParams.
     */
    private int mSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

    /**
     * Flags given to each new window; setInitialWindowFlags rewrites chosen bits and pushes the
     * result to existing windows.
     */
    private int mWindowFlags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
	    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
	    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

    /**
     * Orientation seen at onCreate; onConfigurationChanged compares it with the current one to
     * decide whether windows must be clamped to the new screen.
     */
    private int mScreenOrientation;

    /**
     * Display name of the locale at onCreate; a different name in onConfigurationChanged counts as
     * a locale change.
     */
    private String mLocaleLanguage;

    /**
     * True only while onConfigurationChanged runs, from detection until after
     * OnConfigurationChangedAfter, so subclass hooks can test which change happened.
     */
    protected boolean mIsOrientationChanged = false;
    protected boolean mIsLocaleChanged = false;

    /**
     * Set when the home or media broadcast detached the main window; RE_ADDVIEW re-adds windows
     * only while this flag or mReAddWhenPhoneIdle is set.
     */
    private boolean mWasHomeClickFlag = false;

    /**
     * When false, a locale change keeps the current window content and only the notification is
     * rebuilt.
     */
    public boolean mRecreateWhenLocaleChanged = true;

    /**
     * Read in onCreate from a static field of the window manager service class; stays false if
     * that lookup fails. When true, focus changes update the window in place instead of removing
     * and re-adding it.
     */
    private boolean mNoNeedRemoveThenAdd = false;
    /**
     * Set by stopSelfAndSendGiveFocus so that onDestroy sends SOMEONE_SHOULD_GET_FOCUS for each
     * window it removes.
     */
    private boolean mSendGiveFocus = false;

    /**
     * Set by stopSelfByDDS; onDestroy then uses mTheOldTitlebarHeight instead of a freshly
     * computed title bar height when it saves the position.
     */
    private boolean mStopByDDS = false;
    /**
     * Last value computed by getTitlebarHeight, -1 before the first call; onConfigurationChanged
     * reads it before the resources are reloaded.
     */
    private int mOldTitlebarHeight = -1;
    private int mTheOldTitlebarHeight = 0;
    /**
     * Set when a phone state change detached the main window; a later IDLE state triggers the
     * RE_ADDVIEW broadcast.
     */
    private boolean mReAddWhenPhoneIdle = false;

    /**
     * Only used by the compat path that posts or cancels the notification itself when
     * startForeground is missing.
     */
    private NotificationManager mNM;
    private Notification mNotification;

    /**
     * Null when the platform lacks the method; startForegroundCompat and stopForegroundCompat
     * branch on these.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;

    private Method mSetHiddenService;

    /**
     * Message codes: 2 closes the window at index arg1, 3 requests focus for it, 4 re-registers
     * the ordered receiver, 5 adds FLAG_LAYOUT_NO_LIMITS to the main window's params.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the service weakly, so queued messages don't keep it reachable; messages that arrive
     * after it was collected are dropped.
     */
    private static class MyHandler extends Handler {
	private final WeakReference<FloatingService> mService;

	MyHandler(FloatingService service) {
	    mService = new WeakReference<FloatingService>(service);
	}

	@Override
	public void handleMessage(Message msg) {
	    FloatingService service = mService.get();
	    if (service != null) {
		service.handleMessage(msg);
	    }
	}
    }

    /**
     * arg1 is an index into mLayouts taken when the message was posted; codes 2 and 3 check it
     * against the current size because the list can shrink before delivery.
     */
    private void handleMessage(Message msg) {
	int index = msg.arg1;
	switch (msg.what) {
	case 2:
	    if (index >= 0 && mLayouts != null && mLayouts.size() > index) {
		View layout = mLayouts.get(index);
		if (layout != null) {
		    if (layout.getParent() != null) {
			// Only an attached window is removed from the window manager; a detached one is just
			// dropped from the list.
			windowManagerRemoveViewImmediate(layout);
		    }
		    mLayouts.remove(index);
		    // Closing the last window stops the whole service, which then runs onDestroy.
		    if (mLayouts.isEmpty()) {
			stopSelf();
		    }
		}
	    }
	    break;
	case 3:
	    if (index >= 0 && mLayouts != null && mLayouts.size() > index) {
		View layout = mLayouts.get(index);
		if (layout != null) {
		    layout.requestFocus();
		}
	    }
	    break;
	case 4:
	    // Priority changes are made on mOrderedIntentFilter in place; unregistering and
	    // registering again hands the updated filter to the system.
	    if (mOrderedReceiver != null && mOrderedIntentFilter != null) {
		try {
		    // Unregistering a receiver that isn't registered throws IllegalArgumentException; it
		    // is ignored so the registration below still happens.
		    unregisterReceiver(mOrderedReceiver);
		} catch (java.lang.IllegalArgumentException e) {
		}
		registerReceiver(mOrderedReceiver, mOrderedIntentFilter);
	    }
	    break;
	case 5:
	    // Only the params object of window 0 is changed; no updateViewLayout follows here.
	    if (mLayouts != null && !mLayouts.isEmpty()) {
		((WindowManager.LayoutParams) mLayouts.get(0).getLayoutParams()).flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	    }
	    break;
	}
    }

    /**
     * Failures of the reflective call are swallowed, so a failed foreground or hidden-service call
     * has no visible effect.
     */
    private void invokeMethod(Method method, Object[] args) {
	try {
	    method.invoke(this, args);
	} catch (InvocationTargetException e) {
	} catch (IllegalAccessException e) {
	}
    }

    /**
     * A null notification does nothing. Otherwise startForeground is used when found; if not,
     * setForeground(true) is called and the notification is posted through NotificationManager
     * under the same id.
     */
    private void startForegroundCompat(int id, Notification notification) {
	if (notification != null) {
	    // The priority field and PRIORITY_MIN are read by reflection so this runs where
	    // Notification lacks them; any failure leaves the priority unchanged.
	    if (!sIsOldR) {
		try {
		    Notification.class
			    .getField("priority")
			    .setInt(notification,
				    Notification.class
					    .getField("PRIORITY_MIN").getInt(null));
		} catch (Exception e) {
		}
	    }
	    if (mStartForeground != null) {
		mStartForegroundArgs[0] = Integer.valueOf(id);
		mStartForegroundArgs[1] = notification;
		invokeMethod(mStartForeground, mStartForegroundArgs);
	    } else {
		mSetForegroundArgs[0] = Boolean.TRUE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
		mNM.notify(id, notification);
	    }
	}
    }

    /**
     * Mirror of startForegroundCompat: stopForeground(true) also removes the notification, while
     * the fallback cancels the id itself before calling setForeground(false).
     */
    private void stopForegroundCompat(int id) {
	if (mStopForeground != null) {
	    mStopForegroundArgs[0] = Boolean.TRUE;
	    invokeMethod(mStopForeground, mStopForegroundArgs);
	} else {
	    mNM.cancel(id);
	    mSetForegroundArgs[0] = Boolean.FALSE;
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	}
    }

    /**
     * Build a {@link Notification}.
     * <p>
     * Override this method to build your notification. An action intent can be
     * built by this code
     * <pre>
     * Intent intent = new Intent(this, getClass());// this = this Floating Service
     * intent.putExtra("BY_NOTIFICATION", true);
     * PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
     * </pre>
     * </p>
     * 
     * @return your notification, or null to use the default one
     */
    public Notification buildNotification() {
	// Null makes getNotification build the default notification from buildBaseNotificationBuilder.
	return null;
    }

    /**
     * On old products, use {@link android.app.Notification.Builder#setSmallIcon(int)}
     * & {@link android.app.Notification.Builder#setContentText(CharSequence)}
     * </br>On new products, use {@link android.app.Notification.Builder#setSmallIcon(int)}
     * & {@link android.app.Notification.Builder#setContentTitle(CharSequence)}.
     * The content text is also set as big text through
     * {@link android.app.Notification.BigTextStyle#bigText(CharSequence)}
     * when that style is available.
     * @return base builder
     */
    public final Notification.Builder buildBaseNotificationBuilder() {
	// The content intent restarts this same service class. With old resources it carries
	// BY_NOTIFICATION, which onStartCommand turns into forceBringFront. Otherwise it carries an
	// empty BY_CLOSE_BUTTON string, which is non-null and so takes the close branch.
	Intent intent = new Intent(this, getClass());
	if (FloatingService.sIsOldR) {
	    intent.putExtra("BY_NOTIFICATION", true);
	} else {
	    intent.putExtra("BY_CLOSE_BUTTON", "");
	}
	PendingIntent contentPendingIntent = PendingIntent.getService(this, 0,
		intent, 0);

	Notification.Builder builder = new Notification.Builder(
		getApplicationContext());
	// Old resources get only a content text from resources; the new path sets a title, plus
	// content text that falls back to an English string when the resource is missing.
	if (FloatingService.sIsOldR) {
	    builder.setContentText(mFloatingResources
		    .getString(com.teltario.mydictionary.R.layout.dictionary));
	} else {
	    builder.setContentTitle(mFloatingResources
		    .getString(com.teltario.mydictionary.R.string.hello));
	    String text = "Tap to close this application";
	    try {
		text = mFloatingResources
			.getString(com.teltario.mydictionary.R.string.reload_highlight_title);
	    } catch (Resources.NotFoundException e) {
	    }
	    builder.setContentText(text);
	    // BigTextStyle is found by scanning Notification's nested classes and used through
	    // reflection, so this code also runs where that style doesn't exist. Both Style and
	    // BigTextStyle must be found, and any failure leaves plain content text.
	    Class<?>[] classes = Notification.class.getClasses();
	    Class<?> bigTextStyleClass = null;
	    Class<?> styleClass = null;
	    for (Class<?> clz : classes) {
		if ("android.app.Notification$BigTextStyle"
			.equalsIgnoreCase(clz.getName())) {
		    bigTextStyleClass = clz;
		} else if ("android.app.Notification$Style"
			.equalsIgnoreCase(clz.getName())) {
		    styleClass = clz;
		}
	    }
	    if (styleClass != null && bigTextStyleClass != null) {
		try {
		    Object bigTextStyle = bigTextStyleClass.newInstance();
		    bigTextStyleClass.getMethod("bigText", CharSequence.class)
			    .invoke(bigTextStyle, text);
		    builder.getClass().getMethod("setStyle", styleClass)
			    .invoke(builder, bigTextStyle);
		} catch (Exception e) {
		}
	    }
	}
	// Must run after every style step because it is set on the same builder that getNotification
	// continues to change.
	builder.setContentIntent(contentPendingIntent);
	// Placeholder icon; getNotification replaces it when getApplicationIconResourceID returns a
	// positive id.
	builder.setSmallIcon(0);
	return builder;
    }

    /**
     * Set your application name here. It is used in the default notification
     * when {@link #buildNotification()} returns null.
     * 
     * @return application's name resource ID
     */
    public int getApplicationNameResourceID() {
	// 0 is treated as "none": getNotification adds a title only for ids above 0.
	return 0;
    }

    /**
     * Set your application icon here. It is used in the default notification
     * when {@link #buildNotification()} returns null.
     * 
     * @return application's icon resource ID
     */
    public int getApplicationIconResourceID() {
	// 0 is treated as "none": getNotification sets an icon only for ids above 0.
	return 0;
    }

    /**
     * A subclass notification wins; otherwise the base builder gets the application name title and
     * icon when their ids are positive. Example: name "Dict" with the fallback suffix gives the
     * title "Dict in floating mode".
     */
    private Notification getNotification() {
	Notification ret = buildNotification();
	if (ret == null) {
	    Notification.Builder builder = buildBaseNotificationBuilder();
	    int appNameId = getApplicationNameResourceID();
	    if (appNameId > 0) {
		if (FloatingService.sIsOldR) {
		    builder.setContentTitle(mFloatingResources
			    .getString(com.teltario.mydictionary.R.layout.dictionary));
		} else {
		    // Fallback suffix used when the resource below can't be found.
		    String text = "in floating mode";
		    try {
			text = mFloatingResources
				.getString(com.teltario.mydictionary.R.string.mydictionary_sync);
		    } catch (Resources.NotFoundException e) {
		    }
		    builder.setContentTitle(getString(appNameId) + " " + text);
		}
	    }
	    int appIconId = getApplicationIconResourceID();
	    if (appIconId > 0) {
		builder.setSmallIcon(appIconId);
	    }
	    ret = builder.getNotification();
	}
	return ret;
    }

    /**
     * This is the notification ID used when the service runs in the
     * foreground.
     * 
     * @return Notification ID, make sure its value greater than 0
     */
    public abstract int getNotificationID();

    /**
     * Creates a hidden directory and an empty position file on external storage, readable and
     * writable for all users. Every instance of this class uses this same fixed path, so they
     * share one stored position.
     */
    private void preparePositionFile() {
	String path = Environment.getExternalStorageDirectory().getPath();
	mPositionFile = new File(path + "/.asus");
	if (!mPositionFile.isDirectory()) {
	    // The mkdir result is not checked; if the file can't be created, readPosition falls back
	    // to defaults and writePosition's IOException is swallowed.
	    mPositionFile.mkdir();
	}
	mPositionFile = new File(path + "/.asus/prev_floating_position");
	if (!mPositionFile.exists()) {
	    try {
		mPositionFile.createNewFile();
		mPositionFile.setWritable(true, false);
		mPositionFile.setReadable(true, false);
	    } catch (IOException e) {
	    }
	}
    }

    /**
     * Update flags to make it focusable, override this method if you want to
     * change how it works.
     * 
     * @param v
     *            window wants to make it focusable, not used any more
     * @param params
     *            window param of {@code v} wants to make it focusable
     */
    public void updateWindowParamFlagsFocusable(View v,
	    WindowManager.LayoutParams params) {
	// Clears FLAG_NOT_FOCUSABLE and sets bit 0x10000000; updateWindowParamFlagsNotFocusable does
	// the exact reverse on the same two bits. Only the params object changes here.
	params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	params.flags |= 0x10000000;
    }

    /**
     * Make window focusable, override this method if you want to change how it
     * works.
     * 
     * @param v
     *            window wants to make it focusable
     * @param params
     *            window LayoutParams wants to make it focusable
     * @see #fadeIn(ViewGroup)
     * @see #updateWindowParamFlagsFocusable(View,
     *      android.view.WindowManager.LayoutParams)
     */
    public void updateWindowParamFocusable(View v,
	    WindowManager.LayoutParams params) {
	// updateViewLayout needs v to be attached to the window manager; on a detached view it throws
	// IllegalArgumentException.
	updateWindowParamFlagsFocusable(v, params);
	mWindowManager.updateViewLayout(v, params);
    }

    /**
     * Update flags to make it unfocusable, override this method if you want to
     * change how it works.
     * 
     * @param v
     *            window wants to make it unfocusable, not used any more
     * @param params
     *            window LayoutParams wants to make it unfocusable
     */
    public void updateWindowParamFlagsNotFocusable(View v,
	    WindowManager.LayoutParams params) {
	// Reverse of updateWindowParamFlagsFocusable: sets FLAG_NOT_FOCUSABLE and clears bit
	// 0x10000000.
	params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	params.flags &= ~0x10000000;
    }

    /**
     * Stop focus and receiving input events, override this method if you want
     * to change how it works.
     * 
     * @param v
     *            window wants to make it unfocusable
     * @param params
     *            window LayoutParams wants to make it unfocusable
     * @see #fadeOut(ViewGroup)
     * @see #updateWindowParamFlagsNotFocusable(View,
     *      android.view.WindowManager.LayoutParams)
     */
    protected void updateWindowParamNotFocusable(View v,
	    WindowManager.LayoutParams params) {
	// As with the focusable variant, v must be attached for updateViewLayout.
	updateWindowParamFlagsNotFocusable(v, params);
	mWindowManager.updateViewLayout(v, params);
    }

    /**
     * Called when the service is started with the action
     * "asus.floating.intent.action.NativeAppLaunch".
     * <p>
     * You may overide this method, to do some actions on floating window.
     * </p>
     */
    public void onAPLaunched() {
    }

    /**
     * Maps priority p to SYSTEM_HIGH_PRIORITY - p, capped at SYSTEM_HIGH_PRIORITY (1000).
     * Examples: 1000 gives 0, 998 gives 2, -5 gives 1005 capped to 1000. Callers then post message
     * 4 so the new value takes effect.
     */
    private void reverseIntentFilterPriority() {
	mOrderedIntentFilter.setPriority(Math.min(IntentFilter.SYSTEM_HIGH_PRIORITY,
		IntentFilter.SYSTEM_HIGH_PRIORITY - mOrderedIntentFilter.getPriority()));
    }

    /**
     * Only the new resource set has the dense variant. Example: densityDpi 320 gives true, 240
     * (DENSITY_HIGH) gives false.
     */
    private boolean useXhdpiRes() {
	return !sIsOldR && (mFloatingResources.getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH);
    }

    /**
     * Use Java reflection to get {@link Resources} within our own package to
     * manipulate resources.
     * 
     * @param r
     *            application's resources
     * @return our own resources
     */
    public static final Resources getFloatingResources(Resources r) {
	// Builds an AssetManager by reflection, adds the apk under /system/etc, and creates Resources
	// with the app's display metrics and configuration. A resource probe decides between the new
	// and old resource sets. Any failure falls back to r and old mode. sIsOldR is only ever set to
	// true here, so once old mode is chosen it stays for the process. The result is null only when
	// r is null.
	Resources ret = null;
	try {
	    Class<?> assetManagerClass = Class
		    .forName("android.content.res.AssetManager");
	    // Null parameter and argument arrays select the no-argument constructor.
	    Object assetManager = assetManagerClass.getDeclaredConstructor(
		    (Class[]) null).newInstance((Object[]) null);
	    assetManager.getClass().getDeclaredMethod("addAssetPath",
		    String.class)
		    .invoke(assetManager, "/system/etc/floating-res.apk");
	    // The constructor is matched by the runtime classes of the app's metrics and configuration
	    // objects.
	    Resources res = Resources.class.getDeclaredConstructor(
		    assetManager.getClass(), r.getDisplayMetrics().getClass(),
		    r.getConfiguration().getClass()).newInstance(assetManager,
		    r.getDisplayMetrics(), r.getConfiguration());
	    boolean isNewR = true;
	    try {
		// Probe: if this id is missing from the loaded apk, the apk is treated as the old resource
		// set but is still returned.
		res.getColor(com.teltario.mydictionary.R.mipmap.icon);
	    } catch (Resources.NotFoundException e) {
		isNewR = false;
	    }
	    ret = res;
	    if (!isNewR) {
		sTheR = com.teltario.floating.old.ui.R.class;
		sIsOldR = true;
	    }
	} catch (Resources.NotFoundException e) {
	    // Resources can't be loaded at all: use the app's own resources and the old layout set.
	    ret = r;
	    sTheR = com.teltario.floating.old.ui.R.class;
	    sIsOldR = true;
	} catch (Exception e) {
	    ret = r;
	    sTheR = com.teltario.floating.old.ui.R.class;
	    sIsOldR = true;
	}
	return ret;
    }

    /**
     * Set in onCreate, reloaded on each configuration change and nulled in onDestroy; the null
     * branches elsewhere use fixed dp or pixel values instead.
     */
    private Resources mFloatingResources;

    /**
     * Read {@link android.app.Service#onCreate()} for more details.
     */
    @Override
    public void onCreate() {
	// Order matters here: resources first because sIsOldR steers every later choice, sizes before
	// the first window copies them, the position file before readPosition needs it, and mLayouts
	// before the receivers that read it.
	super.onCreate();
	mFloatingResources = getFloatingResources(getResources());
	Configuration config = getResources().getConfiguration();
	mScreenOrientation = config.orientation;
	mLocaleLanguage = config.locale.getDisplayName();
	Context context = getApplicationContext();
	mNM = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);
	// Built once here and rebuilt only on a locale change; it is posted in onStartCommand, not
	// here.
	mNotification = getNotification();
	if (mFloatingResources != null) {
	    if (FloatingService.sIsOldR) {
		// Fill only sizes still at the -100 marker, so values set before onCreate are kept.
		if (mInitialWindowWidth <= -100) {
		    mInitialWindowWidth = mFloatingResources
			    .getDimensionPixelOffset(com.teltario.mydictionary.R.mipmap.icon);
		}
		if (mInitialWindowHeight <= -100) {
		    mInitialWindowHeight = mFloatingResources
			    .getDimensionPixelOffset(2130903041);
		}
	    } else {
		if (mInitialWindowWidth <= -100) {
		    mInitialWindowWidth = mFloatingResources
			    .getDimensionPixelOffset(com.teltario.mydictionary.R.layout.bellowframe);
		}
		if (mInitialWindowHeight <= -100) {
		    mInitialWindowHeight = mFloatingResources
			    .getDimensionPixelOffset(com.teltario.mydictionary.R.layout.dictionary);
		}
	    }
	} else {
	    // dp * density = px
	    if (mInitialWindowWidth <= -100) {
		// dp to px by display density; with density 2.0 this gives 740 x 952 px.
		mInitialWindowWidth = (int) (370 * context.getResources()
			.getDisplayMetrics().density);
	    }
	    if (mInitialWindowHeight <= -100) {
		mInitialWindowHeight = (int) (476 * context.getResources()
			.getDisplayMetrics().density);
	    }
	}
	mWindowManager = (WindowManager) context
		.getSystemService(Context.WINDOW_SERVICE);
	// Must precede prepareMyRelativeLayout, which reads the stored position through mPositionFile.
	preparePositionFile();
	mLayouts = new ArrayList<View>();
	// The main window is built here but not yet added; onStartCommand adds it to the window
	// manager.
	mLayouts.add(prepareMyRelativeLayout());
	// The plain receiver hears peer focus broadcasts, the home key action (old resources only),
	// media start and phone state changes.
	IntentFilter filter = new IntentFilter();
	filter.addAction("com.teltario.intent.action.I_GET_FOCUS");
	if (FloatingService.sIsOldR) {
	    filter.addAction("com.teltario.floating.keyevent.home");
	}
	filter.addAction("asus.intent.action.MEDIAFRAME_START");
	filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	mReceiver = new MyBroadcastReceiver();
	registerReceiver(mReceiver, filter);

	// Actions on this filter are sent as ordered broadcasts, so its priority decides which service
	// handles them first.
	mOrderedIntentFilter = new IntentFilter();
	mOrderedIntentFilter
		.addAction("com.teltario.intent.action.SOMEONE_SHOULD_GET_FOCUS");
	mOrderedIntentFilter.addAction("com.teltario.intent.action.RE_ADDVIEW");
	// Start with the highest priority, so this service gets ordered
	// broadcasts first.
	mOrderedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	mOrderedReceiver = new MyOrderedBroadcastReceiver();
	registerReceiver(mOrderedReceiver, mOrderedIntentFilter);

	// Prefer setHiddenService when the platform provides it, otherwise fall
	// back to startForeground / setForeground.
	try {
	    // getMethod finds only public methods; platforms without setHiddenService throw
	    // NoSuchMethodException and fall through to the foreground methods.
	    mSetHiddenService = getClass().getMethod("setHiddenService",
		    mSetHiddenServiceSignature);
	} catch (NoSuchMethodException e) {
	    mSetHiddenService = null;
	}
	// When found, it is called with true here and with false in onDestroy, and the foreground
	// notification is never posted.
	if (mSetHiddenService != null) {
	    mSetHiddenServiceArgs[0] = Boolean.TRUE;
	    invokeMethod(mSetHiddenService, mSetHiddenServiceArgs);
	} else {
	    try {
		mStartForeground = getClass().getMethod("startForeground",
			mStartForegroundSignature);
		mStopForeground = getClass().getMethod("stopForeground",
			mStopForegroundSignature);
	    } catch (NoSuchMethodException e) {
		// startForeground and stopForeground are looked up in one try, so they are either both set
		// or both null.
		mStartForeground = mStopForeground = null;
	    }
	    try {
		mSetForeground = getClass().getMethod("setForeground",
			mSetForegroundSignature);
	    } catch (NoSuchMethodException e) {
		// At least one foreground mechanism is required; without either, onCreate fails with
		// IllegalStateException.
		if (mStartForeground == null) {
		    throw new IllegalStateException(
			    "OS doesn't have Service.startForeground OR Service.setForeground!");
		}
	    }
	}

	// A static field read by reflection; any exception leaves mNoNeedRemoveThenAdd false, which
	// selects remove-and-re-add on focus.
	try {
	    mNoNeedRemoveThenAdd = ClassLoader.getSystemClassLoader()
		    .loadClass("com.android.server.wm.WindowManagerService")
		    .getDeclaredField("ENABLE_FLOATING_APP_FOCUS_CHANGE")
		    .getBoolean(null);
	} catch (Exception e) {
	}

    }

    /**
     * Called whenever the {@link WindowManager} executes its {@link WindowManager#addView(View, android.view.ViewGroup.LayoutParams)} method.
     * <p>
     * You may inherit this method to synchronize your own view model.
     * </p>
     * 
     * @param v
     *            view added by {@link WindowManager}
     * @param params
     *            layout parameter set to {@code v}
     */
    public void onWindowManagerAddView(View v,
	    ViewGroup.LayoutParams params) {
    }

    /**
     * Called whenever the {@link WindowManager} executes its {@link WindowManager#removeViewImmediate(View)} method.
     * <p>
     * You may inherit this method to synchronize your own view model.
     * </p>
     * 
     * @param v
     *            view removed by {@link WindowManager}
     */
    public void onWindowManagerRemoveView(View v) {
    }

    /**
     * Every add in this class goes through here, so the subclass hook sees each one after the
     * window manager call.
     */
    private void windowManagerAddView(View v, ViewGroup.LayoutParams params) {
	mWindowManager.addView(v, params);
	onWindowManagerAddView(v, params);
    }

    /**
     * Every removal in this class goes through here; the view must be attached or
     * removeViewImmediate throws.
     */
    private void windowManagerRemoveViewImmediate(View v) {
	mWindowManager.removeViewImmediate(v);
	onWindowManagerRemoveView(v);
    }

    /**
     * Restores the highest ordered priority (re-registering only when it differed), then tells
     * peers this class got focus. Receivers compare the class name to ignore their own broadcast
     * and compare touch times to settle which window stays in front.
     */
    private void sendFocusedBroadcast(String childName,
	    long lastOnTouchDownTime) {
	if (mOrderedIntentFilter.getPriority() != IntentFilter.SYSTEM_HIGH_PRIORITY) {
	    mOrderedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	    // A delay of 0 runs the re-registration on the handler after the current callback returns.
	    mHandler.sendEmptyMessageDelayed(4, 0);
	}
	Intent intent = new Intent();
	intent.setAction("com.teltario.intent.action.I_GET_FOCUS");
	intent.putExtra("EXTRA_CLASS_NAME", getClass().getName());
	intent.putExtra("EXTRA_LAST_ONTOUCHDOWNTIME", lastOnTouchDownTime);
	sendBroadcast(intent);
    }

    /**
     * Ordered, so the peer with the highest receiver priority that still has an attached window
     * takes focus and aborts it.
     */
    protected void sendGiveFocusBroadcast() {
	Intent intent = new Intent();
	intent.setAction("com.teltario.intent.action.SOMEONE_SHOULD_GET_FOCUS");
	sendOrderedBroadcast(intent, null);
    }

    /**
     * Set window width.
     * 
     * @param width
     *            window width
     */
    public final void setInitialWindowWidth(int width, View v) {
	// Only non-negative pixels, MATCH_PARENT or WRAP_CONTENT are accepted; any other negative is
	// ignored entirely. The value is stored for new windows, written into v's params if it has
	// any, and pushed to the window manager only when v is attached.
	if (width >= 0 || width == WindowManager.LayoutParams.MATCH_PARENT
		|| width == WindowManager.LayoutParams.WRAP_CONTENT) {
	    mInitialWindowWidth = width;
	    if (v != null) {
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v
			.getLayoutParams();
		if (lp != null) {
		    lp.width = width;
		    if (v.getParent() != null && mWindowManager != null) {
			mWindowManager.updateViewLayout(v, lp);
		    }
		}
	    }
	}
    }

    /**
     * Get window width.
     * 
     * @return current window width
     */
    public final int getInitialWindowWidth() {
	// Returns the value last stored, which can differ from a window whose params were later
	// changed elsewhere.
	return mInitialWindowWidth;
    }

    /**
     * Set window width.
     * 
     * @param width
     *            window width
     */
    public final void setInitialWindowWidth(int width) {
	// Targets the main window at index 0; before onCreate mLayouts is null, so only the stored
	// width changes.
	setInitialWindowWidth(width, mLayouts == null ? null : mLayouts.get(0));
    }

    /**
     * Set window height.
     * 
     * @param height
     *            window height
     */
    public final void setInitialWindowHeight(int height, View v) {
	// Same acceptance rule and update steps as setInitialWindowWidth, applied to the height.
	if (height >= 0 || height == WindowManager.LayoutParams.MATCH_PARENT
		|| height == WindowManager.LayoutParams.WRAP_CONTENT) {
	    mInitialWindowHeight = height;
	    if (v != null) {
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v
			.getLayoutParams();
		if (lp != null) {
		    lp.height = height;
		    if (v.getParent() != null && mWindowManager != null) {
			mWindowManager.updateViewLayout(v, lp);
		    }
		}
	    }
	}
    }

    /**
     * Get window height.
     * 
     * @return current window height
     */
    public final int getInitialWindowHeight() {
	return mInitialWindowHeight;
    }

    /**
     * Set window's height.
     * 
     * @param height
     *            window height
     */
    public final void setInitialWindowHeight(int height) {
	// Targets the main window at index 0; before onCreate only the stored height changes.
	setInitialWindowHeight(height, mLayouts == null ? null : mLayouts.get(0));
    }

    /**
     * By using this method, you can get a proper start position for floating
     * window.
     * 
     * @return start x position for floating window
     */
    public final int getStartPositionX() {
	// Default x from the floating resources, or a dp value by orientation without them. Example at
	// density 2.0: portrait 54 dp gives 108 px, landscape 174 dp gives 348 px.
	int startPositionX = 0;
	if (mFloatingResources == null) {
	    Resources r = getResources();
	    if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		startPositionX = (int) (54 * r.getDisplayMetrics().density);
	    } else {
		startPositionX = (int) (174 * r.getDisplayMetrics().density);
	    }
	} else if (FloatingService.sIsOldR) {
	    startPositionX = mFloatingResources
		    .getDimensionPixelSize(2130903044);
	} else {
	    startPositionX = mFloatingResources
		    .getDimensionPixelSize(com.teltario.mydictionary.R.layout.progress_activity);
	}
	return startPositionX;
    }

    /**
     * By using this method, you can get a proper start position for floating
     * window.
     * 
     * @return start y position for floating window
     */
    public final int getStartPositionY() {
	// Default y from the floating resources, or a dp value by orientation without them. Example at
	// density 2.0: portrait 44 dp gives 88 px, landscape 40 dp gives 80 px.
	int startPositionY = 0;
	if (mFloatingResources == null) {
	    Resources r = getResources();
	    if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		startPositionY = (int) (44 * r.getDisplayMetrics().density);
	    } else {
		startPositionY = (int) (40 * r.getDisplayMetrics().density);
	    }
	} else if (FloatingService.sIsOldR) {
	    startPositionY = mFloatingResources
		    .getDimensionPixelSize(2130903045);
	} else {
	    startPositionY = mFloatingResources
		    .getDimensionPixelSize(com.teltario.mydictionary.R.layout.searchview);
	}
	return startPositionY;
    }

    /**
     * Set window param's flags. Default is
     * {@link android.view.WindowManager.LayoutParams#FLAG_WATCH_OUTSIDE_TOUCH}
     * | {@link android.view.WindowManager.LayoutParams#FLAG_LAYOUT_NO_LIMITS}
     * | {@link android.view.WindowManager.LayoutParams#FLAG_NOT_TOUCH_MODAL}.
     * Existing windows are updated at once.
     * 
     * @param flags
     *            combination of {@link android.view.WindowManager.LayoutParams}
     *            flags
     * @param mask
     *            which bits of {@code flags} to apply
     */
    public final void setInitialWindowFlags(int flags, int mask) {
	// Bits in mask come from flags and the rest stay. Example: stored 1010, flags 0110, mask 0110
	// gives (1010 & 1001) | 0110 = 1110.
	mWindowFlags = (mWindowFlags & ~mask) | (flags & mask);
	if (mLayouts != null && !mLayouts.isEmpty()) {
	    for (View layout : mLayouts) {
		if (layout.getLayoutParams() != null) {
		    WindowManager.LayoutParams wLayoutParams = (WindowManager.LayoutParams) layout
			    .getLayoutParams();
		    // The whole stored flag set replaces each window's flags, so focus bits that
		    // updateWindowParamFlags(Not)Focusable set on an existing window are overwritten too.
		    if (wLayoutParams.flags != mWindowFlags) {
			wLayoutParams.flags = mWindowFlags;
			if (layout.getParent() != null) {
			    mWindowManager.updateViewLayout(layout,
				    wLayoutParams);
			}
		    }
		}
	    }
	}
    }

    /**
     * Build the window parameters for a floating window at the last stored
     * position.
     */
    private WindowManager.LayoutParams prepareWindowManagerLayoutParams() {
	// Fresh params on each call; position comes from the stored file plus the title bar height.
	WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();
	windowLayoutParams.height = mInitialWindowHeight;
	windowLayoutParams.width = mInitialWindowWidth;
	windowLayoutParams.flags = mWindowFlags;
	windowLayoutParams.format = PixelFormat.TRANSPARENT;
	// TYPE_PHONE with LEFT|TOP gravity makes x and y absolute offsets from the screen's top-left
	// corner.
	windowLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
	windowLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
	// onDestroy subtracts the same title bar height before writing. Example: stored x 100 with a
	// 60 px bar opens at 160, and closing at 160 stores 100 again.
	int[] lastPosition = readPosition();
	int margin = getTitlebarHeight();
	windowLayoutParams.x = lastPosition[0] + margin;
	windowLayoutParams.y = lastPosition[1] + margin;
	windowLayoutParams.windowAnimations = android.R.style.Animation_Dialog;
	windowLayoutParams.softInputMode = mSoftInputMode;
	windowLayoutParams.packageName = getPackageName();
	windowLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
	return windowLayoutParams;
    }

    /**
     * Your own floating layout, use it to construct what you want on your
     * floating layout.
     * 
     * @return floating window layout set by users
     */
    public abstract View prepareLayout();

    /**
     * Tried first with the group being filled; a null result makes the callers fall back to the
     * abstract prepareLayout().
     */
    public View prepareLayout(ViewGroup v) {
	return null;
    }

    /**
     * Margins that place the content inside the frame: fixed pixels without floating resources,
     * else integers from the dense or normal set. It also loads the background and resize
     * drawables once; they stay cached until a locale change clears them.
     */
    private FrameLayout.LayoutParams prepareLayoutParams() {
	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT,
		FrameLayout.LayoutParams.MATCH_PARENT);
	if (mFloatingResources == null) {
	    lp.leftMargin = 4;
	    lp.rightMargin = 4;
	    lp.topMargin = 1;
	    lp.bottomMargin = 16;
	} else if (useXhdpiRes()) {
	    lp.leftMargin = mFloatingResources.getInteger(2131034116);
	    lp.rightMargin = mFloatingResources.getInteger(2131034118);
	    lp.topMargin = mFloatingResources.getInteger(2131034117);
	    lp.bottomMargin = mFloatingResources.getInteger(2131034119);
	    if (mBackgroundDrawable == null) {
		mBackgroundDrawable = mFloatingResources
			.getDrawable(com.teltario.mydictionary.R.drawable.dictionary_p_textbox);
	    }
	    if (mResizeButtonDrawable == null) {
		mResizeButtonDrawable = mFloatingResources
			.getDrawable(com.teltario.mydictionary.R.drawable.advance_item_bg);
	    }
	} else {
	    lp.leftMargin = mFloatingResources.getInteger(
		    com.teltario.mydictionary.R.xml.searchable);
	    lp.rightMargin = mFloatingResources.getInteger(2131034114);
	    lp.topMargin = mFloatingResources.getInteger(2131034113);
	    lp.bottomMargin = mFloatingResources.getInteger(2131034115);
	    if (mBackgroundDrawable == null) {
		mBackgroundDrawable = mFloatingResources
			.getDrawable(com.teltario.mydictionary.R.drawable.delete_button_selector);
	    }
	    if (mResizeButtonDrawable == null) {
		mResizeButtonDrawable = mFloatingResources
			.getDrawable(com.teltario.mydictionary.R.drawable.above_bg);
	    }
	}
	return lp;
    }

    /**
     * Null hides the resize button (GONE) in resetMyRelativeLayout; a non-null listener is
     * attached as its touch listener.
     */
    public OnResizeListener getResizeListener() {
	return null;
    }

    /**
     * Recomputed on every call and cached in mOldTitlebarHeight. Example for the fallback: 53 dp
     * at density 1.5 gives 79 px.
     */
    public final int getTitlebarHeight() {
	if (mFloatingResources == null) {
	    mOldTitlebarHeight = (int) (53 * getResources().getDisplayMetrics().density);
	} else if (FloatingService.sIsOldR) {
	    mOldTitlebarHeight = mFloatingResources
		    .getDimensionPixelSize(2130903043);
	} else {
	    mOldTitlebarHeight = mFloatingResources
		    .getDimensionPixelSize(com.teltario.mydictionary.R.layout.floating_bellowframe);
	}
	return mOldTitlebarHeight;
    }

    /**
     * Finds the title view by id and sizes its direct parent only when that parent is a
     * FloatingTitleBarView; only the params object is changed.
     */
    private void setTitlebarHeight(ViewGroup group) {
	View v = group.findViewById(FloatingTitleBarView.TITLE_ID);
	if (v != null) {
	    ViewParent parent = v.getParent();
	    if (parent != null && FloatingTitleBarView.class.isInstance(parent)) {
		ViewGroup.LayoutParams lp = ((FloatingTitleBarView) parent)
			.getLayoutParams();
		if (lp != null) {
		    lp.height = getTitlebarHeight();
		}
	    }
	}
    }

    /**
     * Fills an empty group: window params, content, background and resize button. The old set uses
     * RelativeLayout rules with the background on the group itself. The new set uses frame margins
     * and a separate full-size LinearLayout carrying the background, added after the content. The
     * resize button is added last in both. changeLayout relies on the content being child 0 in the
     * new set.
     */
    private ViewGroup resetMyRelativeLayout(ViewGroup group) {
	group.setLayoutParams(prepareWindowManagerLayoutParams());
	View layout = prepareLayout(group);
	if (layout == null) {
	    layout = prepareLayout();
	}
	int resizeButtonSize = 0;
	if (mFloatingResources == null) {
	    resizeButtonSize = (int) (36 * getResources().getDisplayMetrics().density);
	} else if (FloatingService.sIsOldR) {
	    resizeButtonSize = mFloatingResources
		    .getDimensionPixelSize(2130903042);
	} else {
	    resizeButtonSize = mFloatingResources
		    .getDimensionPixelSize(com.teltario.mydictionary.R.layout.explain_result);
	}
	// A new button each call; mResizeButton always points at the one made most recently, whichever
	// group it belongs to.
	mResizeButton = new ImageView(this);
	if (FloatingService.sIsOldR) {
	    // The content's own layout params are kept when it has any; otherwise it fills the group.
	    if (layout.getLayoutParams() == null) {
		group.addView(layout, new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT));
	    } else {
		group.addView(layout);
	    }
	    if (mBackgroundDrawable == null && mFloatingResources != null) {
		mBackgroundDrawable = mFloatingResources
			.getDrawable(com.teltario.mydictionary.R.drawable.asus_mydictionary_icon_bg_p);
	    }
	    if (mBackgroundDrawable != null) {
		group.setBackgroundDrawable(mBackgroundDrawable);
	    }
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		    resizeButtonSize, resizeButtonSize);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    mResizeButton.setLayoutParams(lp);
	    if (mResizeButtonDrawable == null && mFloatingResources != null) {
		mResizeButtonDrawable = mFloatingResources
			.getDrawable(com.teltario.mydictionary.R.drawable.above_bg);
	    }
	} else {
	    group.addView(layout, prepareLayoutParams());
	    LinearLayout linearLayout = new LinearLayout(this);
	    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.MATCH_PARENT,
		    LinearLayout.LayoutParams.MATCH_PARENT));
	    if (mBackgroundDrawable != null) {
		linearLayout.setBackgroundDrawable(mBackgroundDrawable);
	    }
	    // Added after the content, so the background view is drawn over it and stays at child
	    // index 1 for changeLayout.
	    group.addView(linearLayout);
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(resizeButtonSize,
		    resizeButtonSize);
	    lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	    if (mFloatingResources == null) {
		lp.rightMargin = 4;
		lp.bottomMargin = 16;
	    } else if (useXhdpiRes()) {
		lp.rightMargin = mFloatingResources.getInteger(2131034118);
		lp.bottomMargin = mFloatingResources.getInteger(2131034119);
	    } else {
		lp.rightMargin = mFloatingResources.getInteger(2131034114);
		lp.bottomMargin = mFloatingResources.getInteger(2131034115);
	    }
	    mResizeButton.setLayoutParams(lp);
	}
	// Title bar height is applied after the content is in the group, since the title view is
	// searched inside it.
	setTitlebarHeight(group);
	mResizeButton.setScaleType(ImageView.ScaleType.FIT_END);
	if (mResizeButtonDrawable != null) {
	    mResizeButton.setBackgroundDrawable(mResizeButtonDrawable);
	}
	if (getResizeListener() != null) {
	    mResizeButton.setOnTouchListener(getResizeListener());
	} else {
	    // Without a listener the button is still added but hidden.
	    setResizeButtonVisibility(View.GONE);
	}
	group.addView(mResizeButton);
	return group;
    }

    /**
     * The callback routes the group's touch focus events back to the service: bringFront when
     * touched, and on losing focus it is made unfocusable (only if it is focusable now, saving an
     * updateViewLayout) and faded. The group class follows sIsOldR.
     */
    private ViewGroup prepareMyRelativeLayout() {
	FloatingLayout.FocusCallback focusCallback = new FloatingLayout.FocusCallback() {

	    @Override
	    public void bringFront(ViewGroup group) {
		FloatingService.this.bringFront(group);
	    }

	    @Override
	    public void fallBehind(ViewGroup group) {
		WindowManager.LayoutParams wParam = (WindowManager.LayoutParams) group
			.getLayoutParams();
		int notFocusable = wParam.flags
			& WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		if (notFocusable == 0) {
		    FloatingService.this.updateWindowParamNotFocusable(group,
			    wParam);
		}
		FloatingService.this.fadeOut(group);
	    }
	};
	ViewGroup group = null;
	if (FloatingService.sIsOldR) {
	    group = new com.teltario.floating.old.ui.MyRelativeLayout(this,
		    focusCallback);
	} else {
	    group = new MyRelativeLayout(this, focusCallback);
	}
	return resetMyRelativeLayout(group);
    }

    /**
     * Acts on mResizeButton, which is null after onDestroy and during the locale rebuild until
     * resetMyRelativeLayout makes a new one.
     */
    public final void setResizeButtonVisibility(int visibility) {
	mResizeButton.setVisibility(visibility);
    }

    /**
     * Swaps the content of the main window at index 0; an empty list changes nothing and returns
     * null. The old set removes the first child that is not a FloatingTitleBarView and returns it.
     * The new set rebuilds the children with v first and returns null.
     */
    public final View changeLayout(View v) {
	View ret = null;
	if (!mLayouts.isEmpty()) {
	    ViewGroup group = (ViewGroup) mLayouts.get(0);
	    // Only the length is used in the old branch; the new branch stores the current children in
	    // it.
	    View[] floatingLayouts = new View[group.getChildCount()];
	    if (FloatingService.sIsOldR) {
		if (v.getLayoutParams() == null) {
		    v.setLayoutParams(new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.MATCH_PARENT,
			    RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		if (floatingLayouts.length > 0) {
		    for (int i = 0; i < floatingLayouts.length; i++) {
			ret = group.getChildAt(i);
			if (!FloatingTitleBarView.class
				.isInstance(ret)) {
			    group.removeView(ret);
			    break;
			}
		    }
		}
		group.addView(v);
		// Removing and re-adding the button moves it back to the last child, on top of the new
		// content.
		group.removeView(mResizeButton);
		group.addView(mResizeButton);
	    } else {
		if (v.getLayoutParams() == null) {
		    v.setLayoutParams(new FrameLayout.LayoutParams(
			    FrameLayout.LayoutParams.MATCH_PARENT,
			    FrameLayout.LayoutParams.MATCH_PARENT));
		}
		if (floatingLayouts.length > 0) {
		    for (int i = 0; i < floatingLayouts.length; i++) {
			floatingLayouts[i] = group.getChildAt(i);
		    }
		    group.removeAllViews();
		}
		// v goes in at child index 0 with the frame margins, where resetMyRelativeLayout put the
		// content.
		group.addView(v, prepareLayoutParams());
		// Starts at 1 so the old content at child 0 is dropped while the background view and
		// button keep their order.
		for (int i = 1; i < floatingLayouts.length; i++) {
		    group.addView(floatingLayouts[i]);
		}
	    }
	}
	return ret;
    }

    /**
     * When focused, we want our floating layout to be more visible: the child
     * views become opaque, the background alpha is raised and the title bar
     * gets its focused look.
     * 
     * @param group
     */
    public final void fadeIn(ViewGroup group) {
	// Values for the focused look; with the new set, an integer 0-255 is scaled, e.g. 204 / 255
	// gives alpha 0.8. The background, title color and title bar drawable change only when at
	// least one of the three buttons really changed alpha, so a repeated call does nothing
	// further.
	float alpha = 1;
	int drawableAlpha = 255;
	int textColor = Color.WHITE;
	if (mFloatingResources != null && !FloatingService.sIsOldR) {
	    drawableAlpha = mFloatingResources.getInteger(2131034121);
	    alpha = (mFloatingResources.getInteger(2131034123) / 255f);
	    textColor = mFloatingResources.getColor(2130903041);
	}
	boolean isAlphaChanged = false;
	View childView = group.findViewById(FloatingTitleBarView.BACK_BUTTON_ID);
	if (childView != null && childView.getAlpha() != alpha) {
	    childView.setAlpha(alpha);
	    isAlphaChanged = true;
	}
	childView = group.findViewById(FloatingTitleBarView.CLOSE_BUTTON_ID);
	if (childView != null && childView.getAlpha() != alpha) {
	    childView.setAlpha(alpha);
	    isAlphaChanged = true;
	}
	childView = group.findViewById(FloatingTitleBarView.EXPAND_BUTTON_ID);
	if (childView != null && childView.getAlpha() != alpha) {
	    childView.setAlpha(alpha);
	    isAlphaChanged = true;
	}
	if (isAlphaChanged) {
	    Drawable background = group.getBackground();
	    if (background != null) {
		background.setAlpha(drawableAlpha);
	    }
	    TextView textView = (TextView) group.findViewById(FloatingTitleBarView.TITLE_ID);
	    if (textView != null) {
		textView.setTextColor(textColor);
	    }
	    // The title bar drawable is loaded once and cached: the dense variant is checked first,
	    // then the old set.
	    ViewParent parent = textView != null ? textView.getParent() : null;
	    if (FloatingTitleBarView.class.isInstance(parent)) {
		if (mTitleBarFocusedBackgroundDrawable == null
			&& mFloatingResources != null) {
		    if (useXhdpiRes()) {
			mTitleBarFocusedBackgroundDrawable = mFloatingResources
				.getDrawable(com.teltario.mydictionary.R.drawable.exchange_button_selector);
		    } else if (FloatingService.sIsOldR) {
			mTitleBarFocusedBackgroundDrawable = mFloatingResources
				.getDrawable(com.teltario.mydictionary.R.drawable.asus_mydictionary_icon_exchange);
		    } else {
			mTitleBarFocusedBackgroundDrawable = mFloatingResources
				.getDrawable(com.teltario.mydictionary.R.drawable.divider_horizontal_bright_opaque);
		    }
		}
		if (mTitleBarFocusedBackgroundDrawable != null) {
		    ((FloatingTitleBarView) parent)
			    .setBackgroundDrawable(mTitleBarFocusedBackgroundDrawable);
		}
	    }
	}
    }

    /**
     * When de-focused, we want our floating layout to be less visible: the
     * child views become translucent, the background alpha is lowered and the
     * title bar gets its unfocused look.
     * 
     * @param group
     */
    public final void fadeOut(ViewGroup group) {
	// Unfocused defaults: buttons at 0.4 alpha, background at 153/255 (0.6) and gray title text;
	// the new set reads its own integers and color. The same "only if a button changed" rule as
	// fadeIn applies.
	float alpha = 0.4f;
	int drawableAlpha = 153;
	int textColor = 0xff959595;
	if (mFloatingResources != null && !FloatingService.sIsOldR) {
	    drawableAlpha = mFloatingResources.getInteger(2131034122);
	    alpha = (mFloatingResources.getInteger(2131034124) / 255f);
	    textColor = mFloatingResources.getColor(2130903042);
	}
	boolean isAlphaChanged = false;
	View childView = group.findViewById(FloatingTitleBarView.BACK_BUTTON_ID);
	if (childView != null && childView.getAlpha() != alpha) {
	    childView.setAlpha(alpha);
	    isAlphaChanged = true;
	}
	childView = group.findViewById(FloatingTitleBarView.CLOSE_BUTTON_ID);
	if (childView != null && childView.getAlpha() != alpha) {
	    childView.setAlpha(alpha);
	    isAlphaChanged = true;
	}
	childView = group.findViewById(FloatingTitleBarView.EXPAND_BUTTON_ID);
	if (childView != null && childView.getAlpha() != alpha) {
	    childView.setAlpha(alpha);
	    isAlphaChanged = true;
	}
	if (isAlphaChanged) {
	    Drawable background = group.getBackground();
	    if (background != null) {
		background.setAlpha(drawableAlpha);
	    }
	    TextView textView = (TextView) group.findViewById(FloatingTitleBarView.TITLE_ID);
	    if (textView != null) {
		textView.setTextColor(textColor);
	    }
	    ViewParent parent = textView != null ? textView.getParent() : null;
	    if (FloatingTitleBarView.class.isInstance(parent)) {
		if (mTitleBarUnFocusedBackgroundDrawable == null
			&& mFloatingResources != null) {
		    if (useXhdpiRes()) {
			mTitleBarUnFocusedBackgroundDrawable = mFloatingResources
				.getDrawable(com.teltario.mydictionary.R.drawable.edittext_text_color_selector);
		    } else if (FloatingService.sIsOldR) {
			mTitleBarUnFocusedBackgroundDrawable = mFloatingResources
				.getDrawable(com.teltario.mydictionary.R.drawable.asus_mydictionary_icon_exchange_p);
		    } else {
			mTitleBarUnFocusedBackgroundDrawable = mFloatingResources
				.getDrawable(com.teltario.mydictionary.R.drawable.edittext_color_selector);
		    }
		}
		if (mTitleBarUnFocusedBackgroundDrawable != null) {
		    ((FloatingTitleBarView) parent)
			    .setBackgroundDrawable(mTitleBarUnFocusedBackgroundDrawable);
		}
	    }
	}
    }

    /**
     * Index into mLayouts; an index out of range throws.
     */
    protected final void fadeOut(int which) {
	fadeOut((ViewGroup) mLayouts.get(which));
    }

    /**
     * Finds the window whose toString() equals childName and posts message 2 with its index, so it
     * closes 600 ms later. Only the first match is used, and no match posts nothing.
     */
    protected final void fadeOutAndClose(String childName) {
	int i = 0;
	for (View layout : mLayouts) {
	    if (layout.toString().equals(childName)) {
		Message msg = Message.obtain(mHandler, 2);
		msg.arg1 = i;
		mHandler.sendMessageDelayed(msg, 600);
		break;
	    }
	    i++;
	}
    }

    /**
     * To bring front, focused, update position is our policy.
     * 
     * @param group
     */
    private boolean bringFront(ViewGroup group, long lastOnTouchDownTime) {
	boolean ret = false;
	if (group.getParent() != null) {
	    fadeIn(group);
	    if (((FloatingLayout) group).getSomeoneGetFocus()) {
		((FloatingLayout) group).setSomeoneGetFocus(false);
		WindowManager.LayoutParams wParam = (WindowManager.LayoutParams) group
			.getLayoutParams();
		if (!mNoNeedRemoveThenAdd) {
		    // Flags are changed before the window is added again, so it comes back focusable.
		    updateWindowParamFlagsFocusable(group, wParam);
		    windowManagerRemoveViewImmediate(group);
		    windowManagerAddView(group, wParam);
		} else {
		    updateWindowParamFocusable(group, wParam);
		}
		sendFocusedBroadcast(group.toString(), lastOnTouchDownTime);
		// Stores x and y as they are, without subtracting the title bar height as onDestroy does.
		writePosition(wParam.x, wParam.y);
	    }
	    ret = true;
	}
	return ret;
    }

    private boolean bringFront(ViewGroup v) {
	// Uses the group's own last touch time for the peer comparison.
	return bringFront(v, ((FloatingLayout) v).getLastOnTouchDownTime());
    }

    /**
     * Adds a detached window as focusable, announces it and saves its position, returning true. An
     * attached window goes to bringFront instead and the result is false even if it took focus.
     */
    private boolean forceBringFront(ViewGroup group, long lastOnTouchDownTime) {
	boolean ret = false;
	if (group.getParent() == null) {
	    fadeIn(group);
	    ((FloatingLayout) group).setSomeoneGetFocus(false);
	    WindowManager.LayoutParams wParam = (WindowManager.LayoutParams) group
		    .getLayoutParams();
	    updateWindowParamFlagsFocusable(group, wParam);
	    windowManagerAddView(group, wParam);
	    sendFocusedBroadcast(group.toString(), lastOnTouchDownTime);
	    writePosition(wParam.x, wParam.y);
	    ret = true;
	} else {
	    bringFront(group, lastOnTouchDownTime);
	}
	return ret;
    }

    private File mPositionFile;

    /**
     * Rebuilds the file from its X= and Y= lines with the new values; other lines are dropped, and
     * if either key is missing both are written fresh. Example: "X=5\nY=7\n" with (10, 20) becomes
     * "X=10\nY=20\n". IO errors are ignored.
     */
    protected final void writePosition(int x, int y) {
	try {
	    BufferedReader br = new BufferedReader(new FileReader(mPositionFile));
	    boolean hasX = false;
	    boolean hasY = false;
	    String output = "";
	    // Every X= or Y= line is replaced, so duplicate keys stay duplicated with the new value.
	    while (br.ready()) {
		String s = br.readLine();
		if (s != null) {
		    if (s.startsWith("X=")) {
			output = output + "X=" + x + "\n";
			hasX = true;
		    } else if (s.startsWith("Y=")) {
			output = output + "Y=" + y + "\n";
			hasY = true;
		    }
		}
	    }
	    br.close();
	    BufferedWriter bw = new BufferedWriter(new FileWriter(mPositionFile));
	    if (hasX && hasY) {
		bw.write(output);
	    } else {
		bw.write("X=" + x + "\n" + "Y=" + y + "\n");
	    }
	    bw.flush();
	    bw.close();
	} catch (IOException e) {
	}
    }

    /**
     * Starts from the default start position; each X= or Y= line overrides it, so the last one
     * wins. Values are trimmed first: "X= 42 " gives 42, while "X=abc" keeps the previous value.
     */
    private int[] readPosition() {
	int[] ret = { getStartPositionX(), getStartPositionY() };
	boolean exist = mPositionFile.exists();
	try {
	    if (exist) {
		BufferedReader br = new BufferedReader(new FileReader(
			mPositionFile));
		while (br.ready()) {
		    String s = br.readLine();
		    if (s != null) {
			if (s.startsWith("X=")) {
			    s = s.substring("X=".length());
			    if (s.length() > 0) {
				ret[0] = parsePositionValue(s, ret[0]);
			    }
			} else if (s.startsWith("Y=")) {
			    s = s.substring("Y=".length());
			    if (s.length() > 0) {
				ret[1] = parsePositionValue(s, ret[1]);
			    }
			}
		    }
		}
		br.close();
	    }
	} catch (IOException e) {
	}
	return ret;
    }

    /**
     * Any NumberFormatException returns defaultValue instead of failing the read.
     */
    private static int parsePositionValue(String s, int defaultValue) {
	try {
	    return Integer.parseInt(s.trim());
	} catch (NumberFormatException e) {
	    return defaultValue;
	}
    }

    /**
     * Keeps the horizontal center inside the screen and the title bar above the bottom edge: x
     * stays in [-width/2, screenPx - width/2] and y in [0, heightPx - titlebar]. Example: 800 dp
     * at density 2.0 is 1600 px; width 740 with x 1500 gives 1870 > 1600, so x becomes 1230.
     */
    private void adjustStartPosition(
	    WindowManager.LayoutParams windowLayoutParams,
	    Configuration configuration, float lcdDensity) {
	if (windowLayoutParams.x + windowLayoutParams.width / 2 > configuration.screenWidthDp
		* lcdDensity) {
	    windowLayoutParams.x = (int) (configuration.screenWidthDp
		    * lcdDensity - windowLayoutParams.width / 2);
	} else if (windowLayoutParams.x + windowLayoutParams.width / 2 < 0) {
	    windowLayoutParams.x = -(windowLayoutParams.width / 2);
	}
	int margin = getTitlebarHeight();
	if (windowLayoutParams.y + margin > configuration.screenHeightDp
		* lcdDensity) {
	    windowLayoutParams.y = (int) (configuration.screenHeightDp
		    * lcdDensity - margin);
	} else if (windowLayoutParams.y < 0) {
	    windowLayoutParams.y = 0;
	}
    }

    /**
     * A window spilling past both the right and bottom edges goes back to the default start;
     * otherwise it is clamped. Example on 1600 x 2400 px: x 1000 + 740 and y 1800 + 952 both
     * overflow, so it resets. The result is always written.
     */
    private void checkStartPositionAndWrite(
	    WindowManager.LayoutParams windowParams) {
	Resources r = getResources();
	Configuration configuration = r.getConfiguration();
	float lcdDensity = r.getDisplayMetrics().density;
	if (windowParams.x + windowParams.width > configuration.screenWidthDp
		* lcdDensity
		&& windowParams.y + windowParams.height > configuration.screenHeightDp
			* lcdDensity) {
	    windowParams.x = getStartPositionX();
	    windowParams.y = getStartPositionY();
	} else {
	    adjustStartPosition(windowParams, configuration, lcdDensity);
	}
	writePosition(windowParams.x, windowParams.y);
    }

    /**
     * Clamps without the reset-to-default check; used for drag-to-launch positions.
     */
    private void adjustStartPositionAndWrite(
	    WindowManager.LayoutParams windowParams) {
	Resources r = getResources();
	Configuration configuration = r.getConfiguration();
	float lcdDensity = r.getDisplayMetrics().density;
	adjustStartPosition(windowParams, configuration, lcdDensity);
	writePosition(windowParams.x, windowParams.y);
    }

    /**
     * Priority on this filter rises to SYSTEM_HIGH_PRIORITY on focus and drops on peer focus;
     * message 4 re-registers it.
     */
    private IntentFilter mOrderedIntentFilter;
    private BroadcastReceiver mOrderedReceiver;
    private BroadcastReceiver mReceiver;

    /**
     * Cached drawables loaded lazily; a locale change clears them when groups are rebuilt.
     */
    private Drawable mBackgroundDrawable;
    private Drawable mResizeButtonDrawable;

    private Drawable mTitleBarFocusedBackgroundDrawable;
    private Drawable mTitleBarUnFocusedBackgroundDrawable;

    /**
     * Refers only to the resize button of the most recently built group.
     */
    private ImageView mResizeButton;
    /**
     * Null after onDestroy; the size setters check it before updating.
     */
    protected WindowManager mWindowManager;

    private Class<?>[] mTheRClasses;

    /**
     * Static, so switching it in getFloatingResources affects every instance in the process; like
     * sIsOldR, it is never switched back.
     */
    private static Class<?> sTheR = R.class;
    /**
     * Shared by all instances and readable by subclasses; once set to true it stays true.
     */
    protected static boolean sIsOldR = false;

    /**
     * Called by the system every time a client explicitly starts the service by
     * calling {@link android.content.Context#startService}. Read
     * {@link android.app.Service#onStartCommand(Intent, int, int)} for more
     * details.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// Requests are routed in this order: notification tap, close button, NativeAppLaunch, anything
	// else shows the window. START_STICKY restarts the service with a null intent, which takes the
	// last branch.
	super.onStartCommand(intent, flags, startId);
	if (intent != null && intent.getBooleanExtra("BY_NOTIFICATION", false)) {
	    if (!mLayouts.isEmpty()) {
		ViewGroup layout = (ViewGroup) mLayouts.get(0);
		// Long.MAX_VALUE as touch time means no peer's window counts as touched later, so every
		// peer steps back instead of reclaiming focus.
		forceBringFront(layout, Long.MAX_VALUE);
	    }
	} else if (intent != null
		&& intent.getStringExtra("BY_CLOSE_BUTTON") != null) {
	    // A single window stops the whole service and hands focus to a peer; with more, only the
	    // named window closes after 600 ms.
	    if (mLayouts.size() == 1) {
		stopSelfAndSendGiveFocus();
	    } else {
		fadeOutAndClose(intent.getStringExtra("BY_CLOSE_BUTTON"));
	    }
	} else if (intent != null
		&& "asus.floating.intent.action.NativeAppLaunch"
			.equals(intent.getAction())) {
	    onAPLaunched();
	    // With the old set, this broadcast also reaches this service's own receiver, which
	    // detaches the main window.
	    if (FloatingService.sIsOldR) {
		sendBroadcast(new Intent()
			.setAction("com.teltario.floating.keyevent.home"));
	    }
	} else {
	    // Runs on every plain start; the hidden-service path never posts the notification.
	    if (mSetHiddenService == null) {
		startForegroundCompat(getNotificationID(), mNotification);
	    }
	    // Rebuilds the main window if an earlier close emptied the list.
	    if (mLayouts.isEmpty()) {
		mLayouts.add(prepareMyRelativeLayout());
	    }
	    ViewGroup group = (ViewGroup) mLayouts.get(0);
	    if (group.getParent() == null) {
		WindowManager.LayoutParams wParam = (WindowManager.LayoutParams) group
			.getLayoutParams();
		if (wParam == null) {
		    wParam = prepareWindowManagerLayoutParams();
		    group.setLayoutParams(wParam);
		}
		if (intent != null
			&& "asus.floating.intent.action.drag2launch"
				.equals(intent.getAction())) {
		    /*
		     * initial floating window central point = dropping point.
		     */
		    wParam.x = intent
			    .getIntExtra("EXTRA_X", wParam.x) - wParam.width / 2;
		    wParam.y = intent.getIntExtra("EXTRA_Y", wParam.y)
			    - wParam.height / 2;
		    adjustStartPositionAndWrite(wParam);
		} else {
		    checkStartPositionAndWrite(wParam);
		}
		// Added after clamping and saving; peers then receive Long.MAX_VALUE as touch time and
		// step back.
		windowManagerAddView(group, wParam);
		sendFocusedBroadcast(group.toString(), Long.MAX_VALUE);
	    } else {
		// Already shown: it is faded in, and takes focus only if a peer set its flag.
		bringFront(group, Long.MAX_VALUE);
	    }
	}
	return START_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// Read before the resources and height are recomputed, so stopSelfByDDS gets the height the
	// stored position was built with.
	int oldTitlebarHeight = mOldTitlebarHeight;
	mFloatingResources = getFloatingResources(getResources());
	final int dictionary_small_screen_width = mFloatingResources != null
		&& !FloatingService.sIsOldR ? mFloatingResources
		.getInteger(2131034120)
		: 533;
	// Example with the 533 fallback: smallestScreenWidthDp 480 stops the service, 600 keeps it.
	if (newConfig.smallestScreenWidthDp < dictionary_small_screen_width) {
	    stopSelfByDDS(oldTitlebarHeight);
	} else {
	    OnConfigurationChangedBefore(newConfig);
	    // Compared against the current resources' configuration, which has already changed by the
	    // time this callback runs.
	    Configuration currentConfig = getResources().getConfiguration();
	    if (mScreenOrientation != currentConfig.orientation) {
		mScreenOrientation = currentConfig.orientation;
		mIsOrientationChanged = true;
		for (View layout : mLayouts) {
		    WindowManager.LayoutParams oldParams = (WindowManager.LayoutParams) layout
			    .getLayoutParams();
		    DisplayMetrics dm = new DisplayMetrics();
		    mWindowManager.getDefaultDisplay().getMetrics(dm);
		    // New screen size in px from dp and the current density, used to clamp every window.
		    float newHeight = newConfig.screenHeightDp * dm.density;
		    float newWidth = newConfig.screenWidthDp * dm.density;
		    /*
		     * Keep at least half of the window width and the title bar
		     * inside the new screen, and shrink the window if it is
		     * larger than the screen.
		     */
		    oldParams.x = (int) Math.min(oldParams.x,
			    newWidth - oldParams.width / 2);
		    oldParams.y = (int) Math.min(oldParams.y,
			    newHeight - getTitlebarHeight());
		    if (oldParams.x < -(oldParams.width / 2)) {
			oldParams.x = -(oldParams.width / 2);
		    }
		    if (oldParams.width > newWidth) {
			oldParams.width = (int) newWidth;
		    }
		    if (oldParams.y < 0) {
			oldParams.y = 0;
		    }
		    if (oldParams.height > newHeight) {
			oldParams.height = (int) newHeight;
		    }
		    if (layout.getParent() != null) {
			mWindowManager.updateViewLayout(layout, oldParams);
		    }
		}
	    }
	    if (!mLocaleLanguage.equals(currentConfig.locale.getDisplayName())) {
		mLocaleLanguage = currentConfig.locale.getDisplayName();
		mIsLocaleChanged = true;
		// The notification is dropped here and posted again below with text in the new locale.
		if (mSetHiddenService == null) {
		    stopForegroundCompat(getNotificationID());
		}
		if (mRecreateWhenLocaleChanged) {
		    int layoutsCount = mLayouts.size();
		    /**
		     * Don't create new MyRelativeLayout here, reuse the existing
		     * groups.
		     */
		    if (!mNoNeedRemoveThenAdd) {
			// Cleared so the drawables are reloaded for the new locale when the groups are
			// rebuilt.
			mBackgroundDrawable = null;
			mResizeButtonDrawable = null;
			mTitleBarFocusedBackgroundDrawable = null;
			mTitleBarUnFocusedBackgroundDrawable = null;
			for (int i = 0; i < layoutsCount; i++) {
			    ViewGroup group = (ViewGroup) mLayouts.get(i);
			    // Cleared before each rebuild; resetMyRelativeLayout makes the new button.
			    mResizeButton = null;
			    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) group
				    .getLayoutParams();
			    boolean isSomeoneGetFocus = ((FloatingLayout) group)
				    .getSomeoneGetFocus();
			    // The same group objects are rebuilt in place, so the window manager keeps the
			    // windows it already holds.
			    group.removeAllViews();
			    resetMyRelativeLayout(group);
			    // resetMyRelativeLayout put fresh params built from the stored position; the saved
			    // params restore the window's real position, size and flags.
			    group.setLayoutParams(lp);
			    ((FloatingLayout) group)
				    .setSomeoneGetFocus(isSomeoneGetFocus);
			    // Rebuilt views start fully opaque, so unfocusable windows are faded again to
			    // match their state.
			    if ((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
				fadeOut(group);
			    }
			}
		    } else {
			// Only the content is swapped; cached drawables and the other children stay.
			for (int i = 0; i < layoutsCount; i++) {
			    ViewGroup group = (ViewGroup) mLayouts.get(i);
			    View layout = prepareLayout(group);
			    if (layout == null) {
				layout = prepareLayout();
			    }
			    changeLayout(layout);
			    setTitlebarHeight(group);
			    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) group
				    .getLayoutParams();
			    if ((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
				fadeOut(group);
			    }
			}
		    }
		}
		if (mSetHiddenService == null) {
		    mNotification = getNotification();
		    startForegroundCompat(getNotificationID(), mNotification);
		}
	    }
	    // Both flags are reset after the hook, so they read true only during the two hooks.
	    OnConfigurationChangedAfter(newConfig);
	    mIsOrientationChanged = false;
	    mIsLocaleChanged = false;
	}
    }

    /**
     * Stop yourself and tell another floating window "You should get focus!"
     * by broadcast.
     */
    public final void stopSelfAndSendGiveFocus() {
	// onDestroy reads this flag and sends the give-focus broadcast for each window it removes.
	mSendGiveFocus = true;
	stopSelf();
    }

    /**
     * Stop the service because the screen became too small, remembering the
     * title bar height used for the stored position.
     * 
     * @param oldTitlebarHeight
     */
    public final void stopSelfByDDS(int oldTitlebarHeight) {
	// onDestroy reads these to save the position with the height from before the configuration
	// change.
	mStopByDDS = true;
	mTheOldTitlebarHeight = oldTitlebarHeight;
	stopSelf();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
	// Ends foreground or hidden mode and unregisters both receivers. Each attached window saves
	// its position with the title bar height taken back off, is removed, and triggers a give-focus
	// broadcast when asked for. Fields are then cleared.
	super.onDestroy();
	if (mSetHiddenService != null) {
	    mSetHiddenServiceArgs[0] = Boolean.FALSE;
	    invokeMethod(mSetHiddenService, mSetHiddenServiceArgs);
	} else {
	    stopForegroundCompat(getNotificationID());
	}
	unregisterReceiver(mReceiver);
	unregisterReceiver(mOrderedReceiver);
	for (View layout : mLayouts) {
	    if (layout.getParent() != null) {
		WindowManager.LayoutParams wp = (WindowManager.LayoutParams) layout
			.getLayoutParams();
		// The pre-change height is used only when stopped by stopSelfByDDS with a positive value;
		// otherwise the current one.
		int height = mStopByDDS && mTheOldTitlebarHeight > 0 ? mTheOldTitlebarHeight
			: getTitlebarHeight();
		// Example: x 160 with a 60 px bar stores 100, which prepareWindowManagerLayoutParams turns
		// back into 160.
		writePosition(wp.x - height, wp.y - height);
		windowManagerRemoveViewImmediate(layout);
		if (mSendGiveFocus) {
		    sendGiveFocusBroadcast();
		}
	    }
	}
	mLayouts.clear();
	mLayouts = null;
	mWindowManager = null;
	mSetForegroundArgs = null;
	mStartForegroundArgs = null;
	mStopForegroundArgs = null;
	mSetHiddenServiceArgs = null;
	mNM = null;
	mNotification = null;
	mSetForeground = null;
	mStartForeground = null;
	mStopForeground = null;
	mSetHiddenService = null;
	mReceiver = null;
	mOrderedReceiver = null;
	mLocaleLanguage = null;
	mOrderedIntentFilter = null;
	// Queued messages 2, 3 and 4 are dropped before the handler is cleared.
	mHandler.removeMessages(2);
	mHandler.removeMessages(3);
	mHandler.removeMessages(4);
	mHandler = null;
	mPositionFile = null;
	mFloatingResources = null;
	mBackgroundDrawable = null;
	mResizeButtonDrawable = null;
	mTitleBarFocusedBackgroundDrawable = null;
	mTitleBarUnFocusedBackgroundDrawable = null;
	mResizeButton = null;
	mTheRClasses = null;
	System.gc();
    }

    /**
     * Handles the two ordered actions. The first receiver with an attached main window takes
     * SOMEONE_SHOULD_GET_FOCUS and aborts it, so lower-priority peers never see it.
     */
    private class MyOrderedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.teltario.intent.action.SOMEONE_SHOULD_GET_FOCUS"
		    .equals(action)) {
		// With no attached main window, the broadcast passes on to the next peer.
		if (!mLayouts.isEmpty()) {
		    ViewGroup group = (ViewGroup) mLayouts.get(0);
		    if (group != null && group.getParent() != null) {
			fadeIn(group);
			((FloatingLayout) group).setSomeoneGetFocus(false);
			WindowManager.LayoutParams wParam = (WindowManager.LayoutParams) group
				.getLayoutParams();
			writePosition(wParam.x, wParam.y);
			int itNeedKeyboard = wParam.flags
				& WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			// Switched to focusable only when currently not focusable, avoiding an extra
			// updateViewLayout.
			if (itNeedKeyboard == WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
			    updateWindowParamFocusable(group, wParam);
			}
			mOrderedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			mHandler.sendEmptyMessageDelayed(4, 0);
			abortBroadcast();
		    }
		}
	    } else if ("com.teltario.intent.action.RE_ADDVIEW".equals(action)) {
		// Acts only if this service detached its window for home, media or a call; the broadcast
		// isn't aborted, so peers re-add theirs too.
		if (mWasHomeClickFlag || mReAddWhenPhoneIdle) {
		    mWasHomeClickFlag = false;
		    mReAddWhenPhoneIdle = false;
		    reverseIntentFilterPriority();
		    mHandler.sendEmptyMessageDelayed(4, 0);
		    for (View layout : mLayouts) {
			if (layout.getParent() == null) {
			    // Re-adds every detached window, not just the main one.
			    FloatingService.this.windowManagerAddView(layout,
				    layout.getLayoutParams());
			}
		    }
		}
	    }
	}
    }

    /**
     * Plain receiver for peer focus, phone state and the home/media removal.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.teltario.intent.action.I_GET_FOCUS".equals(action)) {
		String className = intent.getStringExtra("EXTRA_CLASS_NAME");
		// Broadcasts from this same class are ignored by comparing class names.
		if (!FloatingService.this.getClass().getName().equals(className)) {
		    /**
		     * Another floating window got focus, lower our priority by
		     * one.
		     */
		    int newPriority = Math.max(IntentFilter.SYSTEM_LOW_PRIORITY,
			    mOrderedIntentFilter.getPriority() - 1);
		    mOrderedIntentFilter.setPriority(newPriority);
		    mHandler.sendEmptyMessageDelayed(4, 0);
		    /**
		     * Compare who was touched more recently.
		     */
		    int i = 0;
		    for (View layout : mLayouts) {
			ViewGroup group = (ViewGroup) layout;
			((FloatingLayout) group).setSomeoneGetFocus(true);
			// A window touched later than the sender's touch reclaims focus. A sender that sent
			// Long.MAX_VALUE, or no extra, always wins.
			if (((FloatingLayout) group)
				.getLastOnTouchDownTime() > intent
				.getLongExtra("EXTRA_LAST_ONTOUCHDOWNTIME",
					Long.MAX_VALUE)) {
			    bringFront(group);
			} else if (group.getParent() != null) {
			    WindowManager.LayoutParams wParam = (WindowManager.LayoutParams) group
				    .getLayoutParams();
			    if (wParam != null) {
				int noFocusable = wParam.flags
					& WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				if (noFocusable != WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
				    updateWindowParamNotFocusable(group,
					    wParam);
				}
			    }
			    // i counts in step with the loop, so this fades the same window as group.
			    FloatingService.this.fadeOut(i);
			}
			i++;
		    }
		}
	    } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED
		    .equals(action)) {
		// IDLE after a call detached the window asks all peers to re-add theirs by ordered
		// RE_ADDVIEW. Otherwise an attached main window is detached, the priority reversed and
		// mReAddWhenPhoneIdle set.
		String newState = null;
		if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
		    newState = intent
			    .getStringExtra(TelephonyManager.EXTRA_STATE);
		}
		/**
		 * When the phone becomes idle again, ask for the removed
		 * windows to be re-added.
		 */
		if (newState != null
			&& newState.equals(TelephonyManager.EXTRA_STATE_IDLE)
			&& mReAddWhenPhoneIdle) {
		    Intent reAddIntent = new Intent();
		    reAddIntent.setAction("com.teltario.intent.action.RE_ADDVIEW");
		    sendOrderedBroadcast(reAddIntent, null);
		} else if (mLayouts != null && !mLayouts.isEmpty()) {
		    View layout = mLayouts.get(0);
		    if (layout.getParent() != null) {
			FloatingService.this
				.windowManagerRemoveViewImmediate(mLayouts
					.get(0));
			reverseIntentFilterPriority();
			mHandler.sendEmptyMessageDelayed(4, 0);
			mReAddWhenPhoneIdle = true;
		    }
		}
	    } else if ((!sIsOldR
		    || "com.teltario.floating.keyevent.home".equals(action)
		    || "asus.intent.action.MEDIAFRAME_START".equals(action))
		    && mLayouts != null && !mLayouts.isEmpty()
		    && mLayouts.get(0).getParent() != null) {
		/**
		 * On home key or when media is going to start, the floating
		 * window is removed until it is re-added.
		 */
		mWasHomeClickFlag = true;
		// Detaches the window and reverses the priority; RE_ADDVIEW re-adds it later because
		// mWasHomeClickFlag is set.
		FloatingService.this
			.windowManagerRemoveViewImmediate(mLayouts.get(0));
		reverseIntentFilterPriority();
		mHandler.sendEmptyMessageDelayed(4, 0);
	    }
	}
    }

    /**
     * Called when the user presses back in the floating window.
     */
    public abstract void onBackPressed();

    /**
     * Return the communication channel to the service. May return null if
     * clients can not bind to the service.
     * 
     * @param intent
     *            The Intent that was used to bind to this service, as given to
     *            android.content.Context#bindService
     * @return Return an IBinder through which clients can call on to the
     *         service.
     */
    public IBinder onBind(Intent intent) {
	// Binding is not supported; the service runs only through startService.
	return null;
    }

    /**
     * Index 0 is the main window; handler messages and fadeOutAndClose address windows by index.
     * Null after onDestroy.
     */
    protected ArrayList<View> mLayouts;

    /**
     * Called in {@link #onConfigurationChanged(Configuration)} before the
     * windows are updated for the new configuration.
     * 
     * @param newConfig
     */
    public abstract void OnConfigurationChangedBefore(Configuration newConfig);

    /**
     * Called in {@link #onConfigurationChanged(Configuration)} after the
     * windows are updated. You can update UI set in {@link #prepareLayout()}
     * here.
     * 
     * @param newConfig
     */
    public abstract void OnConfigurationChangedAfter(Configuration newConfig);
}
