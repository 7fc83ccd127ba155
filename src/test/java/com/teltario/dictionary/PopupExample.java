/*
 * Runs one popup lookup and prints what the box shows: main hands the Robolectric-run class Run,
 * together with the arguments, to Start.run. Run.show points SimpleWikiHelper at a WikiStubServer
 * serving stubs/wiki and builds an activity holding a RelativeLayout. It then looks up the word in
 * the start.word system property with a fixed selection box. It polls until the WebView has HTML
 * and the title no longer reads the loading text, or 20 seconds pass. Then it prints the title and
 * HTML, or a no-outcome line.
 */
package com.teltario.dictionary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.mydictionary.Start;
import com.teltario.wikistub.WikiStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

/**
 * The README's popup example, runnable: another app's activity with a RelativeLayout calls
 * lookupString for the word given on the command line, with the Wiktionary stand-in (stubs/wiki)
 * as the online source, and the box's title and HTML are printed.
 * mvn -q test-compile exec:exec -Dmain=com.teltario.dictionary.PopupExample -Dword=WORD
 */
public class PopupExample {
    public static void main(String[] args) {
        Start.run(Run.class, args);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void show() throws Exception {
            // The server must be up before the lookup, and finally stops it even when the lookup
            // or the printing throws.
            SimpleWikiHelper.sApiUrl = WikiStubServer.start(new File("stubs/wiki"), 0);
            try {
                Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

                // The README example, as another app makes the call.
                RelativeLayout screen = new RelativeLayout(activity);
                activity.setContentView(screen);
                Dictionary dictionary = new Dictionary(activity, screen, 0, false);
                HashMap<String, String> box = new HashMap<>();
                box.put("x1", "100");
                box.put("y1", "300");
                box.put("x2", "180");
                box.put("y2", "330");
                dictionary.lookupString(System.getProperty("start.word"),
                        Collections.singletonList(box), null, "en");

                // The box is read as the layout's first child, with its first child as the title
                // and its last as the WebView.
                ViewGroup inner = (ViewGroup) screen.getChildAt(0);
                TextView title = (TextView) inner.getChildAt(0);
                WebView web = (WebView) inner.getChildAt(inner.getChildCount() - 1);
                ShadowWebView.LoadDataWithBaseURL page = null;
                long deadline = System.currentTimeMillis() + 20000;
                // HTML alone is not enough: while the title still shows the loading text the wiki
                // page has not arrived, so polling goes on until both hold or the deadline passes.
                while ((page == null || "Loading...".contentEquals(title.getText()))
                        && System.currentTimeMillis() < deadline) {
                    Start.settle();
                    page = shadowOf(web).getLastLoadDataWithBaseURL();
                }
                // A hidden layout or no HTML by the deadline both count as no outcome.
                if (screen.getVisibility() != View.VISIBLE || page == null) {
                    System.out.println("no outcome: the box is hidden");
                } else {
                    System.out.println("title: " + title.getText());
                    System.out.println("html:\n" + page.data);
                }
            } finally {
                WikiStubServer.stop();
            }
        }
    }
}
