package com.teltario.floating;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.teltario.floating.dictionary.MyDictionaryFloatingService;
import com.teltario.mydictionary.R;
import com.teltario.mydictionary.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * Starts the floating dictionary service under Robolectric as the host would, types the word given
 * on the command line, submits it and prints what the window shows. Its helpers serve the tests:
 * the host's part (delivering the intents the app starts the service with, destroying it once it
 * stopped) is done here, the service's own code does the rest.
 */
public class StartFloating {
    public static void main(String[] args) {
        Start.run(Run.class, args);
    }

    private static MyDictionaryFloatingService current;

    /** Lets the service's dictionary thread answer, then runs the main looper. */
    public static void settle() {
        Start.settle(current);
    }

    /**
     * The host: builds the service, creates it and delivers the intent that starts it. A device
     * gives each service a context of its own whose outer context is the service, so that views
     * the service inflates have the service as their context; Robolectric lends it the
     * application's, so the host gives it its own here.
     */
    public static ServiceController<MyDictionaryFloatingService> start(Intent intent) {
        ServiceController<MyDictionaryFloatingService> controller =
                Robolectric.buildService(MyDictionaryFloatingService.class, intent);
        Context own = RuntimeEnvironment.getApplication().getBaseContext().createAttributionContext(null);
        ReflectionHelpers.callInstanceMethod(own, "setOuterContext", ClassParameter.from(Context.class, controller.get()));
        ReflectionHelpers.setField(ContextWrapper.class, controller.get(), "mBase", own);
        current = controller.get();
        controller.create().startCommand(0, 1);
        settle();
        return controller;
    }

    public static ServiceController<MyDictionaryFloatingService> start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MyDictionaryFloatingService.class));
    }

    /**
     * The host: delivers every start the app asked for to the service, then destroys the service
     * if it stopped itself or was stopped.
     */
    public static void host(ServiceController<MyDictionaryFloatingService> controller) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            controller.withIntent(next).startCommand(0, 2);
            settle();
        }
        boolean stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null;
        if (stopped || shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            settle();
        }
    }

    /** The windows the window manager shows. */
    public static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    public static View window() {
        return windows().get(0);
    }

    public static <T extends View> T find(int id) {
        return window().findViewById(id);
    }

    /** Types the word into the window's search box, as a keyboard would. */
    public static void type(String word) {
        ((SearchView) find(R.id.SearchView1)).setQuery(word, false);
        settle();
    }

    public static List<String> rows() {
        ListView list = find(R.id.ResultListView1);
        List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** The HTML the explanation's WebView was given last. */
    public static String explanation() {
        String url = ((ShadowWebView) Shadow.extract(find(R.id.WebViewFrame))).getLastLoadedUrl();
        return url == null ? "" : url.replaceFirst("^data:text/html;charset=UTF-8,", "");
    }

    public static void print() {
        System.out.println("title: " + ((TextView) find(0x7f990002)).getText());
        System.out.println("direction: " + ((TextView) find(R.id.FromLanguageTextView1)).getText()
                + (find(R.id.ToLanguageTextView1).getVisibility() == View.VISIBLE
                        ? " / " + ((TextView) find(R.id.ToLanguageTextView1)).getText() : ""));
        System.out.println("search box: " + ((SearchView) find(R.id.SearchView1)).getQuery());
        if (find(R.id.ResultListView1).getVisibility() == View.VISIBLE) {
            rows().forEach(row -> System.out.println("row: " + row));
        }
        if (find(R.id.ExplainView1).getVisibility() == View.VISIBLE) {
            System.out.println("word: " + ((TextView) find(R.id.WordTextView1)).getText());
            if (find(R.id.SpellTextView1).getVisibility() == View.VISIBLE) {
                System.out.println("phonetic: " + ((TextView) find(R.id.SpellTextView1)).getText());
            }
            System.out.println("explanation: " + Html.fromHtml(explanation()).toString().trim().replaceAll("\\s*\n\\s*", " | "));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w600dp-h960dp")
    public static class Run {
        @Test
        public void show() {
            ServiceController<MyDictionaryFloatingService> controller = start();
            type(System.getProperty("start.word"));
            ((SearchView) find(R.id.SearchView1)).setQuery(System.getProperty("start.word"), true);
            settle();
            print();
            controller.destroy();
        }
    }
}
