/*
 * Drives MyDictionary under Robolectric through Start.launch, Start.search and Start.settle, then
 * reads its views to check each job of the main screen. The history lives in the static field
 * sHistoryMap, which is read by reflection and emptied before each test. withSystemLang rewrites
 * the host's system_lang.txt only while an activity or Dictionary is being built, so that one
 * start sees another system language. The view helpers click, tap or lay out a view and then
 * settle, so work that the app posts is done before any assertion reads the screen.
 */
package com.teltario.mydictionary;

import static com.teltario.mydictionary.Start.launch;
import static com.teltario.mydictionary.Start.search;
import static com.teltario.mydictionary.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Each job of the main screen, from MyDictionary as the launcher starts it to its result. */
@RunWith(RobolectricTestRunner.class)
public class MyDictionaryTest {
    /**
     * launchAs and withSystemLang read this file before writing it, so it must already exist; if
     * it does not, Files.readAllBytes throws before anything is changed.
     */
    private static final Path SYSTEM_LANG = Paths.get("/system/etc/dict/system_lang.txt");

    /** The history is static, as in one process; each test starts from an empty one. */
    @Before
    public void emptyHistory() {
        // The map that history() returns is the field's own object, so clearing it empties the
        // history the activity uses, not a copy.
        history().clear();
    }

    /**
     * The field is found by name at run time, so renaming sHistoryMap breaks this only when the
     * tests run.
     */
    static Map<String, String> history() {
        return ReflectionHelpers.getStaticField(MyDictionary.class, "sHistoryMap");
    }

    /** Runs start with system_lang.txt holding lang, and puts the host file back once it is read. */
    static <T> T withSystemLang(String lang, Callable<T> start) throws Exception {
        // The bytes are saved before the write, so the finally block puts back exactly what was
        // there, even when start throws.
        byte[] saved = Files.readAllBytes(SYSTEM_LANG);
        Files.write(SYSTEM_LANG, lang.getBytes("UTF-8"));
        try {
            // The language holds only during this call; for example, after launchAs("zh-tw") the
            // file again holds its saved text, so a later launch() reads the host's language.
            return start.call();
        } finally {
            Files.write(SYSTEM_LANG, saved);
        }
    }

    static MyDictionary launchAs(String lang) throws Exception {
        return withSystemLang(lang, Start::launch);
    }

    /**
     * Rows of the result list are Strings and rows of the history list are MyDictionary.History,
     * whose word is taken; the adapter is not checked for null, so a list with no adapter throws
     * here.
     */
    static List<String> rows(Activity a, int list) {
        ListView l = a.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object item = l.getAdapter().getItem(i);
            rows.add(item instanceof String ? (String) item : ((MyDictionary.History) item).word);
        }
        return rows;
    }

    static List<String> rows(Activity a) {
        return rows(a, R.id.ResultListView);
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        // The settle after the click runs what the click posted, such as a lookup or a view
        // switch.
        a.findViewById(id).performClick();
        settle();
    }

    /** The list laid out, so that its row at pos is a child view, as on screen. */
    static View row(ListView l, int pos) {
        // A ListView creates child views only in layout, so without this measure and layout at an
        // exact 480x1600 getChildAt would return null.
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 1600);
        // Adapter positions become child indexes; with the first visible position at 0, pos 2 is
        // child 2, and a row below the laid-out area gives null.
        return l.getChildAt(pos - l.getFirstVisiblePosition());
    }

    static void tap(Activity a, int list, String word) {
        ListView l = a.findViewById(list);
        // The word must be among the rows: indexOf gives -1 otherwise, and there is no child view
        // for that.
        int pos = rows(a, list).indexOf(word);
        // The position also serves as the row id, the same value an ArrayAdapter reports.
        l.performItemClick(row(l, pos), pos, pos);
        settle();
    }

    static String explanations(Activity a) {
        StringBuilder b = new StringBuilder();
        ListView l = a.findViewById(R.id.ExplainListView);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Map<?, ?> m = (Map<?, ?>) l.getAdapter().getItem(i);
            // Each row prints as "[speech] explain", for example "[noun] a round fruit"; an empty
            // speech label prints as "[] ".
            b.append('[').append(m.get("speech")).append("] ").append(m.get("explain")).append('\n');
        }
        return b.toString();
    }

    @Test
    public void opensOnTheIndexAndScrollingLoadsTheNextPageWithoutGaps() {
        MyDictionary a = launch();
        List<String> rows = rows(a);
        // The first page holds 30 rows; two idle scroll events then load two more pages, and the
        // rows at 29–30 and 59–61 check that the pages meet with nothing missing or repeated.
        assertEquals(30, rows.size());
        assertEquals("dance", rows.get(0)); // entry 36 of enen
        ListView list = a.findViewById(R.id.ResultListView);
        for (int page = 0; page < 2; page++) {
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            settle();
        }
        rows = rows(a);
        assertEquals(Arrays.asList("glass", "go"), rows.subList(29, 31));
        assertEquals(Arrays.asList("old", "open", "paper"), rows.subList(59, 62));

        // After "mouse" the list starts at that word, and the next page runs to "zoo", the last
        // entry, so a page that ends just before the last word does not drop it.
        EditText box = a.findViewById(R.id.searchBox); // a page that ends on the next-to-last word
        box.setText("mouse");
        settle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        assertEquals("zoo", rows(a).get(rows(a).size() - 1));
    }

    @Test
    public void typingListsTheHeadwordsAndTheScriptSwitchesTheDirection() throws Exception {
        MyDictionary a = launchAs("zh-tw");
        EditText box = a.findViewById(R.id.searchBox);
        box.setText("ca");
        settle();
        assertEquals(Arrays.asList("car", "cat", "chair"), rows(a).subList(0, 3));
        ListView list = a.findViewById(R.id.ResultListView);
        Object shown = list.getAdapter();
        // Replacing the text with the same text still fires the text watcher; assertSame shows
        // that the adapter object is unchanged, so no new search replaced it.
        box.getText().replace(0, 2, "ca"); // the keyboard commits the same text: no new search
        settle();
        assertSame(shown, list.getAdapter());
        assertEquals("English", text(a, R.id.fromLanguageTextView));
        // A Chinese character makes Chinese the source language, and Latin letters afterwards make
        // English the source again.
        box.setText("汽");
        settle();
        assertEquals("汽車", rows(a).get(0));
        assertEquals("Chinese", text(a, R.id.fromLanguageTextView));
        box.setText("sky");
        settle();
        assertEquals("sky", rows(a).get(0));
        assertEquals("English", text(a, R.id.fromLanguageTextView));
    }

    @Test
    public void searchKeyOrTapExplainsTheWord() {
        MyDictionary a = launch();
        search(a, "apple");
        assertTrue(shown(a, R.id.ExplainView));
        assertEquals("apple", text(a, R.id.WordTextView));
        assertEquals("[ˈæpl]", text(a, R.id.SpellTextView));
        ListView explain = a.findViewById(R.id.ExplainListView);
        assertEquals(1, explain.getAdapter().getCount());
        View row = explain.getAdapter().getView(0, null, explain);
        TextView speech = row.findViewById(R.id.SpeechTextView);
        assertEquals("noun", speech.getText().toString());
        // The part-of-speech label does not use the default typeface.
        assertNotEquals(Typeface.DEFAULT, speech.getTypeface());
        // The HTML given to the row's WebView is read back to check both the explanation text and
        // the Roboto font named in the page.
        String page = shadowOf((WebView) row.findViewById(R.id.ExplainWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("a round fruit") && page.contains("Roboto"));

        search(a, "");
        assertFalse(shown(a, R.id.ExplainView));
        assertEquals("dance", rows(a).get(0));
        tap(a, R.id.ResultListView, "dark");
        assertEquals("dark", text(a, R.id.WordTextView));

        search(a, "xyzzy"); // the list holds the no_find row; on a phone the pane covers it
        assertEquals(Arrays.asList(a.getString(R.string.no_find)), rows(a));
        assertEquals("[] No detailed description\n", explanations(a));
        assertFalse(shown(a, R.id.SpellLayout));

        // A row recycled from one with no label gets its label's margins back.
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        // Row 0 has no "speech" key; reusing its view for row 1 must give the same left margin as
        // a fresh view for row 1.
        items.add(new HashMap<String, Object>());
        items.add(new HashMap<String, Object>(Map.of("speech", "noun")));
        ExplainAdapter adapter = new ExplainAdapter(a, items);
        View recycled = adapter.getView(1, adapter.getView(0, null, explain), explain);
        assertEquals(((ViewGroup.MarginLayoutParams) adapter.getView(1, null, explain).findViewById(R.id.SpeechLayout).getLayoutParams()).leftMargin,
                ((ViewGroup.MarginLayoutParams) recycled.findViewById(R.id.SpeechLayout).getLayoutParams()).leftMargin);
    }

    @Test
    @Config(qualifiers = "de")
    public void exchangeSwapsTheLanguagesAndTheDictionaryPair() {
        MyDictionary a = launch();
        assertEquals("English", text(a, R.id.fromLanguageTextView));
        assertEquals("German", text(a, R.id.toLanguageTextView));
        click(a, R.id.exchange);
        assertEquals("German", text(a, R.id.fromLanguageTextView));
        assertEquals("English", text(a, R.id.toLanguageTextView));
        assertEquals("Nacht", rows(a).get(0)); // entry 36 of deen
        search(a, "Haus");
        assertEquals("Haus", text(a, R.id.WordTextView));
        assertTrue(explanations(a), explanations(a).contains("[Subst.] house; home"));
    }

    @Test
    public void chineseSkuListsEnglishCandidatesAndExplainsTheChosenOne() throws Exception {
        MyDictionary a = launchAs("zh-tw");
        search(a, "汽車");
        assertEquals(Arrays.asList("car", "automobile"), rows(a));
        tap(a, R.id.ResultListView, "automobile");
        assertTrue(shown(a, R.id.ExplainView));
        assertEquals("automobile", text(a, R.id.WordTextView));
        assertTrue(explanations(a), explanations(a).contains("汽車"));
        a.onBackPressed();
        settle();
        assertFalse(shown(a, R.id.ExplainView));
        assertEquals(Arrays.asList("car", "automobile"), rows(a));
    }

    @Test
    public void historyKeepsLookupsAndEditsThemAndSurvivesARestart() throws Exception {
        // The controller is kept so that the activity can later be paused, stopped and destroyed
        // like a real process end.
        ActivityController<MyDictionary> controller = withSystemLang("zh-tw", () -> Start.launch(new Intent(Intent.ACTION_MAIN)));
        MyDictionary a = controller.get();
        // "xyzzy" has no entry, and the expected set leaves it out, so a failed lookup leaves no
        // history row.
        for (String word : new String[] {"apple", "xyzzy", "cat", "汽車"}) {
            search(a, word);
        }
        click(a, R.id.ShowHistoryMenu);
        assertTrue(shown(a, R.id.HistoryListView));
        assertEquals(new HashSet<>(Arrays.asList("apple", "cat", "汽車")), new HashSet<>(rows(a, R.id.HistoryListView)));
        tap(a, R.id.HistoryListView, "apple"); // Latin script: from English
        assertTrue(shown(a, R.id.mymainview));
        assertEquals("English", text(a, R.id.fromLanguageTextView));
        assertEquals("apple", text(a, R.id.WordTextView));
        click(a, R.id.ShowHistoryMenu);
        tap(a, R.id.HistoryListView, "汽車"); // Chinese script: to English, its candidates
        assertEquals("Chinese", text(a, R.id.fromLanguageTextView));
        assertEquals(Arrays.asList("car", "automobile"), rows(a));

        click(a, R.id.ShowHistoryMenu);
        ListView h = a.findViewById(R.id.HistoryListView);
        // The delete button sits on the laid-out row view, so row() is needed before the click.
        row(h, rows(a, R.id.HistoryListView).indexOf("apple")).findViewById(R.id.history_Item_delete_btn).performClick();
        int pos = rows(a, R.id.HistoryListView).indexOf("cat");
        View cat = row(h, pos);
        h.showContextMenuForChild(cat); // a long press
        h.performItemClick(cat, pos, pos); // the release after the long press is not a tap
        settle();
        // Once apple is deleted by its button and cat through the long press, only 汽車 remains, and
        // the history list is still showing.
        assertEquals(Arrays.asList("汽車"), rows(a, R.id.HistoryListView));
        assertTrue(shown(a, R.id.HistoryListView));

        controller.pause().stop().destroy();
        // Clearing the static map stands for a new process, so the 汽車 row seen after launch() is
        // one the history kept across the restart.
        history().clear(); // a new process
        a = launch();
        click(a, R.id.ShowHistoryMenu);
        assertEquals(Arrays.asList("汽車"), rows(a, R.id.HistoryListView));
        click(a, R.id.ClearHistoryMenu);
        // Clearing the history shows the empty view in place of the list.
        assertTrue(shown(a, R.id.NoHistoryView));
        assertFalse(shown(a, R.id.HistoryListView));
    }

    @Test
    public void speakWikiAndVoiceSearch() {
        MyDictionary a = launch();
        search(a, "bear 1");
        Intent check = new Intent("android.speech.tts.engine.CHECK_TTS_DATA");
        ResolveInfo engine = new ResolveInfo();
        engine.activityInfo = new ActivityInfo();
        engine.activityInfo.packageName = "com.example.tts";
        engine.activityInfo.name = "com.example.tts.CheckVoiceData";
        // The CHECK_TTS_DATA intent is made to resolve to an activity, so the speak button has an
        // engine check it can start.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(check, engine);
        click(a, R.id.TTSButton);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Calling onInit with SUCCESS reports the engine as ready; the spoken text is checked only
        // after that.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertEquals("bear 1", tts.getLastSpokenText());

        click(a, R.id.WikiButton);
        Intent wiki = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wiki.getAction());
        // In the article URL the space of "bear 1" becomes an underscore.
        assertEquals("http://en.wikipedia.org/wiki/bear_1", wiki.getDataString());

        // The search box is cleared before the voice search starts.
        click(a, R.id.deleteButton);
        click(a, R.id.VoiceSearchButton);
        Intent voice = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        assertEquals(a.getString(R.string.search_word), voice.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("apple", "apples")));
        // Of the heard results, "apple" is the one that fills the search box and heads the list.
        shadowOf(a).receiveResult(voice, Activity.RESULT_OK, heard);
        settle();
        assertEquals("apple", text(a, R.id.searchBox));
        assertEquals("apple", rows(a).get(0));
    }

    @Test
    public void backStepsOutAndPhonesStayPortrait() {
        MyDictionary a = launch();
        // Under the default qualifiers the screen is locked to portrait; the xlarge test below
        // expects the orientation left unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        search(a, "apple");
        a.onBackPressed();
        settle();
        assertFalse(shown(a, R.id.ExplainView));
        assertEquals("dance", rows(a).get(0));
        click(a, R.id.ShowHistoryMenu);
        // The first back press returns from the history to the main view, and the second finishes
        // the activity.
        a.onBackPressed();
        assertTrue(shown(a, R.id.mymainview));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void largeScreensFollowARotationKeepingWordListAndExplanation() {
        ActivityController<MyDictionary> controller = Start.launch(new Intent(Intent.ACTION_MAIN));
        MyDictionary a = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        search(a, "apple");
        // "+land" adds landscape to the current qualifiers, and the assertions after
        // configurationChange still read from the same object a.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        settle();
        assertEquals("apple", text(a, R.id.searchBox));
        assertEquals("apple", text(a, R.id.WordTextView));
        assertTrue(shown(a, R.id.ExplainView) && shown(a, R.id.ResultListView));
        assertEquals("apple", rows(a).get(0));
    }

    @Test
    public void handoverFromTheFloatingWindowLooksUpAndMergesHistory() {
        Bundle last = new Bundle();
        last.putString("lastWord", "cat");
        ArrayList<RecordSerializable> records = new ArrayList<>(Arrays.asList(new RecordSerializable("dog", "en")));
        // The bundle's "lastWord" is looked up and explained at once, and the record list is
        // merged into the history, which then holds both cat and dog.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("com.teltario.mydictionary.INTENT_BUNDLE", last)
                .putExtra("com.teltario.mydictionary.LISTOBJECT_BUNDLE", records);
        MyDictionary a = Start.launch(intent).get();
        assertTrue(shown(a, R.id.ExplainView));
        assertEquals("cat", text(a, R.id.WordTextView));
        assertEquals(new HashSet<>(Arrays.asList("cat", "dog")), history().keySet());
    }
}
