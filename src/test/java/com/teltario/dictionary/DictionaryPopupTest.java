/*
 * Drives Dictionary.lookupString the way a host app would, inside a RelativeLayout the test owns,
 * with SimpleWikiHelper pointed at a WikiStubServer serving stubs/wiki. It checks the box found as
 * that layout's first child. Each test looks a word up with the same fixed selection box and waits
 * for the lookup thread to go idle. It then reads the box's title TextView, the HTML last loaded
 * into its WebView and the history provider's rows. A TextWatcher records every title the box
 * shows, so tests can assert the order of titles as well as the last one.
 */
package com.teltario.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.mydictionary.Start;
import com.teltario.wikistub.WikiStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The popup box as another app uses it: its own RelativeLayout, one box map for the selected
 * word, lookupString, and the Wiktionary stand-in (stubs/wiki) as the online source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-port")
public class DictionaryPopupTest {
    /**
     * MyContentProvider.query ignores the uri, so queries through this address return every
     * history row and the trailing /ID does not narrow them.
     */
    private static final Uri HISTORY =
            Uri.parse("content://com.teltario.mydictionary.provider.MyContentProvider/ID");

    private Activity activity;
    private RelativeLayout screen;
    private Dictionary dictionary;
    /**
     * Each text the title TextView takes, in order, filled by the watcher from setUp; it stays
     * empty when the box never gets a title.
     */
    private final List<String> titles = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // getPageContent reads sApiUrl on each request, so the stub's address must be in place
        // before any lookup runs.
        SimpleWikiHelper.sApiUrl = WikiStubServer.start(new File("stubs/wiki"), 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new RelativeLayout(activity);
        activity.setContentView(screen);
        dictionary = new Dictionary(activity, screen, 0, false);
        // The watcher is attached before any lookup, so titles also catches the first title of a
        // lookup, such as the loading text checked in wikiOnlyWordShowsLoadingThenThePage.
        title().addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                titles.add(s.toString());
            }
        });
        Start.settle();
    }

    @After
    public void tearDown() {
        // Stops the server this test's setUp started; each test starts its own.
        WikiStubServer.stop();
    }

    /** "bear" is the numbered pair "bear 1", "bear 2" in enen: both show, titled "bear". */
    @Test
    public void localOutcomeFillsThePositionedBox() {
        lookUp("bear");

        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals("bear", title().getText().toString());
        assertTrue(html(), html().contains("a large heavy wild animal with thick fur"));
        assertTrue(html(), html().contains("to carry or support the weight of something"));
        // Placed below the selected word (y2 = 330), inside the caller's layout.
        View box = screen.getChildAt(0);
        assertTrue(box.getTop() > 330 && box.getLeft() >= 0);
        assertTrue(box.getBottom() <= screen.getHeight() && box.getRight() <= screen.getWidth());
        // One successful lookup writes exactly one row, and its dictionary column holds the
        // language given as lookupString's last argument, "en".
        try (Cursor history = activity.getContentResolver().query(HISTORY, null, null, null, null)) {
            assertEquals(1, history.getCount());
            history.moveToFirst();
            assertEquals("bear", history.getString(history.getColumnIndexOrThrow("word")));
            assertEquals("en", history.getString(history.getColumnIndexOrThrow("dictionary")));
        }
    }

    /** "apple" has a local entry and a wiki page: the switch button flips between them. */
    @Test
    public void switchButtonFlipsBetweenLocalAndWiki() {
        lookUp("apple");
        ImageButton button = find(ImageButton.class);
        assertTrue(button.isEnabled()); // the wiki page has arrived
        String local = html();
        assertTrue(local, local.contains("a round fruit with firm white flesh"));

        // The button is checked only after the WebView reports a finished page, which pageLoaded
        // delivers by hand because the shadow WebView does not call its client itself.
        pageLoaded();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Start.settle();
        pageLoaded();
        assertTrue(html(), html().contains("The round <a href=\"wikitionary://lookupfruit\">fruit</a>"));
        assertEquals("apple", title().getText().toString());
        assertTrue(button.isShown() && button.isEnabled());

        // A second click must bring back the local HTML exactly as it was saved before the first
        // click.
        button.performClick();
        Start.settle();
        assertEquals(local, html());
    }

    /** "serendipity" is only on the wiki pages: "Loading..." first, then the formatted page. */
    @Test
    public void wikiOnlyWordShowsLoadingThenThePage() {
        lookUp("serendipity");

        assertEquals(View.VISIBLE, screen.getVisibility());
        // The title changes exactly twice, the loading text while the page is fetched and then the
        // word; any extra change breaks this list equality.
        assertEquals(List.of("Loading...", "serendipity"), titles);
        // This follows formatWikiText's rules: ==English== becomes <h2>, a blank source line adds
        // only a newline, and ===Etymology=== becomes <h3>, hence two newlines in a row.
        assertTrue(html(), html().startsWith("<h2>English</h2>\n\n<h3>Etymology</h3>"));
        assertTrue(html(), html().contains("<p><b>serendipity</b> (<i>plural</i> <b>serendipities</b>)</p>"));
        assertTrue(html(), html().contains("by <a href=\"wikitionary://lookupchance\">chance</a>.</li>"));
    }

    /** Offline, a word no dictionary holds gets no outcome: the box stays hidden, nothing stored. */
    @Test
    public void noOutcomeHidesTheBox() {
        // With no active network the wiki cannot be asked, and quokka has no local entry, so the
        // lookup has nothing to show.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        lookUp("quokka");

        assertEquals(View.INVISIBLE, screen.getVisibility());
        // Null because no HTML was ever loaded into the WebView.
        assertNull(html());
        assertTrue(titles.isEmpty());
        try (Cursor history = activity.getContentResolver().query(HISTORY, null, null, null, null)) {
            assertEquals(0, history.getCount());
        }
    }

    /** A word link in the page looks its word up; a pronunciation link plays, then frees its player. */
    @Test
    public void linksLookUpTheirWordOrPlayTheirSound() {
        lookUp("apple");
        WebView web = find(WebView.class);
        // A plain wiki page URL handed to the WebViewClient starts a new lookup of its word, bear,
        // so the test waits for the lookup thread again.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://en.wiktionary.org/wiki/bear");
        awaitLookup();
        assertEquals("bear", title().getText().toString());

        String ogg = "http://en.wiktionary.org/wiki/File:En-us-bear.ogg";
        // The shadow MediaPlayer can only prepare a source with registered media info: here a 1000
        // ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(ogg)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each player created from here on, so the test can reach the one the link made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ogg);
        // Two seconds of main looper time let the 1000 ms clip play through; the END state means
        // the player was released after it finished.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void formatWikiTextRules() {
        String wiki = "==Noun==\n"
                + "'''bold''', ''italic'' and '''''both'''''\n"
                + "# a [[fruit]] of the [[tree#English|apple tree]]\n"
                + "#: nested\n"
                + "* other list\n"
                + "\n"
                + "plain text[[Category:Fruits]]";
        // Worked through formatWikiText: "#:" is read as "#*", so it keeps the open <ol> and opens
        // a <ul>. "*" then differs at the first mark, so </ul></ol> close before a new <ul>. The
        // blank line closes that </ul> and adds only a newline. [[tree#English|apple tree]] links
        // the word before '#', tree, showing "apple tree". The category link is removed before the
        // paragraph is built.
        assertEquals("<h2>Noun</h2>\n"
                + "<p><b>bold</b>, <i>italic</i> and <b><i>both</i></b></p>\n"
                + "<ol><li>a <a href=\"wikitionary://lookupfruit\">fruit</a> of the "
                + "<a href=\"wikitionary://lookuptree\">apple tree</a></li>\n"
                + "<ul><li>nested</li>\n"
                + "</ul></ol><ul><li>other list</li>\n"
                + "</ul>\n"
                + "<p>plain text</p>\n", ExtendedWikiHelper.formatWikiText(wiki));
        assertNull(ExtendedWikiHelper.formatWikiText(null));
        // Text that trims to nothing, like " \n", returns null just as null does.
        assertNull(ExtendedWikiHelper.formatWikiText(" \n"));
    }

    /**
     * Every lookup uses the same selection box, x1, y1, x2 and y2 given as strings, with "en" as
     * the language that history later records.
     */
    private void lookUp(String word) {
        HashMap<String, String> box = new HashMap<>();
        box.put("x1", "100");
        box.put("y1", "300");
        box.put("x2", "180");
        box.put("y2", "330");
        dictionary.lookupString(word, Collections.singletonList(box), null, "en");
        awaitLookup();
    }

    private void awaitLookup() {
        // The lookup thread is done when it waits, with nothing queued, for the next lookup.
        HandlerThread lookup = ReflectionHelpers.getField(dictionary, "mLookupThread");
        // Gives up after 30 seconds rather than hanging the test run.
        long deadline = System.currentTimeMillis() + 30000;
        do {
            Start.settle();
        } while (!(lookup.getState() == Thread.State.WAITING && lookup.getLooper().getQueue().isIdle())
                && System.currentTimeMillis() < deadline);
        // The loop may end on a check made after the thread's last step with no settle following
        // it, so one more settle runs here.
        Start.settle();
    }

    /** What a WebView reports once the page it was given has loaded. */
    private void pageLoaded() {
        WebView web = find(WebView.class);
        // Started then finished, in the order a WebView reports a load; the button checks in
        // switchButtonFlipsBetweenLocalAndWiki depend on this pair.
        shadowOf(web).getWebViewClient().onPageStarted(web, null, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
    }

    private String html() {
        // Null when nothing has been loaded into the WebView yet.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(find(WebView.class)).getLastLoadDataWithBaseURL();
        return page == null ? null : page.data;
    }

    private TextView title() {
        return find(TextView.class);
    }

    /**
     * Returns the first direct child of the box with the given type, so title() is the box's first
     * TextView; deeper views are not searched.
     */
    private <T extends View> T find(Class<T> type) {
        ViewGroup box = (ViewGroup) screen.getChildAt(0);
        for (int i = 0; i < box.getChildCount(); i++) {
            if (type.isInstance(box.getChildAt(i))) {
                return type.cast(box.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the box");
    }
}
