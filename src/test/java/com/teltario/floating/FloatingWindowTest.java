/*
 * Exercises MyDictionaryFloatingService through Robolectric. Each test starts the service with
 * StartFloating.start and acts on the window it adds through touches, clicks, broadcasts,
 * configuration changes and helper activities. It then asserts on the window's layout params and
 * views, the notification, the stored position file and the intents started. The helpers turn
 * screen points into window coordinates, find title bar views by fixed ids, and set the host's
 * system_lang.txt only for the length of a start. The field c holds the service and is destroyed
 * after each test. Unless a test sets its own qualifiers, the screen is 600 by 960, which the edge
 * clamping checks use.
 */
package com.teltario.floating;

import static com.teltario.floating.StartFloating.explanation;
import static com.teltario.floating.StartFloating.find;
import static com.teltario.floating.StartFloating.host;
import static com.teltario.floating.StartFloating.rows;
import static com.teltario.floating.StartFloating.settle;
import static com.teltario.floating.StartFloating.start;
import static com.teltario.floating.StartFloating.type;
import static com.teltario.floating.StartFloating.window;
import static com.teltario.floating.StartFloating.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.teltario.dictionary.Dictionary;
import com.teltario.floating.dictionary.DetectTTSActivity;
import com.teltario.floating.dictionary.MyDictionaryFloatingService;
import com.teltario.floating.dictionary.VoiceActivity;
import com.teltario.mydictionary.MyDictionary;
import com.teltario.mydictionary.R;
import com.teltario.mydictionary.RecordSerializable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The floating window's jobs, each from the service's start to its result, and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp")
public class FloatingWindowTest {
    /**
     * Fixed ids under which find reaches the title bar's back, title, close and expand views.
     */
    private static final int BACK = 0x7f990001, TITLE = 0x7f990002, CLOSE = 0x7f990003, EXPAND = 0x7f990004;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service under test; every test assigns it so that stopService can destroy it.
     */
    private ServiceController<MyDictionaryFloatingService> c;

    @After
    public void stopService() {
        try {
            // A RuntimeException here, as for a service the test has already destroyed, is
            // swallowed so teardown cannot fail the test.
            c.destroy();
        } catch (RuntimeException alreadyDestroyed) {
        }
    }

    private WindowManager.LayoutParams params() {
        // x and y of these params are the window's position on the screen, which touch and the
        // position checks use.
        return (WindowManager.LayoutParams) window().getLayoutParams();
    }

    private int px(int dimen) {
        return app.getResources().getDimensionPixelSize(dimen);
    }

    /** A finger at screen point x, y; the target gets it in the window's coordinates. */
    private void touch(View target, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        // Moving the event by minus the window's position turns screen coordinates into window
        // ones: screen (300, 240) on a window at (200, 220) arrives at (100, 20).
        e.offsetLocation(-params().x, -params().y);
        target.dispatchTouchEvent(e);
        settle();
    }

    /** A finger drags the title bar from near its left end to screen point x, y and lifts. */
    private void dragTitleBar(float x, float y) {
        // The finger goes down 100 right and 20 below the window's top-left, a point on the title
        // bar near its left end.
        touch(window(), MotionEvent.ACTION_DOWN, params().x + 100, params().y + 20);
        touch(window(), MotionEvent.ACTION_MOVE, x, y);
        touch(window(), MotionEvent.ACTION_UP, x, y);
    }

    /** A finger taps the middle of the title bar's button where the window shows it. */
    private void tapButton(int id) {
        View button = find(id);
        assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The button's centre on the screen: the window's position, plus the button's offset
        // inside the window, plus half its width and height.
        float x = params().x + at[0] + button.getWidth() / 2f, y = params().y + at[1] + button.getHeight() / 2f;
        touch(window(), MotionEvent.ACTION_DOWN, x, y);
        touch(window(), MotionEvent.ACTION_UP, x, y);
    }

    private void tap(int row) {
        ListView list = find(R.id.ResultListView1);
        // Clicks the row directly with a freshly made row view, using the row's position as its id
        // too.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
    }

    private void broadcast(Intent intent, boolean ordered) {
        // Some receivers are reached by ordered broadcasts and some by plain ones, so each caller
        // picks the kind it needs.
        if (ordered) {
            app.sendOrderedBroadcast(intent, null);
        } else {
            app.sendBroadcast(intent);
        }
        settle();
    }

    /** The screen's configuration changes to qualifiers, and the service is told. */
    private void reconfigure(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // setQualifiers alone does not reach the running service, so the new configuration is
        // passed to onConfigurationChanged by hand.
        c.get().onConfigurationChanged(app.getResources().getConfiguration());
        settle();
    }

    private boolean focusable() {
        // The window can take focus only while FLAG_NOT_FOCUSABLE is clear in its flags.
        return (params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    private float backAlpha() {
        // The back view's alpha shows focus in these tests: 0.4 without it, 1 with it.
        return find(BACK).getAlpha();
    }

    /** The host's TTS engine binds and reports that it is ready. */
    private static void engineReady() {
        // The shadow does not call the init listener itself, so the test reports SUCCESS to the
        // listener of the last TextToSpeech created.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
    }

    /** Starts the window with system_lang.txt holding lang, and puts the host file back. */
    private static ServiceController<MyDictionaryFloatingService> startAs(String lang) throws Exception {
        File file = new File("/system/etc/dict/system_lang.txt");
        // The old bytes are written back in finally, even if start throws, so one test's language
        // never carries over to the next; the file only has to hold lang while start runs.
        byte[] was = Files.readAllBytes(file.toPath());
        try {
            Files.write(file.toPath(), lang.getBytes(StandardCharsets.UTF_8));
            return start();
        } finally {
            Files.write(file.toPath(), was);
        }
    }

    private static List<String> page(String[] list) {
        // The first 30 entries, one page of rows; subList throws if the list has fewer than 30.
        return new ArrayList<String>(Arrays.asList(list).subList(0, 30));
    }

    @Test
    public void startAddsTheWindowWithTheIndexAndPostsTheNotification() {
        c = start();
        MyDictionaryFloatingService s = c.get();
        WindowManager.LayoutParams lp = params();
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, lp.type);
        assertEquals(px(R.dimen.floating_window_width), lp.width);
        assertEquals(px(R.dimen.floating_window_height), lp.height);
        // No stored position yet: the start position, kept in the file a title bar height up-left.
        assertEquals(s.getStartPositionX() + s.getTitlebarHeight(), lp.x);
        assertEquals(s.getStartPositionY() + s.getTitlebarHeight(), lp.y);
        assertEquals(app.getString(R.string.app_name), ((TextView) find(TITLE)).getText().toString());
        // The list opens on the first page from index 0, the same words a separate Dictionary on
        // the service reads.
        assertEquals(page(new Dictionary(s).getListByIndex(0, false)), rows());
        Notification n = shadowOf(s).getLastForegroundNotification();
        // Foreground notification id 1; its content intent carries BY_NOTIFICATION set to true,
        // and focusMovesBetweenFloatingWindows later replays that intent.
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("BY_NOTIFICATION", false));
    }

    @Test
    public void typingListsSubmitAndTapExplainAndBackReturnsToTheList() {
        c = start();
        type("ap");
        assertTrue(rows().get(0).startsWith("ap"));
        String top = rows().get(0);
        ((SearchView) find(R.id.SearchView1)).setQuery("ap", true);
        settle();
        assertEquals(View.VISIBLE, find(R.id.ExplainView1).getVisibility());
        assertEquals(top, ((TextView) find(R.id.WordTextView1)).getText().toString());

        tapButton(BACK);
        assertEquals(View.VISIBLE, find(R.id.ResultListView1).getVisibility());
        assertEquals(View.INVISIBLE, find(BACK).getVisibility());
        type("apple");
        tap(0);
        assertEquals("apple", ((TextView) find(R.id.WordTextView1)).getText().toString());
        assertEquals(View.VISIBLE, find(R.id.SpellTextView1).getVisibility());
        assertEquals("[/ˈæpl/]", ((TextView) find(R.id.SpellTextView1)).getText().toString());
        assertTrue(explanation().contains("a round fruit with firm white flesh"));
        assertEquals(View.VISIBLE, find(BACK).getVisibility());

        // The hardware back key hides the explanation entirely (GONE) and resets the list to the
        // first page from index 0 rather than the "apple" rows.
        window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(View.GONE, find(R.id.ExplainView1).getVisibility());
        assertEquals(page(new Dictionary(c.get()).getListByIndex(0, false)), rows());
    }

    @Test
    public void scrollingToRestLoadsTheNextPageWithoutGaps() {
        c = start();
        Dictionary d = new Dictionary(c.get());
        String[] first = d.getListByIndex(0, false);
        List<String> expected = page(first);
        // Entry 30 of a getListByIndex result holds the index where the next page starts, so the
        // two pages follow each other with no row missing or repeated.
        expected.addAll(page(d.getListByIndex(Integer.parseInt(first[30]), false)));
        ListView list = find(R.id.ResultListView1);
        // The scroll listener is a private field of the list, so it is read by reflection and told
        // the scrolling has come to rest.
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        assertEquals(expected, rows());
    }

    @Test
    @Config(qualifiers = "de-w600dp-h960dp")
    public void exchangeSwapsToGermanEnglish() {
        c = start();
        // With a German locale the target language starts as German, and the exchange button swaps
        // source and target.
        assertEquals(app.getString(R.string.deutsch), ((TextView) find(R.id.ToLanguageTextView1)).getText().toString());
        find(R.id.ExchangeButton1).performClick();
        settle();
        assertEquals(app.getString(R.string.deutsch), ((TextView) find(R.id.FromLanguageTextView1)).getText().toString());
        assertEquals(app.getString(R.string.xdict_english), ((TextView) find(R.id.ToLanguageTextView1)).getText().toString());
        type("Apfel");
        tap(0);
        assertEquals("Apfel", ((TextView) find(R.id.WordTextView1)).getText().toString());
        assertEquals("[ˈapfl̩]", ((TextView) find(R.id.SpellTextView1)).getText().toString());
        assertTrue(explanation().contains("apple"));
    }

    @Test
    public void chineseCandidatesExplainAndBackReturnsToThem() throws Exception {
        // With zh-tw in system_lang.txt, a typed character lists itself, tapping it lists its
        // English candidates, and tapping a candidate explains it.
        c = startAs("zh-tw");
        type("包");
        assertEquals("包", rows().get(0));
        tap(0);
        assertEquals(Arrays.asList("bag"), rows());
        tap(0);
        assertEquals("bag", ((TextView) find(R.id.WordTextView1)).getText().toString());
        assertTrue(explanation().contains("袋子"));
        // The back view here returns to the candidate list, not to the typed character.
        find(BACK).performClick();
        settle();
        assertEquals(Arrays.asList("bag"), rows());

        tap(0); // a locale change rebuilds the window around the same explanation
        reconfigure("de-w600dp-h960dp");
        assertEquals("bag", ((TextView) find(R.id.WordTextView1)).getText().toString());
        assertTrue(explanation().contains("袋子"));

        type("apple"); // back to from-English, which the next start keeps
        c.destroy();
        ReflectionHelpers.setStaticField(MyDictionaryFloatingService.class, "fromSystemLang", null); // a new process
        ShadowSystemProperties.override("persist.xdict.language", "tc"); // the SKU from the property
        // After the restart with the language property set, typing 包 must still lead to its
        // candidate list.
        c = startAs("zh-tw");
        type("包");
        tap(0);
        assertEquals(Arrays.asList("bag"), rows());
    }

    @Test
    public void draggingTheTitleBarMovesTheWindowWithinTheScreenAndTheNextStartOpensThere() throws Exception {
        c = start();
        int x = params().x, y = params().y;
        dragTitleBar(x + 150, y + 120);
        // The finger went down at (x+100, y+20) and up at (x+150, y+120), so the window moved by
        // the finger's change, 50 across and 100 down.
        assertEquals(x + 50, params().x);
        assertEquals(y + 100, params().y);
        File file = new File(Environment.getExternalStorageDirectory(), ".asus/prev_floating_position");
        // Each finished drag writes the new position to the file as two lines, X= and Y=, and the
        // next start reads it back.
        assertEquals(Arrays.asList("X=" + (x + 50), "Y=" + (y + 100)), Files.readAllLines(file.toPath()));
        c.destroy();
        c = start();
        assertEquals(x + 50, params().x);
        assertEquals(y + 100, params().y);

        View bar = (View) find(TITLE).getParent();
        dragTitleBar(5000, 5000);
        // A drag far past the bottom-right is clamped: x so half the title bar stays on the
        // 600-wide screen, y so the bar's full height stays above 960.
        assertEquals(600 - bar.getWidth() / 2, params().x);
        assertEquals(960 - bar.getHeight(), params().y);
        touch(window(), MotionEvent.ACTION_DOWN, params().x + 100, params().y + 20);
        // Past the top-left, without lifting, x stops at minus half the bar's width and y at 0.
        touch(window(), MotionEvent.ACTION_MOVE, -5000, -5000);
        assertEquals(-bar.getWidth() / 2, params().x);
        assertEquals(0, params().y);
    }

    @Test
    public void draggingTheResizeHandleResizesTheWindowNotBelowTheMinimum() {
        c = start();
        int x = params().x, y = params().y;
        // Going down 5 inside the bottom-right corner grabs the resize handle; after the moves,
        // width and height equal the finger's offset from the window's top-left, 450 by 500.
        touch(window(), MotionEvent.ACTION_DOWN, x + params().width - 5, y + params().height - 5);
        touch(window(), MotionEvent.ACTION_MOVE, x + 450, y + 500);
        touch(window(), MotionEvent.ACTION_MOVE, x + 450, y + 500);
        assertEquals(450, params().width);
        assertEquals(500, params().height);
        // The word view's maximum width follows the window, leaving min_width_for_buttons free:
        // 450 minus that dimension.
        assertEquals(450 - px(R.dimen.min_width_for_buttons), ((TextView) find(R.id.WordTextView1)).getMaxWidth());
        touch(window(), MotionEvent.ACTION_MOVE, x + 10, y + 10);
        touch(window(), MotionEvent.ACTION_MOVE, x + 10, y + 10);
        // Shrinking toward 10 by 10 stops at the minimum width and height dimensions.
        assertEquals(px(R.dimen.floating_window_min_width), params().width);
        assertEquals(px(R.dimen.floating_window_min_height), params().height);
    }

    @Test
    public void closeStopsTheServiceAndRemovesTheWindow() {
        c = start();
        tapButton(CLOSE);
        host(c);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertTrue(windows().isEmpty());
        // Closing also sends SOMEONE_SHOULD_GET_FOCUS, the broadcast that
        // focusMovesBetweenFloatingWindows shows returning focus to a window.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.teltario.intent.action.SOMEONE_SHOULD_GET_FOCUS".equals(i.getAction())));
    }

    @Test
    public void expandHandsTheStateAndRecordsToMyDictionary() {
        c = start();
        type("apple");
        tap(0);
        // Expand removes the window and starts MyDictionary with the window's state under package
        // name plus .INTENT_BUNDLE and its records under package name plus .LISTOBJECT_BUNDLE;
        // apple was being explained, so mbExplainVisible is true.
        tapButton(EXPAND);
        host(c);
        assertTrue(windows().isEmpty());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MyDictionary.class.getName(), main.getComponent().getClassName());
        Bundle state = main.getBundleExtra(app.getPackageName() + ".INTENT_BUNDLE");
        assertEquals("apple", state.getString("lastWord"));
        assertTrue(state.getBoolean("isOrder"));
        assertFalse(state.getBoolean("mToEnglishLayout"));
        assertTrue(state.getBoolean("mbExplainVisible"));
        List<?> records = (List<?>) main.getSerializableExtra(app.getPackageName() + ".LISTOBJECT_BUNDLE");
        assertEquals("apple", ((RecordSerializable) records.get(0)).getWord());
    }

    @Test
    public void focusMovesBetweenFloatingWindows() {
        c = start();
        // A touch outside the window gives its focus up and dims the back view to 0.4.
        touch(window(), MotionEvent.ACTION_OUTSIDE, -10, -10);
        assertFalse(focusable());
        assertEquals(0.4f, backAlpha(), 0);
        broadcast(new Intent("com.teltario.intent.action.SOMEONE_SHOULD_GET_FOCUS"), true);
        assertTrue(focusable());
        assertEquals(1f, backAlpha(), 0);

        // Another window announcing that it took focus, with its class name and touch time, makes
        // this window give focus up.
        broadcast(new Intent("com.teltario.intent.action.I_GET_FOCUS").putExtra("EXTRA_CLASS_NAME", "other.Window")
                .putExtra("EXTRA_LAST_ONTOUCHDOWNTIME", SystemClock.uptimeMillis()), false);
        assertFalse(focusable());
        assertEquals(0.4f, backAlpha(), 0);
        // The notification's intent brings the window back to the front.
        c.withIntent(shadowOf(shadowOf(c.get()).getLastForegroundNotification().contentIntent).getSavedIntent())
                .startCommand(0, 2);
        settle();
        assertTrue(focusable());
        assertEquals(1f, backAlpha(), 0);
    }

    @Test
    public void aRingingPhoneAndTheHomeKeyRemoveTheWindowUntilItIsReAdded() {
        c = start();
        // A ringing phone removes the window, and the idle state that follows adds it back.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING), false);
        assertTrue(windows().isEmpty());
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE), false);
        assertEquals(1, windows().size());

        // The home key broadcast also removes the window, and an ordered RE_ADDVIEW broadcast adds
        // it again.
        broadcast(new Intent("com.teltario.floating.keyevent.home"), false);
        assertTrue(windows().isEmpty());
        broadcast(new Intent("com.teltario.intent.action.RE_ADDVIEW"), true);
        assertEquals(1, windows().size());
    }

    @Test
    public void configurationChanges() throws Exception {
        c = start();
        int x = params().x, y = params().y;
        dragTitleBar(x + 100, y + 800);
        reconfigure("w960dp-h600dp-land");
        // After the window is dragged 800 down, the turn to a 960 by 600 landscape screen clamps y
        // to 600 minus the title bar height.
        assertEquals(600 - c.get().getTitlebarHeight(), params().y);

        type("apple");
        tap(0);
        View box = find(R.id.SearchView1);
        reconfigure("de-w960dp-h600dp-land");
        // A locale change rebuilds the views, so a new SearchView appears, while the explained
        // word stays on show.
        assertNotSame(box, find(R.id.SearchView1));
        assertEquals(View.VISIBLE, find(R.id.ExplainView1).getVisibility());
        assertEquals("apple", ((TextView) find(R.id.WordTextView1)).getText().toString());

        reconfigure("de-w480dp-h800dp");
        // A change to a 480-wide screen makes the service stop itself.
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        c.destroy(); // Italian keeps its exchange button across a locale change
        // Restores the standard screen before the restart, so the new start is not made on the
        // 480-wide one.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp");
        c = startAs("it");
        reconfigure("de-w600dp-h960dp");
        assertEquals(View.VISIBLE, find(R.id.ExchangeButton1).getVisibility());
        assertEquals(app.getString(R.string.italian), ((TextView) find(R.id.ToLanguageTextView1)).getText().toString());
    }

    @Test
    public void speakWikiAndVoiceSearch() {
        c = start();
        type("apple");
        tap(0);
        ResolveInfo engine = new ResolveInfo();
        engine.activityInfo = new ActivityInfo();
        engine.activityInfo.packageName = "tts.engine";
        engine.activityInfo.name = "tts.engine.Check";
        // A resolvable voice data check and an available US English let the speak button go on and
        // speak the word once the engine reports ready.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), engine);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        find(R.id.TTSButton1).performClick();
        engineReady();
        assertEquals("apple", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        find(R.id.WikiButton1).performClick();
        // The wiki button opens the English Wikipedia page for the explained word.
        assertEquals("http://en.wikipedia.org/wiki/apple", shadowOf(app).getNextStartedActivity().getDataString());

        // A search intent to VoiceActivity makes it finish at once and hand its query to the
        // floating window, which searches and lists it.
        ActivityController<VoiceActivity> voice = Robolectric.buildActivity(VoiceActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bank")).create();
        assertTrue(voice.get().isFinishing());
        host(c);
        assertEquals("bank", ((SearchView) find(R.id.SearchView1)).getQuery().toString());
        assertEquals("bank", rows().get(0));
    }

    @Test
    public void detectTtsStartsTheServiceOrOffersTheInstall() {
        c = start();
        type("apple");
        tap(0);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ActivityController<DetectTTSActivity> detect = Robolectric.buildActivity(DetectTTSActivity.class).create();
        // DetectTTSActivity first starts the voice data check for a result; a PASS answer makes it
        // finish, and the service speaks the word once the engine is ready.
        Intent check = shadowOf(detect.get()).getNextStartedActivityForResult().intent;
        shadowOf(detect.get()).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertTrue(detect.get().isFinishing());
        host(c);
        engineReady();
        assertEquals("apple", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        detect = Robolectric.buildActivity(DetectTTSActivity.class).create();
        shadowOf(detect.get()).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        // With checkActivities on, starting an activity that nothing resolves fails, and the
        // dialog's positive button then ends in the ap_disabled_tips toast.
        shadowOf(app).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(app.getString(R.string.ap_disabled_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(detect.get().isFinishing());
        detect = Robolectric.buildActivity(DetectTTSActivity.class).create();
        // The next DetectTTSActivity shows tts_disabled_tips at once and finishes without starting
        // the check.
        assertEquals(app.getString(R.string.tts_disabled_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(detect.get().isFinishing());
    }

    @Test
    public void aStoredPositionOffTheScreenIsBroughtBack() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), ".asus/prev_floating_position");
        file.getParentFile().mkdirs();
        // (5000, 5000) lies wholly off the screen, so the start position is used instead of the
        // stored one.
        Files.write(file.toPath(), "X=5000\nY=5000\n".getBytes(StandardCharsets.UTF_8));
        c = start();
        assertEquals(c.get().getStartPositionX(), params().x);
        assertEquals(c.get().getStartPositionY(), params().y);
        c.destroy();
        Files.write(file.toPath(), "X=-5000\nY=5000\n".getBytes(StandardCharsets.UTF_8));
        c = start();
        // (-5000, 5000) is clamped instead: x to minus half the window's width and y to the screen
        // height, 960, minus the title bar height.
        assertEquals(-params().width / 2, params().x);
        assertEquals(960 - c.get().getTitlebarHeight(), params().y);
    }
}
