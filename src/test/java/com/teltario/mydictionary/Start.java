package com.teltario.mydictionary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts MyDictionary under Robolectric as the launcher would, types the word given on the command
 * line, presses search and prints what the screen then shows. Its helpers serve the tests too.
 */
public class Start {
    public static void main(String[] args) {
        run(Run.class, args);
    }

    /** Runs a runner's Robolectric class with the word given on the command line as start.word. */
    public static void run(Class<?> runner, String[] args) {
        System.setProperty("start.word", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(runner);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The activity that launch() started last: settle() watches its dictionary thread. */
    private static MyDictionary sLaunched;

    /** Lets the last launched screen's dictionary thread answer, then runs the main looper. */
    public static void settle() {
        settle(sLaunched);
    }

    /**
     * Runs the main looper and lets the owner's dictionary thread (its mDictServiceLooper) answer
     * everything sent to it, until neither has anything left.
     */
    public static void settle(Object owner) {
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Looper worker = owner == null ? null : ReflectionHelpers.getField(owner, "mDictServiceLooper");
            CountDownLatch answered = new CountDownLatch(1);
            try {
                if (worker != null && new Handler(worker).post(answered::countDown)) {
                    answered.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MyDictionary as the launcher starts it, with its options menu (and so the search box). */
    public static MyDictionary launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /**
     * On a device the window builds the action bar's options menu before the dictionary thread
     * answers onStart's first search; Robolectric handles that answer first, so the menu is built
     * here, right after onCreate, as the window would.
     */
    public static ActivityController<MyDictionary> launch(Intent intent) {
        ActivityController<MyDictionary> controller = Robolectric.buildActivity(MyDictionary.class, intent).create();
        ReflectionHelpers.callInstanceMethod(controller.get().getWindow(), "doInvalidatePanelMenu",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL));
        sLaunched = controller.get();
        controller.start().postCreate(null).resume().visible();
        settle();
        return controller;
    }

    /** Types the word into the search box and presses the search key. */
    public static void search(MyDictionary activity, String word) {
        EditText box = (EditText) activity.findViewById(R.id.searchBox);
        box.setText(word);
        settle();
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    public static void print(MyDictionary activity) {
        ListView list = (ListView) activity.findViewById(R.id.ResultListView);
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("row: " + list.getAdapter().getItem(i));
            }
        }
        if (activity.findViewById(R.id.ExplainView).getVisibility() == android.view.View.VISIBLE) {
            System.out.println("word: " + ((TextView) activity.findViewById(R.id.WordTextView)).getText());
            if (activity.findViewById(R.id.SpellLayout).getVisibility() == android.view.View.VISIBLE) {
                System.out.println("phonetic: " + ((TextView) activity.findViewById(R.id.SpellTextView)).getText());
            }
            ListView explain = (ListView) activity.findViewById(R.id.ExplainListView);
            for (int i = 0; i < explain.getAdapter().getCount(); i++) {
                Map<?, ?> row = (Map<?, ?>) explain.getAdapter().getItem(i);
                System.out.println("explain: [" + row.get("speech") + "] " + row.get("explain"));
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void show() {
            MyDictionary activity = launch();
            search(activity, System.getProperty("start.word"));
            print(activity);
        }
    }
}
