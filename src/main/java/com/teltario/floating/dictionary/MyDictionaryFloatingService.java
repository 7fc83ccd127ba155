/*
 * A floating-window service provides dictionary lookup. The search box, result list and
 * explanation panel send requests as Messages to DictServiceHandler on a worker thread, which
 * queries Dictionary and posts SearchResults, ExplainResults or LoadMoreResults back through
 * DictUIHandler to handleMessage on the main thread. A what-0 request carries its kind in arg2 and
 * its direction in arg1, where 1 means looking up into English; results come back as UI codes 0 to
 * 5, and code 6 restores a window flag. The language set-up (mSKU, fromLanguage, fromSystemLang,
 * mToEnglishLayout) is chosen in initialize, and the direction is kept in shared preferences
 * across runs. onCreate starts the worker and builds the views, while onStartCommand and onDestroy
 * wait until the worker has created its handler before using it.
 */
package com.teltario.floating.dictionary;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.teltario.dictionary.Dictionary;
import com.teltario.easytracker.AsusTracker;
import com.teltario.floating.FloatingService;
import com.teltario.floating.FloatingTitleBarView;
import com.teltario.floating.OnResizeListener;
import com.teltario.mydictionary.R;
import com.teltario.mydictionary.RecordSerializable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Fields used here but not declared here, such as mLayouts, mWindowManager and mIsLocaleChanged,
 * are inherited from FloatingService. Two message loops cooperate: the worker's DictServiceHandler
 * does every dictionary call, and the main-thread DictUIHandler does every view change.
 */
public class MyDictionaryFloatingService extends FloatingService {
    /**
     * Used for the word text view when there is no phonetic line, so the word sits vertically
     * centred in the header.
     */
    private static final RelativeLayout.LayoutParams LAYOUT_PARAM_CV;
    /**
     * Used for the word text view when a phonetic line is shown below it. Both params objects are
     * static, so every assignment in handleMessage shares the same instance.
     */
    private static final RelativeLayout.LayoutParams LAYOUT_PARAM;
    static {
        LAYOUT_PARAM_CV = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        LAYOUT_PARAM = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Only the no-phonetic variant gets CENTER_VERTICAL; the other keeps the default top
        // alignment.
        LAYOUT_PARAM_CV.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    /**
     * The last word searched for or looked up, written on both the worker thread and the main
     * thread. onQueryTextChange skips a new search when non-empty text equals it, so the UI
     * putting a looked-up word into the search box does not start another search.
     */
    private String lastWord = "";
    /**
     * Source-language code passed to getEnglishCandidate. It is "en" when looking up from English,
     * and otherwise the system language, such as "zh-tw", "zh-cn", "ja", "de" or "it".
     */
    private static String fromLanguage = null;
    /**
     * The non-English value that fromLanguage toggles to when the exchange button is used; it is
     * computed once in initialize from mSKU.
     */
    private static String fromSystemLang = null;
    /**
     * Synchronized because records are added on the worker thread while getRecordData hands the
     * same list to other callers.
     */
    private List<RecordSerializable> mHistoryList= Collections.synchronizedList(new ArrayList<RecordSerializable>());
    /**
     * Set once the US English voice has been confirmed and used, so later speak requests skip the
     * availability check.
     */
    private boolean isSpeechLanguageAvailable = false;

    private Dictionary mDictionary;

    /**
     * Stays null until DictThread has run on the worker thread; onStartCommand and onDestroy poll
     * in 50 ms steps until it is set.
     */
    private Handler mDictServiceHandler = null;
    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main thread
     * to quit the loop.
     */
    private volatile Looper mDictServiceLooper = null;

    private TextToSpeech mTts = null;

    //text bar which used for input as well as result bar
    private SearchView mSearchView = null;

    // It's a liner layout which used to display text of mWord, mSpellTextView, mWebView and mSpeak Button.
    private LinearLayout mExplainLayout = null;

    // List of search result, normally be shown while input.
    private ListView mListView = null;

    //Used for exchange the to language and from language.
    private Button mExchangeButton = null;

    // Text view of strWord in mExplainLayout
    private TextView mWordTextView = null;

    // Text view of strSpell in mExplainLayout, if the strSpell is empty, it will been hidden
    private TextView mSpellTextView = null;
    /**
     * The source-language label, the "/" separator and the target-language label. The exchange
     * logic swaps the text of the first and last of these.
     */
    private TextView mFromLanguageTextView = null;
    private TextView mTranslateToTextView = null;

    private TextView mToLanguageTextView = null;

    // Web view of mExplainLayout
    private WebView mWebView = null;

    // Speech text button of mExplainLayout
    private Button mSpeakButton = null;

    // Button to link to relative info on Wiki
    private Button mWikiButton = null;

    // image view to return home
    private View mFloatingHomeButton = null;

    //normal size test
    private TextView mSpaceTextView = null;

    // Indicates the lookup goes from the local language to English
    private boolean mToEnglishLayout = false;

    // Indicates the mExplainLayout is visible
    private boolean mbExplainVisible = false;

    /**
     * Background drawable for the selected row, applied only in the isXLarge branches of getView.
     */
    private Drawable mListPressed = null;

    /**
     * Row to select again in a candidate list after a restore. handleMessage case 4 applies it
     * once and then resets it to 0.
     */
    private int mSelectedItemPositionBeforeOnConfChg = 0;

    private InputMethodManager mInputMethodManager = null;

    /**
     * Language code chosen in initialize. Every branch there leaves it as one of "tc", "sc", "ja",
     * "de", "it" or "en", and it picks both the dictionary calls and the labels.
     */
    private String mSKU = "";

    /**
     * One static intent is shared by all clicks of the wiki button; its data URI is overwritten on
     * each click.
     */
    private static final Intent WIKI_INTENT = new Intent(Intent.ACTION_VIEW);

    /**
     * Base URI chosen per language in initialize; the word, with spaces turned into underscores,
     * is appended to it.
     */
    private String mWikiUri = null;

    /**
     * The newest array from the worker. For a word list it is the raw array with its trailing
     * index entry; for a candidate lookup it is the candidate array. Submit (arg2 5) explains its
     * first entry.
     */
    private String[] mNewestList = null;

    /**
     * True from onCreate until the first onStartCommand finishes, so only the first start loads
     * the initial list.
     */
    private boolean mIsInitializing = false;

    /**
     * Set only by UI cases 0 and 4. A value of 4 means the current screen came from a candidate
     * list, which onBackPressed and MyOnSaveInstanceState check.
     */
    private int mLastUIMsgWhat = 0;

    static {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
        // context rather than from an activity.
        WIKI_INTENT.addCategory(Intent.CATEGORY_BROWSABLE);
        WIKI_INTENT.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Runs on the worker looper. what 0 selects search or explanation through arg2, and what 1 or
     * 2 loads the next page of the list. Every result is posted to mDictUIHandler, so no view is
     * touched from this thread.
     */
    private final class DictServiceHandler extends Handler {
        /**
         * Dictionary index where the next load-more page starts. It is taken from the trailing
         * entry of the last list and is -1 before any list has been loaded.
         */
        private int mLastWordIndex = -1;
        /**
         * A separate field from the service field of the same name, written only through the
         * setter below.
         */
        private int mSelectedItemPositionBeforeOnConfChg = 0;
        private String mTopWord = null;

        public DictServiceHandler(Looper looper) {
            super(looper);
        }

        public void setSelectedItemPositionBeforeOnConfChg(int i) {
            mSelectedItemPositionBeforeOnConfChg = i;
        }

        @Override
        public void handleMessage(Message msg) {
            // what 0 carries a word request; what 1 and 2 are load-more requests sent by the
            // scroll listener.
            switch (msg.what) {
                case 0:
                {
                    // arg2 picks the operation, and arg1 == 1 picks the to-English dictionary in
                    // every branch below.
                    switch (msg.arg2) {
                        case 0: // Initial
                        case 1: // Search
                        case 2: // onItemClick
                        {
                            // mWord stays null for a plain search (arg2 1), so the UI does not
                            // rewrite what the user is typing. For the initial load and for item
                            // clicks it is set, so the UI puts the word into the search box.
                            SearchResults sr = new SearchResults();
                            String strWord = (String)msg.obj;
                            // Recorded before the lookup, so onQueryTextChange treats the same
                            // text coming back from the UI as already handled.
                            lastWord = strWord;
                            if (strWord != null && strWord.length() > 0) {
                                if (msg.arg2 != 1)
                                    sr.mWord = strWord;
                                // Returns the list of entries for the word plus a trailing index
                                // entry, or null when nothing matches; null reaches the UI as a
                                // null mList and shows the no-match row.
                                String[] list = mDictionary.getListByWord(strWord, msg.arg1 == 1);
                                // The raw array is kept, trailing index included, for submit and
                                // for getNewestListIndex.
                                mNewestList = list;
                                if (list != null) {
                                    int len = list.length - 1;
                                    sr.mList = new ArrayList<String>(len);
                                    // The last entry of a dictionary list is the numeric index of
                                    // the word after the last one it contains, not a word. For
                                    // example {"apple", "apply", null, "42"} gives two items and
                                    // mLastWordIndex 42.
                                    // A non-numeric last entry makes parseInt throw.
                                    mLastWordIndex = Integer.parseInt(list[len]);
                                    // The copy also stops at the first null entry, so the list can
                                    // be shorter than len.
                                    for (int i = 0; i < len && list[i] != null; i++) {
                                        sr.mList.add(list[i]);
                                    }
                                }
                            }
                            else {
                                // An empty word loads from the start of the dictionary, and mWord
                                // "" makes the UI clear the search box and show the keyboard.
                                sr.mWord = "";
                                // Index 0 is the first entry of the dictionary picked by arg1.
                                String[] list = mDictionary.getListByIndex(0, msg.arg1 == 1);
                                mNewestList = list;
                                if (list != null) {
                                    int len = list.length - 1;
                                    sr.mList = new ArrayList<String>(len);
                                    mLastWordIndex = Integer.parseInt(list[len]);
                                    for (int i = 0; i < len && list[i] != null; i++) {
                                        sr.mList.add(list[i]);
                                    }
                                }
                            }
                            Message message = Message.obtain(mDictUIHandler, 0);
                            message.arg1 = msg.arg1;
                            message.obj = sr;
                            // Any list result still queued is dropped, so only the newest list
                            // reaches the UI.
                            mDictUIHandler.removeMessages(0);
                            mDictUIHandler.sendMessage(message);
                            // For an item click the explanation of the same word is produced at
                            // once on this thread by calling handleMessage directly with arg2 3.
                            // The UI therefore receives the list first and then the explanation.
                            if (msg.arg2 == 2) {
                                message = Message.obtain(mDictServiceHandler, 0);
                                message.arg1 = msg.arg1;
                                message.arg2 = 3;
                                message.obj = strWord;
                                // Queued what-0 requests, such as searches typed meanwhile, are
                                // dropped before the explanation runs.
                                mDictServiceHandler.removeMessages(0);
                                handleMessage(message);
                            }
                        }
                        break;
                        case 3: // Exp
                        case 4: // Exp (Full Text) called by onItemClick
                        case 5: // Exp of the top candidate, called by QueryTextSubmit
                        {
                            String strWord = null;
                            // Submit carries no word: it explains mNewestList[0], the top entry of
                            // the newest list. With no list or an empty one nothing is sent to the
                            // UI.
                            if (msg.arg2 == 5) {
                                if (mNewestList == null || mNewestList.length <= 0) {
                                    break;
                                }
                                strWord = mNewestList[0];
                                // lastWord becomes the explained word, so putting it into the
                                // search box does not trigger a fresh search.
                                lastWord = strWord;
                            }
                            else {
                                strWord = (String)msg.obj;
                            }
                            ExplainResults er = new ExplainResults();
                            er.mWord = strWord;
                            // arg1 == 1 is the lookup into English. Each SKU then chooses its own
                            // lookup call and the UI code that shows the result.
                            if (msg.arg1 == 1) {
                                // For "tc" and "sc", arg2 4 (a candidate row was clicked) gives
                                // the full text as UI code 3. Any other arg2 gives a list of
                                // English candidates as UI code 4.
                                if(mSKU.equals("tc")|| mSKU.equals("sc")){
                                    if (msg.arg2 == 4) {
                                        // When the lookup fails mStrExp stays null and the UI
                                        // shows the no-detail text.
                                        if (mDictionary.lookupDictionary_old(strWord, null, null))
                                            er.mStrExp = mDictionary.getResult();
                                        Message message = Message.obtain(mDictUIHandler, 3);
                                        mDictUIHandler.removeMessages(3);
                                        message.obj = er;
                                        mDictUIHandler.sendMessage(message);
                                    }
                                    else {
                                        // Candidates for the word in the current source language.
                                        // Each is trimmed before it reaches the list.
                                        List<String> list = mDictionary.getEnglishCandidate(strWord, fromLanguage);
                                        String [] strArray = list.toArray(new String[0]);
                                        // mNewestList now holds the candidates, with no trailing
                                        // index entry, so a following submit explains the first
                                        // candidate.
                                        mNewestList = strArray;
                                        if (strArray != null) {
                                            // The history entry is added whenever candidates come
                                            // back, tagged with the current SKU.
                                            RecordSerializable record= new RecordSerializable(strWord,mSKU);
                                            mHistoryList.add(record);
                                            er.mList = new ArrayList<String>(strArray.length);
                                            for (int i = 0; i < strArray.length; i++) {
                                                er.mList.add(strArray[i].trim());
                                            }
                                        }
                                        Message message = Message.obtain(mDictUIHandler, 4);
                                        mDictUIHandler.removeMessages(4);
                                        message.obj = er;
                                        mDictUIHandler.sendMessage(message);
                                    }
                                }
                                else if(mSKU.equals("de")){
                                    // German lookups also pull a phonetic string out of the result
                                    // for the spell line. The history entry is added only when the
                                    // lookup succeeds.
                                    if (mDictionary.lookupDictionary_old(strWord, "de", "en")) {
                                        er.mStrExp = mDictionary.getResult();
                                        er.mStrPhonetic = Dictionary.getPhoneticDe(er.mStrExp);
                                        RecordSerializable record= new RecordSerializable(strWord,mSKU);
                                        mHistoryList.add(record);
                                    }
                                    Message message = Message.obtain(mDictUIHandler, 1);
                                    mDictUIHandler.removeMessages(1);
                                    message.obj = er;
                                    mDictUIHandler.sendMessage(message);
                                }else if(mSKU.equals("ja")){
                                    // Japanese results go out as UI code 2, which hides the speak
                                    // and wiki buttons; no phonetic is extracted.
                                    if (mDictionary.lookupDictionary_old(strWord, "ja", "en")) {
                                        er.mStrExp = mDictionary.getResult();
                                        RecordSerializable record= new RecordSerializable(strWord,mSKU);
                                        mHistoryList.add(record);
                                    }
                                    Message message = Message.obtain(mDictUIHandler, 2);
                                    mDictUIHandler.removeMessages(2);
                                    message.obj = er;
                                    mDictUIHandler.sendMessage(message);
                                }else if(mSKU.equals("it")){
                                    // Italian results use UI code 1 like German, but have no
                                    // phonetic.
                                    if (mDictionary.lookupDictionary_old(strWord, "it", "en")) {
                                        er.mStrExp = mDictionary.getResult();
                                        RecordSerializable record= new RecordSerializable(strWord,mSKU);
                                        mHistoryList.add(record);
                                    }
                                    Message message = Message.obtain(mDictUIHandler, 1);
                                    mDictUIHandler.removeMessages(1);
                                    message.obj =er;
                                    mDictUIHandler.sendMessage(message);
                                }
                                else {
                                    // The remaining SKU ("en") does no lookup in this direction,
                                    // so the UI receives a null explanation and shows the
                                    // no-detail text.
                                    Message message = Message.obtain(mDictUIHandler, 1);
                                    mDictUIHandler.removeMessages(1);
                                    message.obj = er;
                                    mDictUIHandler.sendMessage(message);
                                }
                            }
                            else {
                                // From-English lookups use the default dictionary for every SKU,
                                // extract a phonetic with getPhoneticDe, and record history under
                                // "en".
                                if (mDictionary.lookupDictionary_old(strWord, null, null)) {
                                    er.mStrExp = mDictionary.getResult();
                                    er.mStrPhonetic = Dictionary.getPhoneticDe(er.mStrExp);
                                    RecordSerializable record= new RecordSerializable(strWord,"en");
                                    mHistoryList.add(record);
                                }
                                Message message = Message.obtain(mDictUIHandler, 1);
                                mDictUIHandler.removeMessages(1);
                                message.obj = er;
                                mDictUIHandler.sendMessage(message);
                            }
                        }
                        break;
                    }
                }
                break;
                // Load-more continues at the next index the last list named; msg.what 1
                // selects the to-English dictionary.
                case 1: // Load more (to English)
                case 2: // Load more
                {
                    List<String> list = null;
                    // The page starts where the previous list ended. Before any list
                    // mLastWordIndex is still -1, and that value is passed as is.
                    String[] strs = mDictionary.getListByIndex(mLastWordIndex, msg.what == 1);
                    if (strs != null) {
                        int len = strs.length - 1;
                        list = new ArrayList<String>(len);
                        // The trailing entry becomes the next start, so repeated stops give
                        // successive pages; for example a page ending in "84" makes the next load
                        // start at 84.
                        mLastWordIndex = Integer.parseInt(strs[len]);
                        for (int i = 0; i < len && strs[i] != null; i++) {
                            list.add(strs[i]);
                        }
                    }
                    Message message = Message.obtain(mDictUIHandler, 5);
                    LoadMoreResults results = new LoadMoreResults();
                    results.mList = list;
                    message.obj = results;
                    // Load-more results are not de-duplicated with removeMessages, so each page is
                    // delivered and appended in order.
                    mDictUIHandler.sendMessage(message);
                }
                break;
            }
        }
    }

    /**
     * Creates the worker's looper and handler on the new thread and then blocks in Looper.loop
     * until onDestroy quits it. The handler is assigned from this thread, which is why other code
     * polls for it. Any exception ends the thread silently.
     */
    private final class DictThread implements Runnable
    {
        @Override
        public void run() {
            try {
                Looper.prepare();
                // The looper is published before the handler, so a caller that has seen a non-null
                // handler can use mDictServiceLooper.
                mDictServiceLooper = Looper.myLooper();
                mDictServiceHandler = new DictServiceHandler(mDictServiceLooper);
                Looper.loop();
            }
            catch(Exception ex) {
            }
        }
    }

    /**
     * A new TextToSpeech reports here once its engine has started. Failure offers to install voice
     * data; success speaks the shown word at once, so the first tap still produces speech.
     */
    private final class MyInitListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.ERROR) {
                showInstallTTSDialog();
            }
            else {
                speakTTS();
            }
        }
    }

    /**
     * Builds the install prompt from a Service context. Setting the window type to
     * TYPE_PRIORITY_PHONE gives the dialog a window it can show without an activity.
     */
    private void showInstallTTSDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.tip);
        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which)
            {
                // The install activity needs FLAG_ACTIVITY_NEW_TASK because it is started from a
                // service. When no installer exists, ActivityNotFoundException is ignored.
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(installIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        dialog.show();
    }

    /**
     * Speaks whatever mWordTextView shows. The first call checks US English: missing or
     * unsupported data opens the install prompt, while any available level sets the language,
     * speaks, and marks the check done. Other return values do nothing. QUEUE_FLUSH drops any
     * speech still queued.
     */
    private void speakTTS() {
       if (mTts != null) {
           if (!isSpeechLanguageAvailable) {
               switch(mTts.isLanguageAvailable(Locale.US)) {
                   case TextToSpeech.LANG_NOT_SUPPORTED:
                   case TextToSpeech.LANG_MISSING_DATA:
                       showInstallTTSDialog();
                       break;
                   case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                   case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                   case TextToSpeech.LANG_AVAILABLE:

                       mTts.setLanguage(Locale.US);
                       mTts.speak(mWordTextView.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                       isSpeechLanguageAvailable = true;
                       break;
               }
           } else {
               mTts.speak(mWordTextView.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
           }
       }
    }

    /**
     * Returns the live synchronized list itself; a caller iterating it should hold the list's
     * lock, as Collections.synchronizedList requires.
     */
    public List<RecordSerializable> getRecordData(){
        return mHistoryList;
    }

    /**
     * Only the exchange button is handled, but the window-position update runs for every click
     * routed here.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateWindowPositionWithIME();
            if (v == mExchangeButton) {
                // Flips the direction, swaps the two labels, then asks the worker for the initial
                // list in the new direction. The toggle at the end mirrors exchangeButton.
                mToEnglishLayout = !mToEnglishLayout;
                String toLan = mToLanguageTextView.getText().toString();
                mToLanguageTextView.setText(mFromLanguageTextView.getText());
                mTranslateToTextView.setText("/");
                mFromLanguageTextView.setText(toLan);
                // arg2 0 with an empty word makes the worker list from index 0 and clear the
                // search box.
                Message msg = Message.obtain(mDictServiceHandler, 0);
                msg.arg2 = 0;
                if (mToEnglishLayout) {
                    msg.arg1 = 1;
                }
                else {
                    msg.arg1 = 0;
                }
                msg.obj = "";
                mDictServiceHandler.removeMessages(0);
                mDictServiceHandler.sendMessage(msg);
                if (fromLanguage == "en"){
                fromLanguage = fromSystemLang;
                }else {
                    fromLanguage = "en";
                }
            }
        }
    };

    /**
     * The single no-match row at position 0 is ignored. Any other row is marked selected and then
     * handled according to the adapter's mOrder.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (view != null) {
                String item = (String)parent.getAdapter().getItem(position);
                if (position != 0 || !item.equals(getString(R.string.no_find))) {
                    TranslateAdapter adapter = (TranslateAdapter) mListView.getAdapter();
                    adapter.setSelectedItem(position);
                    onDictItemClick(position, adapter.mOrder);
                }
            }
        }
    };

    /**
     * mOrder false means the list holds English candidates, so a click asks for the full text
     * (arg2 4, arg1 1). An ordered list in the to-English "tc"/"sc" setup asks for candidates
     * (arg2 3). Every other case asks for the word's list followed by its explanation (arg2 2).
     */
    private void onDictItemClick(int position, boolean order) {
        String str = ((TranslateAdapter)mListView.getAdapter()).getItem(position);
        Log.v("MyDictionaryFloatingService", "str=" + str);
        // Empty rows do nothing.
        if (str.length() > 0) {
            Message message = Message.obtain(mDictServiceHandler, 0);
            message.obj = str;
            lastWord = str;
            // A pending search is dropped so it cannot replace the list after the click.
            mDictServiceHandler.removeMessages(0);
            if (order == false) {
                message.arg2 = 4;
                message.arg1 = 1;
                mDictServiceHandler.sendMessage(message);
            }
            else {
                if (mToEnglishLayout && (mSKU.equals("tc")|| mSKU.equals("sc"))) {
                    message.arg2 = 3;
                    message.arg1 = 1;
                    mDictServiceHandler.sendMessage(message);
                }
                else {
                    message.arg2 = 2;
                    if (mToEnglishLayout)
                        message.arg1 = 1;
                    else
                        message.arg1 = 0;
                    mDictServiceHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * After the base class has handled the resize touch, caps the word and phonetic widths to the
     * window width minus the room reserved for the buttons. For example a width of 600 with 200
     * reserved gives a maximum of 400.
     */
    @Override
    public OnResizeListener getResizeListener() {
        return new OnResizeListener(this,
                getResources().getDimensionPixelSize(R.dimen.floating_window_min_height),
                getResources().getDimensionPixelSize(R.dimen.floating_window_min_width)) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isTouched = super.onTouch(v, event);

                ViewGroup.LayoutParams params = v.getRootView().getLayoutParams();
                if (params instanceof WindowManager.LayoutParams) {
                    final WindowManager.LayoutParams lp = (WindowManager.LayoutParams)params;
                    int max = lp.width -
                            getResources().getDimensionPixelOffset(R.dimen.min_width_for_buttons);
                    mWordTextView.setMaxWidth(max);
                    mSpellTextView.setMaxWidth(max);
                }

                return isTouched;
            }
        };
    }

    /**
     * Binds every view field from mLayouts.get(0) and attaches the listeners. It runs from
     * initialize and again from OnConfigurationChangedAfter, once the old view references have
     * been set to null.
     */
    private void initViews() {
        View view = mLayouts.get(0);

        // Setup TTS Button
        mSpeakButton = (Button)view.findViewById(R.id.TTSButton1);
        mSpeakButton
                .setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The first tap only asks the package manager whether anything answers the
                        // TTS data check for "eng", without starting it; if something does, a
                        // TextToSpeech is created and MyInitListener speaks once it is ready.
                        // Later taps speak directly.
                        if (mTts == null) {
                            Intent checkIntent = new Intent();
                            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                            ArrayList<String> checkFor = new ArrayList<String>();
                            checkFor.add("eng");
                            checkIntent.putExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, checkFor);
                            List<ResolveInfo> list = getPackageManager().queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (list.size() > 0) {
                                mTts = new TextToSpeech(MyDictionaryFloatingService.this, new MyInitListener());
                            }
                        } else {
                            speakTTS();
                        }

                    }
                });

        // Setup SearchView from layout , mSearchView use for searchable
        mSearchView = (SearchView)view.findViewById(R.id.SearchView1);
        // The search view takes VoiceActivity's searchable configuration, which drives its
        // voice-search button.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchableInfo info = searchManager.getSearchableInfo(new ComponentName(
                getApplicationContext(), VoiceActivity.class));
        mSearchView.setSearchableInfo(info);

        // Must follow the findViewById above, since it restyles children of mSearchView.
        userDefineSearchView();

        mFromLanguageTextView = (TextView)view.findViewById(R.id.FromLanguageTextView1);
        mTranslateToTextView = (TextView)view.findViewById(R.id.translate_to1);
        mToLanguageTextView = (TextView)view.findViewById(R.id.ToLanguageTextView1);
        mExplainLayout = (LinearLayout)view.findViewById(R.id.ExplainView1);
        mListView = (ListView)view.findViewById(R.id.ResultListView1);
        mWordTextView = (TextView)view.findViewById(R.id.WordTextView1);
        mSpellTextView = (TextView)view.findViewById(R.id.SpellTextView1);
        mExchangeButton = (Button)view.findViewById(R.id.ExchangeButton1);
        // The separator between the two language labels.
        mTranslateToTextView.setText("/");

        // Space text used by the normal size layout.
        mSpaceTextView = (TextView)view.findViewById(R.id.space1);
        // The space view is optional in the layout, so a missing one is only logged.
        if(mSpaceTextView!=null){
        	Log.d("MyDictionaryFloatingService", "jdoe space ID is right");
        	mSpaceTextView.setText(" ");
        }
        else{
        	Log.d("MyDictionaryFloatingService", "jdoe space ID is empty");
        }

        // Item clicks start lookups, and scroll stops trigger load-more on ordered lists.
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnScrollListener(mOnScrollListener);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        boolean flag = true;
                        String strWord = mSearchView.getQuery().toString().trim();
                        if (strWord == null || strWord.length() == 0)
                            flag = false;
                        else {
                            Message message = Message.obtain(mDictServiceHandler, 0);
                            message.arg2 = 5;
                            if (mToEnglishLayout)
                                message.arg1 = 1;
                            else
                                message.arg1 = 0;
                            mDictServiceHandler.sendMessage(message);
                        }
                        return flag;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        boolean flag = false;
                        if(!(newText.length()>0 && newText.equals(lastWord))){
                            //usability
                            if ((mSKU.equalsIgnoreCase("sc")
                                    || mSKU.equalsIgnoreCase("tc")
                                    || mSKU.equalsIgnoreCase("ru")
                                    || mSKU.equalsIgnoreCase("ja")
                                    || mSKU.equalsIgnoreCase("ko")
                                    || mSKU.equalsIgnoreCase("it"))
                                    && newText.length() > 0) {
                                // For these SKUs the direction follows the typed characters. Text
                                // made only of characters up to '~' switches to from-English, and
                                // anything else switches to to-English.
                                int i = 0;
                                for (; i < newText.length(); i++) {
                                    char ch = newText.charAt(i);
                                    // '~' is the last printable ASCII character, so accented
                                    // letters and non-Latin scripts stop the scan. For example
                                    // "apple" scans to the end, while "café" stops at 'é'.
                                    if (ch > '~') {
                                        break;
                                    }
                                }
                                if (i == newText.length()) {
                                    // With fromLanguage "it", plain ASCII text keeps the
                                    // to-English direction, since the source-language text can
                                    // itself be ASCII.
                                    if (mToEnglishLayout && !("it".equals(fromLanguage))) {
                                        mToEnglishLayout = !mToEnglishLayout;
                                        exchangeButton();
                                    }
                                } else {
                                    if (!mToEnglishLayout) {
                                        mToEnglishLayout = !mToEnglishLayout;
                                        exchangeButton();
                                    }
                                }
                            }
                            Message message = Message.obtain(mDictServiceHandler, 0);
                            message.arg2 = 1;
                            if (mToEnglishLayout)
                                message.arg1 = 1;
                            else
                                message.arg1 = 0;
                            message.obj = newText.toString().trim();
                            // This drops every queued what-0 request, including pending
                            // explanations, not just older searches.
                            mDictServiceHandler.removeMessages(0);
                            mDictServiceHandler.sendMessage(message);
                            flag = true;
                        }
                        return flag;
                    }
                })
        ;

        // Closing clears the query, which in turn runs onQueryTextChange with "" and reloads the
        // initial list. Returning true keeps SearchView's default close behaviour from running.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mSearchView.setQuery("", false);

                return true;
            }
        });
        mWikiButton = (Button)view.findViewById(R.id.WikiButton1);
        mWikiButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces become underscores before the word is appended; for example "ice cream"
                // becomes mWikiUri followed by "ice_cream".
                WIKI_INTENT.setData(Uri.parse(mWikiUri + mWordTextView.getText().toString().trim().replaceAll(" ","_")));

                try {
                    // A device with no browser just ignores the click.
                    startActivity(WIKI_INTENT);
                } catch (ActivityNotFoundException e) {
                    // No Activity
                }
            }
        });
        mListPressed = getResources().getDrawable(R.color.list_press);
        // Clearing the callback detaches the drawable from any view that was set to receive its
        // invalidations.
        mListPressed.setCallback(null);
        // Initial width cap, using the same rule as the resize listener but applied only when the
        // result is positive.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof WindowManager.LayoutParams) {
            final WindowManager.LayoutParams lp = (WindowManager.LayoutParams)params;
            int max = lp.width -
                    getResources().getDimensionPixelOffset(R.dimen.min_width_for_buttons);
            if (max > 0) {
                mWordTextView.setMaxWidth(max);
                mSpellTextView.setMaxWidth(max);
            }
        }
        // The title bar's back button, shown while an explanation or candidate list is on screen
        // and hidden on the plain list.
        mFloatingHomeButton = view.findViewById(FloatingTitleBarView.BACK_BUTTON_ID);
    }

    /**
     * Finds SearchView's internal children by their framework id names through getIdentifier and
     * restyles them. This runs after setSearchableInfo, so the voice button image set at the end
     * applies to the configured search view.
     */
    private void userDefineSearchView(){
    	  int editFrameId = mSearchView.getContext().getResources().getIdentifier("android:id/search_edit_frame",null, null);
          View editFrame = mSearchView.findViewById(editFrameId);
          editFrame.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.floating_md_text_bar_bg));

          int searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
          View searchPlate = mSearchView.findViewById(searchPlateId);
          searchPlate.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.floating_md_text_bar_bg));

          int searchSrcTextId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
          AutoCompleteTextView autoCompleteTextView =(AutoCompleteTextView)mSearchView.findViewById(searchSrcTextId);
          autoCompleteTextView.setTextColor(Color.BLACK);
          autoCompleteTextView.setTextSize(getResources().getInteger(R.integer.search_text_size));
          // A threshold of 1 lets suggestions appear after the first typed character.
          autoCompleteTextView.setThreshold(1);

          changeCursorDrawable();

          //don't show search icon (magnifying glass icon)
		  int magIconId = mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
          // The search icon is hidden by giving it zero width and height, while it stays in the
          // layout.
          ImageView magIcon = (ImageView)mSearchView.findViewById(magIconId);
          LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) magIcon.getLayoutParams();
          lp.width = 0;
          lp.height = 0;
          magIcon.setLayoutParams(lp);


          int closeButtonId = mSearchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
          ImageView closeButtonImage = (ImageView)mSearchView.findViewById(closeButtonId);
          closeButtonImage.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.floating_cancel));
          closeButtonImage.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.floating_md_text_bar_bg));


          int submitAreaId = mSearchView.getContext().getResources().getIdentifier("android:id/submit_area", null, null);
          View submitArea = mSearchView.findViewById(submitAreaId);
          submitArea.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.floating_md_text_bar_bg));

          int searchVoiceId = mSearchView.getContext().getResources().getIdentifier("android:id/search_voice_btn", null, null);
          ImageView searchVoiceImage = (ImageView)mSearchView.findViewById(searchVoiceId);
          searchVoiceImage.setImageDrawable(getApplicationContext().getResources().getDrawable(android.R.drawable.ic_btn_speak_now));
    }

    // Replaces the cursor drawable of the query text view through reflection.
    private void changeCursorDrawable() {
        // Reads SearchView's private fields by name. mCursorDrawableRes is found three
        // superclasses above the query text view's own class and is set to the app's cursor
        // drawable. Any failure is printed and the default cursor remains.
        Class<?> searchViewClass;
        Field searchPlateField;
        try {
            searchViewClass = mSearchView.getClass();
            searchPlateField = searchViewClass.getDeclaredField("mSearchPlate");
            searchPlateField.setAccessible(true);
            searchPlateField.get(mSearchView);

            Field queryTextField=searchViewClass.getDeclaredField("mQueryTextView");
            queryTextField.setAccessible(true);
            Object queryTextView=queryTextField.get(mSearchView);
            Field cursorDrawableField=queryTextView.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mCursorDrawableRes");
            cursorDrawableField.setAccessible(true);
            cursorDrawableField.set(queryTextField.get(mSearchView),R.drawable.cursor);

        } catch (Exception e) {
             e.printStackTrace();
        }
    }

    /**
     * Lines of the file are joined with no separator. A missing or unreadable file counts as "en".
     * "ww" uses the device locale but keeps only German, and any other locale becomes English.
     * zh-cn maps to "sc" and zh-tw to "tc".
     */
    private String getSKU() {

        // Only the contents of this file decide the SKU here; initialize consults it only when the
        // system property is empty.
        File file = new File("/system/etc/dict/system_lang.txt");
        StringBuilder systemLangStr = new StringBuilder();

        // try-with-resources closes the stream even when reading fails part way.
        try (FileInputStream fin = new FileInputStream(file))
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin,"utf-8"));
            String line;
            while ((line = reader.readLine()) != null)
            {
                  systemLangStr.append(line);
            }
        }
        catch (IOException ex)
        {
            systemLangStr.append("en");
            Log.d("MyDictionaryFloatingService", "Lack of system_lang.txt file");
            ex.printStackTrace();
        }
        if(systemLangStr.toString().equals("ww")){
        	Locale localeLan = getApplicationContext().getResources().getConfiguration().locale;
        	String language=localeLan.getLanguage();
        	if(!language.equals("de")){
        		language="en";
        	}
        	return language;
        }
        else if(systemLangStr.toString().equals("empty")){
        	// The literal content "empty" also gives "en"; any other content, such as "ja" or
        	// "it", is returned exactly as read and matched case-insensitively in initialize.
        	return "en";
        }else if(systemLangStr.toString().equals("zh-cn")){
        	return "sc";
        }
        else if(systemLangStr.toString().equals("zh-tw")){
         return "tc";
        }
        return systemLangStr.toString();
    }

    /**
     * The worker thread starts first so its handler is created while the views are built. Next
     * comes the language: the persist.xdict.language property wins over getSKU, and the chosen
     * branch sets mSKU, the labels, the wiki base, fromLanguage and the exchange button. An empty
     * or missing /system/etc/dict/ folder then forces English-only.
     */
    private void initialize() {
        // The handler appears asynchronously, so no message can be sent from this method.
        new Thread(null, new DictThread(), "MyDictionaryFloatingService").start();
        mDictionary = new Dictionary(this);
        setInitialWindowWidth((int)getResources().getDimension(R.dimen.floating_window_width));
        setInitialWindowHeight((int)getResources().getDimension(R.dimen.floating_window_height));
        initViews();

        SharedPreferences prefs = getSharedPreferences("dictAPSettings", Context.MODE_PRIVATE);
        // Restores the direction saved by onDestroy; false, meaning from English, is the default.
        mToEnglishLayout = prefs.getBoolean("mToEnglishLayout", false);

        String language = SystemProperties.get("persist.xdict.language");
        if (language == null || language.length() == 0) {
            language = getSKU();
            Log.v("MyDictionaryFloatingService", "langusge=" + language);
        }
        // A "zh" property is split by persist.xdict.country: "TW" gives "tc", and any other
        // country gives "sc".
        if ("zh".equalsIgnoreCase(language)) {
            String country = SystemProperties.get("persist.xdict.country");
            if("TW".equalsIgnoreCase(country)) {
                mSKU = "tc";
            }
            else {
                mSKU = "sc";
            }
            mWikiUri = "http://zh.wikipedia.org/wiki/";
            // Not to-English means the labels read English / Chinese and candidates would be
            // sought from "en".
            if (!mToEnglishLayout) {
                mFromLanguageTextView.setText(getString(R.string.english));
                mToLanguageTextView.setText(getString(R.string.chinese));
                fromLanguage = "en";
            }
            else {
                mFromLanguageTextView.setText(getString(R.string.chinese));
                mToLanguageTextView.setText(getString(R.string.english));
                if (mSKU == "tc"){
                    fromLanguage = "zh-tw";
                }else {
                    fromLanguage = "zh-cn";
                }
            }
            // The exchange listener is attached only in branches that have two languages.
            mToLanguageTextView.setVisibility(View.VISIBLE);
            mTranslateToTextView.setVisibility(View.VISIBLE);
            mExchangeButton.setVisibility(View.VISIBLE);
            mExchangeButton.setOnClickListener(mOnClickListener);
        }
        else if ("tc".equalsIgnoreCase(language)) {
            mSKU = "tc";
            mWikiUri = "http://zh.wikipedia.org/wiki/";
            if (!mToEnglishLayout) {
                mFromLanguageTextView.setText(getString(R.string.english));
                mToLanguageTextView.setText(getString(R.string.chinese));
                fromLanguage = "en";
            }
            else {
                mFromLanguageTextView.setText(getString(R.string.chinese));
                mToLanguageTextView.setText(getString(R.string.english));
                fromLanguage = "zh-tw";
            }
            mToLanguageTextView.setVisibility(View.VISIBLE);
            mTranslateToTextView.setVisibility(View.VISIBLE);
            mExchangeButton.setVisibility(View.VISIBLE);
            mExchangeButton.setOnClickListener(mOnClickListener);
        }
        else if ("sc".equalsIgnoreCase(language)) {
            mSKU = "sc";
            mWikiUri = "http://zh.wikipedia.org/wiki/";
            if (!mToEnglishLayout) {
                mFromLanguageTextView.setText(getString(R.string.english));
                mToLanguageTextView.setText(getString(R.string.chinese));
                fromLanguage = "en";
            }
            else {
                mFromLanguageTextView.setText(getString(R.string.chinese));
                mToLanguageTextView.setText(getString(R.string.english));
                fromLanguage = "zh-cn";
            }
            mToLanguageTextView.setVisibility(View.VISIBLE);
            mTranslateToTextView.setVisibility(View.VISIBLE);
            mExchangeButton.setVisibility(View.VISIBLE);
            mExchangeButton.setOnClickListener(mOnClickListener);
        }else if ("ja".equalsIgnoreCase(language)) {
            mSKU = "ja";
            mWikiUri = "http://ja.wikipedia.org/wiki/";
            if (!mToEnglishLayout) {
                mFromLanguageTextView.setText(getString(R.string.english));
                mToLanguageTextView.setText(getString(R.string.japanese));
                fromLanguage = "en";
            }
            else {
                mFromLanguageTextView.setText(getString(R.string.japanese));
                mToLanguageTextView.setText(getString(R.string.english));
                fromLanguage = "ja";
            }
            mToLanguageTextView.setVisibility(View.VISIBLE);
            mTranslateToTextView.setVisibility(View.VISIBLE);
            mExchangeButton.setVisibility(View.VISIBLE);
            mExchangeButton.setOnClickListener(mOnClickListener);
        }
        else if ("de".equalsIgnoreCase(language)) {
            // German uses xdict_english for its English label, unlike the Chinese and Japanese
            // branches.
            mSKU = "de";
            mExchangeButton.setOnClickListener(mOnClickListener);
            mExchangeButton.setVisibility(View.VISIBLE);
            mToLanguageTextView.setVisibility(View.VISIBLE);
            mTranslateToTextView.setVisibility(View.VISIBLE);
            mWikiUri = "http://de.wikipedia.org/wiki/";
            mToLanguageTextView.setVisibility(View.VISIBLE);
            if(!mToEnglishLayout){
            	mFromLanguageTextView.setText(getString(R.string.xdict_english));
                mToLanguageTextView.setText(getString(R.string.deutsch));
                fromLanguage="en";

            }
            else {
                 mFromLanguageTextView.setText(getString(R.string.deutsch));
                 mToLanguageTextView.setText(getString(R.string.xdict_english));
                 fromLanguage="de";
            }
       }
       else if("it".equalsIgnoreCase(language)){
    	   // Italian sets up the same views as German, with Italian labels and "it" as its source
    	   // language.
    	   mSKU = "it";
    	   mExchangeButton.setOnClickListener(mOnClickListener);
    	   mExchangeButton.setVisibility(View.VISIBLE);
           mToLanguageTextView.setVisibility(View.VISIBLE);
           mTranslateToTextView.setVisibility(View.VISIBLE);
           mWikiUri = "http://it.wikipedia.org/wiki/";
           mToLanguageTextView.setVisibility(View.VISIBLE);
           if(mToEnglishLayout==false){
           mFromLanguageTextView.setText(getString(R.string.xdict_english));
               mToLanguageTextView.setText(getString(R.string.italian));
               fromLanguage="en";
           }
           else {
                mFromLanguageTextView.setText(getString(R.string.italian));
                mToLanguageTextView.setText(getString(R.string.xdict_english));
                fromLanguage="it";
           }
       }
       else {
            // Any other code, including "ru" or "ko", falls back to English only: the separator,
            // target label and exchange button are hidden and no exchange listener is attached.
            mSKU = "en";
            mWikiUri = "http://en.wikipedia.org/wiki/";
            mFromLanguageTextView.setText(getString(R.string.english));
            mTranslateToTextView.setVisibility(View.GONE);
            mToLanguageTextView.setVisibility(View.GONE);
            mExchangeButton.setVisibility(View.GONE);
            fromLanguage = "en";
        }
        // The language the exchange button swaps to, whether the SKU came from the language file or
        // from the property.
        fromSystemLang = mSKU.equals("tc") ? "zh-tw" : mSKU.equals("sc") ? "zh-cn" : mSKU;
        // File.list returns null when the folder is missing or unreadable; either that or an empty
        // folder forces English-only. fromSystemLang keeps the value computed just above.
        File folder = new File("/system/etc/dict/");
        if (folder.list() == null || folder.list().length == 0) {
            mSKU = "en";
            mWikiUri = "http://en.wikipedia.org/wiki/";
            mFromLanguageTextView.setText(getString(R.string.english));
            fromLanguage = "en";
            if (mExchangeButton != null)
                mExchangeButton.setVisibility(View.GONE);
            mToLanguageTextView.setVisibility(View.GONE);
            View view = mLayouts.get(0);
            view.findViewById(R.id.translate_to1).setVisibility(View.GONE);
        }
        // Used by showSoftInput and hideSoftInputFromWindow, which skip their work while it is
        // null.
        mInputMethodManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * Nothing extra happens when the floating window is launched.
     */
    @Override
    public void onAPLaunched() {
    }

    @Override
    public void onBackPressed() {
        // isXLarge returns false, so this body runs on every back press.
        if (!isXLarge()) {
            // An explanation reached from a candidate list goes back to the candidates: arg2 3
            // with arg1 1 re-runs the candidate lookup for the text in the search box.
            if (mbExplainVisible && mLastUIMsgWhat == 4) {
                Message message = Message.obtain(mDictServiceHandler, 0);
                message.obj = mSearchView.getQuery().toString();
                message.arg2 = 3;
                message.arg1 = 1;
                mDictServiceHandler.sendMessage(message);
            } else if (mbExplainVisible || mLastUIMsgWhat == 4){
                updateWindowPositionWithIME();
                Message msg = Message.obtain(mDictServiceHandler, 0);
                msg.arg2 = 0;
                if (mToEnglishLayout) {
                    msg.arg1 = 1;
                }
                else {
                    msg.arg1 = 0;
                }
                msg.obj = "";
                mDictServiceHandler.removeMessages(0);
                mDictServiceHandler.sendMessage(msg);
            }
        }
    }


    /**
     * Writes the state that onStartCommand reads back from the bundle under the same keys: list
     * order, selected candidate row, query, list index, direction and whether an explanation was
     * shown.
     */
    public void MyOnSaveInstanceState(Bundle outState) {

        TranslateAdapter adapter = (TranslateAdapter)mListView.getAdapter();
        if (adapter != null) {
            boolean order = adapter.mOrder;
            outState.putBoolean("isOrder", order);
            if (order == false) {
                // No selection is -1, which is clamped to 0 so the first row gets selected on
                // restore.
                mSelectedItemPositionBeforeOnConfChg = adapter.getSelectedItem();
                if (mSelectedItemPositionBeforeOnConfChg < 0)
                    mSelectedItemPositionBeforeOnConfChg = 0;
                outState.putInt("mSelectedItemPositionBeforeOnConfChg", mSelectedItemPositionBeforeOnConfChg);
            }
        }
        String lastWord = mSearchView.getQuery().toString().trim();
        outState.putString("lastWord", lastWord);
        // Index 0 is checked, so the saved value is -1 unless the query equals the first entry of
        // mNewestList.
        outState.putInt("lastWordIndex", getNewestListIndex(0, lastWord));
        outState.putBoolean("mToEnglishLayout", mToEnglishLayout);
        //mLastUIMsgWhat is checked as well to tell whether the explanation has been visible.
        outState.putBoolean("mbExplainVisible", mbExplainVisible || (!isXLarge() && mLastUIMsgWhat == 4));
    }

    /**
     * Treats mNewestList as two halves, words first and numbers at the same offset in the second
     * half. For example {"a","b","c","10","11","12"} with index 0 and word "a" reads entry 3 and
     * returns 10. A mismatch, an index out of range, a non-numeric entry or a negative number all
     * give -1.
     */
    private synchronized int getNewestListIndex(int index, String word) {
        if (word != null && mNewestList != null && index >= 0 && mNewestList.length/2 > index && word.equals(mNewestList[index])) {
            try {
                int idx =  Integer.parseInt(mNewestList[index + mNewestList.length/2]);
                if (idx >= 0)
                    return idx;
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    /**
     * Reapplies the labels and fromLanguage from mSKU and the current mToEnglishLayout field, then
     * asks the worker to rebuild what was on screen from the saved word.
     */
    private void MyOnConfigurationChanged(String lastWord, int lastWordIndex, boolean isOrder, int mSelectedItemPositionBeforeOnConfChg ,
            boolean toEnglishLayout, boolean explainVisible) {
        mTranslateToTextView.setText("/");
        if (isOrder == false) {
            // The service copy is what handleMessage case 4 applies when the candidate list comes
            // back.
            this.mSelectedItemPositionBeforeOnConfChg = mSelectedItemPositionBeforeOnConfChg;
            ((DictServiceHandler)mDictServiceHandler).setSelectedItemPositionBeforeOnConfChg(mSelectedItemPositionBeforeOnConfChg);
        }
        // The "tc" and "sc" labels are set the same way as in initialize, with the source code
        // following the SKU.
        if(mSKU.equalsIgnoreCase("tc")||mSKU.equalsIgnoreCase("sc")) {
            if (!mToEnglishLayout) {
                mFromLanguageTextView.setText(getString(R.string.english));
                mToLanguageTextView.setText(getString(R.string.chinese));
                fromLanguage = "en";
            } else {
                mFromLanguageTextView.setText(getString(R.string.chinese));
                mToLanguageTextView.setText(getString(R.string.english));
                if (mSKU.equalsIgnoreCase("tc")) {
                    fromLanguage = "zh-tw";
                } else {
                    fromLanguage = "zh-cn";
                }
            }

            mToLanguageTextView.setVisibility(View.VISIBLE);
            mTranslateToTextView.setVisibility(View.VISIBLE);
            mExchangeButton.setVisibility(View.VISIBLE);
            mExchangeButton.setOnClickListener(mOnClickListener);
        } else if (mSKU.equalsIgnoreCase("ja")) {
                if (!mToEnglishLayout) {
                    mFromLanguageTextView.setText(getString(R.string.english));
                    mToLanguageTextView.setText(getString(R.string.japanese));
                    fromLanguage = "en";
                } else {
                    mFromLanguageTextView.setText(getString(R.string.japanese));
                    mToLanguageTextView.setText(getString(R.string.english));
                    fromLanguage = "ja";
                }
                mToLanguageTextView.setVisibility(View.VISIBLE);
                mTranslateToTextView.setVisibility(View.VISIBLE);
                mExchangeButton.setVisibility(View.VISIBLE);
                mExchangeButton.setOnClickListener(mOnClickListener);
        }
        else if (mSKU.equals("de") || mSKU.equals("it")) {
            // German and Italian share one branch; only the label resource differs.
            int local = mSKU.equals("de") ? R.string.deutsch : R.string.italian;
            if (!mToEnglishLayout) {
                mFromLanguageTextView.setText(getString(R.string.xdict_english));
                mToLanguageTextView.setText(getString(local));
                fromLanguage = "en";
            } else {
                mFromLanguageTextView.setText(getString(local));
                mToLanguageTextView.setText(getString(R.string.xdict_english));
                fromLanguage = mSKU;
            }
            mToLanguageTextView.setVisibility(View.VISIBLE);
            mTranslateToTextView.setVisibility(View.VISIBLE);
            mExchangeButton.setVisibility(View.VISIBLE);
            mExchangeButton.setOnClickListener(mOnClickListener);
        }else {

                // The English-only layout hides the exchange controls, as in initialize.
                mFromLanguageTextView.setText(getString(R.string.english));
                mTranslateToTextView.setVisibility(View.GONE);
                mToLanguageTextView.setVisibility(View.GONE);
                mExchangeButton.setVisibility(View.GONE);
                fromLanguage = "en";
        }
        if(explainVisible) {
            Message message = Message.obtain(mDictServiceHandler, 0);
            // An explanation is rebuilt with its list (arg2 2) for an ordered list, or as full
            // text (arg2 4) for a candidate list, since isXLarge is false.
            message.arg2 = isOrder ? 2 :(isXLarge() ? 2 : 4);
            mDictServiceHandler.removeMessages(0);
            message.arg1 = mToEnglishLayout ? 1 : 0;
            message.obj = lastWord;
            mDictServiceHandler.sendMessage(message);
        }
        else {
            // A candidate list is rebuilt with arg1 forced to 1, because the save step records a
            // candidate list only in the to-English direction.
            if (!isOrder) {
                Message message = Message.obtain(mDictServiceHandler, 0);
                message.arg2 = 2;
                mDictServiceHandler.removeMessages(0);
                message.arg1 = 1;
                message.obj = lastWord;
                mDictServiceHandler.sendMessage(message);
            }
            else {
                // An ordered list is rebuilt by putting the word back into the search box. That
                // runs onQueryTextChange, which searches unless the word equals lastWord.
                mSearchView.setQuery(lastWord, false);
            }
        }
    }

    /**
     * Nothing needs to happen before a configuration change.
     */
    public void OnConfigurationChangedBefore(Configuration newConfig) {
    }

    /**
     * Runs only after a locale change. Adapter order, selected row, direction and explanation
     * state are read before any view reference is set to null; the views are then bound again and
     * the saved state is replayed.
     */
    public void OnConfigurationChangedAfter(Configuration newConfig) {
        if (mIsLocaleChanged) {
            int lastWordIndex = getNewestListIndex(0, lastWord);
            boolean isOrder = true;
            int selPos = 0;
            TranslateAdapter adapter = (TranslateAdapter)mListView.getAdapter();
            if (adapter != null) {
                isOrder = adapter.mOrder;
                if (isOrder == false) {
                    selPos = adapter.getSelectedItem();
                    if (selPos < 0)
                        selPos = 0;
                }
            }
            boolean toEnglishLayout = mToEnglishLayout;
            boolean explainVisible = mbExplainVisible;
            // The old web view drops its child views before the reference goes.
            if (mWebView != null)
                mWebView.removeAllViews();
            mWebView = null;
            mExplainLayout = null;
            mListView = null;
            mSearchView = null;
            mExchangeButton = null;
            mWordTextView = null;
            mSpellTextView = null;
            mFromLanguageTextView =null;
            mToLanguageTextView = null;
            mSpeakButton = null;
            mWikiButton = null;
            mListPressed = null;
            mFloatingHomeButton = null;
            // Only a hint to the runtime after the old view references are dropped.
            System.gc();
            initViews();
            MyOnConfigurationChanged(lastWord, lastWordIndex, isOrder, selPos, toEnglishLayout, explainVisible);
        }
    }

    /**
     * Tapping the notification starts this service again with BY_NOTIFICATION set.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
     */
    @Override
    public Notification buildNotification() {
        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(this, this.getClass());
        notificationIntent.putExtra("BY_NOTIFICATION", true);
        PendingIntent intent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification noti = new Notification.Builder(context)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getFloatingResources(getResources()).getString(R.string.hello))
        .setContentIntent(intent)
        .setSmallIcon(R.mipmap.icon)
        .setLargeIcon((Bitmap) null)
        .getNotification();
        return noti;
    }

    @Override
    public View prepareLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent and attachToRoot false, so nothing is attached
        // here.
        View layout = inflater.inflate(R.layout.floating_dictionary, null, false);
        return layout;
    }

    @Override
    public void onCreate() {
        // FLAG_LAYOUT_NO_LIMITS is an initial window flag; updateWindowPositionWithIME clears it
        // and UI code 6 sets it back.
        setInitialWindowFlags(0, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        super.onCreate();
        // An analytics event is sent only when the tracker reports analytics enabled.
        if (AsusTracker.isAsusAnalyticsEnable(getApplicationContext())) {
            AsusTracker.sendEvents(getApplicationContext(), "floatting_dict_event", null, null, null);
        }
        initialize();
        // Set after initialize so that the first onStartCommand sends the initial list request.
        mIsInitializing = true;
    }

    /**
     * Always false here, so every isXLarge branch in this file is skipped.
     */
    private boolean isXLarge() {
        return false;
    }

    /**
     * Clears FLAG_LAYOUT_NO_LIMITS and applies it only when the window is attached, so the window
     * is laid out within screen limits while the keyboard opens. One second later UI code 6 sets
     * the flag again in the same params object.
     */
    private void updateWindowPositionWithIME() {
        View view = mSearchView.getRootView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams)view.getLayoutParams();
        lp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        if (view.getParent() != null) {
            mWindowManager.updateViewLayout(view, lp);
            mDictUIHandler.sendEmptyMessageDelayed(6, 1000);
        }
    }

    private void showSoftInput() {
        // The search view is expanded first, so the soft keyboard has an input field to attach to.
        mSearchView.setIconified(false);
        if (mInputMethodManager != null)
            mInputMethodManager.showSoftInput(mSearchView, 0);
    }

    private void hideSoftInputFromWindow() {
        if (mInputMethodManager != null)
            mInputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }

    /**
     * The first list creates the adapter. Later lists reuse it: selection is cleared, the order is
     * reset and the items replaced, and the adapter is set again so the list starts again from the
     * top.
     */
    private void updateANewList(List<String> list, boolean order) {
        TranslateAdapter adapter = (TranslateAdapter)mListView.getAdapter();
        if (adapter == null) {
            adapter = new TranslateAdapter(MyDictionaryFloatingService.this, list, order);
            mListView.setAdapter(adapter);
        }
        else {
            adapter.setSelectedItem(-1);
            adapter.mOrder = order;
            adapter.clear();
            adapter.addAll(list);
            adapter.updateData();
            mListView.setAdapter(adapter);
        }
    }

    @Override
    public int getNotificationID() {
        // The same notification id on every call.
        return 1;
    }

    /**
     * After the wait below, a saved bundle is replayed; then exactly one of three things happens.
     * A passed voice-data check creates the TextToSpeech if none exists, a voice-search result is
     * put into the search box (which runs onQueryTextChange), or on the first start the initial
     * list is requested.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        Bundle bundle = null;
        if (intent != null) {
            // The bundle is looked up under the package name plus ".INTENT_BUNDLE".
            String bundleName = getApplicationContext().getPackageName() + ".INTENT_BUNDLE";
            bundle = intent.getBundleExtra(bundleName);
        }
        // A bundle carries state saved by MyOnSaveInstanceState and is restored on top of the
        // fresh views.
        // The worker creates its handler asynchronously, so the first start, restoring a bundle or
        // not, polls every 50 ms. After 200 polls, about 10 s, stopSelf is requested.
        int count = 0;
        while (mDictServiceHandler == null) {
            count++;
            if (count > 200) {
                stopSelf();
            }
            synchronized (this) {
                try {
                    // wait releases this object's lock, and since nothing notifies it, each wait
                    // is simply a timed 50 ms pause.
                    wait(50);
                } catch (InterruptedException e) {}
            }
        }
        if (bundle != null) {
            MyOnConfigurationChanged(bundle.getString("lastWord"),
                    bundle.getInt("lastWordIndex", 0),
                    bundle.getBoolean("isOrder", true),
                    bundle.getInt("mSelectedItemPositionBeforeOnConfChg", 0),
                    bundle.getBoolean("mToEnglishLayout", false),
                    bundle.getBoolean("mbExplainVisible", false));
        }
        if (intent != null && intent.getBooleanExtra("INTENT_FLAG_CHECK_VOICE_DATA_PASS", false) && mTts == null) {
            mTts = new TextToSpeech(this, new MyInitListener());
        }
        else if (intent != null && intent.getBooleanExtra("INTENT_FLAG_VOICE_SEARCH", false)
                && intent.getBundleExtra("voice_search") != null) {
            Bundle b = intent.getBundleExtra("voice_search");
            String word = b.getString("word");
            mSearchView.setQuery(word, false);
        }
        else if (mIsInitializing) {
            Message message = Message.obtain(mDictServiceHandler, 0);
            message.arg2 = 0;
            message.obj = "";
            if (mToEnglishLayout) {
                message.arg1 = 1;
            }
            else {
                message.arg1 = 0;
            }
            mDictServiceHandler.sendMessage(message);
            // The window is laid out within screen limits while the keyboard opens for the initial
            // list.
            updateWindowPositionWithIME();
        }
        // Cleared after every start, so later starts never reload the initial list.
        mIsInitializing = false;
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The direction is stored here and read back in initialize on the next creation.
        SharedPreferences prefs = getSharedPreferences("dictAPSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mToEnglishLayout", mToEnglishLayout);
        editor.commit();
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
        // The worker may still be starting, so its handler is awaited before the looper is quit.
        while (mDictServiceHandler == null){
            synchronized (this) {
                try {
                    wait(50);
                } catch (InterruptedException e) {}
            }
        }
        // Quitting ends DictThread's Looper.loop and discards its pending messages.
        mDictServiceLooper.quit();
        mDictServiceHandler.removeMessages(0);
        mDictServiceHandler.removeMessages(1);
        mDictServiceHandler.removeMessages(2);

        // Pending UI results are removed so none are applied to the views after destruction.
        if (mDictUIHandler != null) {
            synchronized (mDictUIHandler) {
                mDictUIHandler.removeMessages(0);
                mDictUIHandler.removeMessages(1);
                mDictUIHandler.removeMessages(2);
                mDictUIHandler.removeMessages(3);
                mDictUIHandler.removeMessages(4);
                mDictUIHandler.removeMessages(5);
                mDictUIHandler.removeMessages(6);
            }
        }
        System.gc();
    }

    /**
     * Runs on the main thread through DictUIHandler. Code 0 shows a list, 1 to 3 an explanation (2
     * hides speak and wiki), 4 a candidate list, 5 appends a page and 6 restores the window flag.
     * Exceptions in cases 0, 4 and 5 are swallowed.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                setTitleBarHomeButtonInvisible();
                mLastUIMsgWhat = 0;
                try{
                   SearchResults sr = (SearchResults)msg.obj;
                    mbExplainVisible = false;
                    mListView.setVisibility(View.VISIBLE);
                    mExplainLayout.setVisibility(View.GONE);
                    //usability
                    if (false == mSearchView.isFocusable()) {
                        mSearchView.setFocusable(true);
                        mSearchView.setFocusableInTouchMode(true);
                        showSoftInput();
                    } else {
                        if (mSearchView.hasFocus() && !("".equals(sr.mWord))) {
                            // do nothing
                        } else {
                            showSoftInput();
                        }
                    }
                    // A null list shows one no-match row with order false, which onItemClick
                    // ignores and which never triggers load-more.
                    if (sr.mList != null) {
                        if (sr.mWord != null) {
                            String query = mSearchView.getQuery().toString().trim();
                            // The search box is updated only when its text differs, so an
                            // identical word does not cause another change callback.
                            if (!query.equals(sr.mWord)) {
                                mSearchView.setQuery(sr.mWord, false);
                            }
                        }
                        updateANewList(sr.mList, true);
                    }
                    else {
                        List<String> list = new ArrayList<String>(1);
                        list.add(getString(R.string.no_find));
                        updateANewList(list, false);
                    }
                }
                catch(Exception ex){
                }
            } break;
            case 1:
            case 2:
            case 3: {
                // Code 3 is the full-text explanation of a candidate row, so it keeps the search
                // box and list as they are; codes 1 and 2 replace the search text with the
                // explained word.
                setTitleBarHomeButtonVisible();
                if (msg.what == 2)
                {
                	mSpeakButton.setVisibility(View.GONE);
                	mWikiButton.setVisibility(View.GONE);
                }
                else
                {
                	mSpeakButton.setVisibility(View.VISIBLE);
                	mWikiButton.setVisibility(View.VISIBLE);
                }
                // Without xlarge the list and explanation share the space, so the list is hidden.
                if (!isXLarge()) {
                    mListView.setVisibility(View.GONE);

                }
                mExplainLayout.setVisibility(View.VISIBLE);
                mbExplainVisible = true;
                ExplainResults er = (ExplainResults)msg.obj;
                if (msg.what != 3) {
                    // onQueryTextChange ignores this when lastWord already holds the same word, as
                    // it does after submits and item clicks.
                    mSearchView.setQuery(er.mWord, false);
                    TranslateAdapter adapter = (TranslateAdapter)mListView.getAdapter();
                    // With no adapter yet, for example when an explanation is restored before any
                    // list exists, the word's list and explanation are requested again (or the
                    // initial list for an empty word). The panel is filled only when that result
                    // arrives.
                    if (adapter == null) {
                        if (er.mWord != null && er.mWord.length() > 0) {
                            Message message = Message.obtain(mDictServiceHandler, 0);
                            message.obj = er.mWord;
                            mDictServiceHandler.removeMessages(0);
                            message.arg2 = 2;
                            if (mToEnglishLayout)
                                message.arg1 = 1;
                            else
                                message.arg1 = 0;
                            mDictServiceHandler.sendMessage(message);
                        }
                        else {
                            Message message = Message.obtain(mDictServiceHandler, 0);
                            message.arg2 = 0;
                            message.obj = "";
                            if (mToEnglishLayout) {
                                message.arg1 = 1;
                            }
                            else {
                                message.arg1 = 0;
                            }
                            mDictServiceHandler.removeMessages(0);
                            mDictServiceHandler.sendMessage(message);
                        }
                        break;
                    }
                    // Marks the first row as selected; the highlight is drawn only in isXLarge.
                    adapter.setSelectedItem(0);
                }
                hideSoftInputFromWindow();
                mWordTextView.setText(er.mWord);
                mSpellTextView.setText(er.mStrPhonetic);
                // A phonetic string switches the word to the top-aligned params and shows the
                // spell line; otherwise the word is centred and the spell line hidden.
                if (er.mStrPhonetic != null && er.mStrPhonetic.length() > 0) {
                    mWordTextView.setLayoutParams(LAYOUT_PARAM);
                    mSpellTextView.setVisibility(View.VISIBLE);
                }
                else {
                    mWordTextView.setLayoutParams(LAYOUT_PARAM_CV);
                    mSpellTextView.setVisibility(View.GONE);
                }
                View view = mLayouts.get(0);
                // Looked up each time, because the views can be rebuilt after a locale change.
                mWebView = (WebView)view.findViewById(R.id.WebViewFrame);
                if (er.mStrExp != null) {
                    if (mWebView != null) {
                        // Loading about:blank first clears the previous page. The explanation HTML
                        // is then appended to a data URL exactly as it is.
                        mWebView.loadUrl("about:blank");
                        mWebView.loadUrl("data:text/html;charset=UTF-8," + er.mStrExp);
                    }
                }
                else {
                    if (mWebView != null) {
                        mWebView.loadUrl("about:blank");
                        mWebView.loadUrl("data:text/html;charset=UTF-8,<font size=\"4\">"+ getString(R.string.xdict_no_detail_description) + "</font>");
                    }
                }
            } break;
            case 4: {
                // Recording 4 lets back and state saving treat an explanation reached from here as
                // a candidate-list screen.
                mLastUIMsgWhat = 4;
                setTitleBarHomeButtonVisible();
                hideSoftInputFromWindow();
                try {
                    ExplainResults er = (ExplainResults)msg.obj;
                    mListView.setVisibility(View.VISIBLE);
                    mExplainLayout.setVisibility(View.GONE);
                    mbExplainVisible = false;
                    mSearchView.setQuery(er.mWord, false);
                    List<String> list = er.mList;
                    // An empty or null candidate list leaves the previous list on screen.
                    if (list != null && list.size() > 0) {
                        updateANewList(list, false);
                        TranslateAdapter adapter = (TranslateAdapter)mListView.getAdapter();
                        // A row saved before a restore is selected once and the saved value then
                        // resets to 0.
                        adapter.setSelectedItem(mSelectedItemPositionBeforeOnConfChg);
                        mSelectedItemPositionBeforeOnConfChg = 0;
                    }
                } catch (Exception ex) {}
            } break;
            case 5:
            try {
                LoadMoreResults results = (LoadMoreResults)msg.obj;
                List<String> list = results.mList;
                if (list != null && list.size() > 0) {
                    TranslateAdapter adapter = (TranslateAdapter)mListView.getAdapter();
                    // The page is appended to the current adapter. With no adapter the cast gives
                    // null, and the exception this causes is swallowed.
                    adapter.addAll(list);
                    adapter.updateData();
                }
            } catch (Exception ex) {
            }
            break;
            case 6: {
                ViewGroup.LayoutParams params = mSearchView.getRootView().getLayoutParams();
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams)params;
                // The flag is set only in the params object, so it applies at the root's next
                // layout update.
                lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            } break;
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep the service alive; a message
     * arriving after the service is gone is dropped. Its no-argument Handler constructor binds it
     * to the thread that constructs the service, which for an Android service is the main thread.
     */
    private static class DictUIHandler extends Handler {
        private final WeakReference<MyDictionaryFloatingService> mService;
        DictUIHandler(MyDictionaryFloatingService s) {
            mService = new WeakReference<MyDictionaryFloatingService>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            MyDictionaryFloatingService s = mService.get();
            if (s != null) {
                s.handleMessage(msg);
            }
        }
    }
    private DictUIHandler mDictUIHandler = new DictUIHandler(this);

    /**
     * Carries a search result from the worker to the UI. A null mWord means the search box should
     * not be changed.
     */
    private final class SearchResults {
        public List<String> mList = null;
        public String mWord = null;

        public SearchResults() {}
    }

    /**
     * Carries one load-more page; a null list means the dictionary returned nothing.
     */
    private final class LoadMoreResults {
        public List<String> mList = null;

        public LoadMoreResults() {}
    }

    /**
     * Carries an explanation (word, HTML, phonetic) or, for UI code 4, a candidate list in mList.
     */
    private final class ExplainResults {
        public List<String> mList = null;
        public String mStrExp = null;
        public String mStrPhonetic = null;
        public String mWord = null;

        public ExplainResults() {}
    }

    /**
     * mOrder true means an ordered dictionary list that grows by load-more. false means a
     * candidate list or the no-match row, where clicks ask for full text and scrolling loads
     * nothing.
     */
    private final class TranslateAdapter extends ArrayAdapter<String> {

        public boolean mOrder = false;
        /**
         * -1 means no row is selected.
         */
        private int mSelectedItemPos = -1;

        /**
         * Created on the thread that builds the adapter, which is the main thread in
         * updateANewList, so notifyDataSetChanged runs there.
         */
        Handler mNotifyHandler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                TranslateAdapter.this.notifyDataSetChanged();
            }
        };

        public TranslateAdapter(Context context, List<String> list, boolean order) {
            super(context, R.layout.floating_translate_item, list);
            mOrder = order;
        }

        public void setSelectedItem(int pos) {
            mSelectedItemPos = pos;
            updateData();
        }

        public int getSelectedItem() {
            return mSelectedItemPos;
        }

        /**
         * The change notification is posted rather than called, so it runs after the current
         * message finishes.
         */
        public void updateData()
        {
            mNotifyHandler.sendEmptyMessage (0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout item = null;
            String str = getItem(position);
            if (convertView == null) {
                item = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.floating_translate_item, parent, false);
            }
            else {
                if (convertView instanceof RelativeLayout) {
                    item = (RelativeLayout)convertView;
                }
                else {
                    if(isXLarge()) {
                        if (position == mSelectedItemPos) {
                            convertView.setBackgroundDrawable(mListPressed);
                            mListPressed.setCallback(null);
                        }
                        else {
                            convertView.setBackgroundDrawable(null);
                        }
                    }
                    return convertView;
                }
            }
            TextView tv = (TextView)item.findViewById(R.id.translate_Item_TextView1);
            tv.setText(str);
            if (isXLarge()) {
                if (position == mSelectedItemPos) {
                    item.setBackgroundDrawable(mListPressed);
                    mListPressed.setCallback(null);
                }
                else {
                    item.setBackgroundDrawable(null);
                }
            }
            convertView = item;
            return convertView;
        }
    }

    /**
     * Every time scrolling stops on an ordered list, the next page is requested, whatever the
     * scroll position: what 1 for the to-English dictionary, otherwise what 2.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                TranslateAdapter adapter = (TranslateAdapter)view.getAdapter();
                if (adapter.mOrder) {
                    if (mToEnglishLayout) {
                        mDictServiceHandler.sendEmptyMessage(1);
                    }
                    else {
                        mDictServiceHandler.sendEmptyMessage(2);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Shown while an explanation or candidate list is on screen.
     */
    private void setTitleBarHomeButtonVisible(){
        mFloatingHomeButton.setVisibility(View.VISIBLE);
    }

    private void setTitleBarHomeButtonInvisible(){
        // INVISIBLE keeps the button's space in the title bar, so the layout does not shift.
        mFloatingHomeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Swaps the two labels and toggles fromLanguage between English and the system language set
     * in initialize. It does not touch mToEnglishLayout; callers flip it first.
     */
    private void exchangeButton() {
        String toLan = mToLanguageTextView.getText().toString();
        mToLanguageTextView.setText(mFromLanguageTextView.getText());
        mTranslateToTextView.setText("/");
        mFromLanguageTextView.setText(toLan);
        // Same toggle as the exchange click listener, so calling either one twice returns
        // fromLanguage to its starting value.
        if (fromLanguage == "en") {
            fromLanguage = fromSystemLang;
        } else {
            fromLanguage = "en";
        }
    }
}
