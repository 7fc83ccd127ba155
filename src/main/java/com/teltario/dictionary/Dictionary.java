/*
 * Looks up words in dictionary files loaded through XDictManager. When a layout is given, it shows
 * the explanation as HTML in a WebView, optionally alongside a Wiktionary page fetched online.
 * Construction scans the dictionary folder, maps each file to a language-pair key, and starts one
 * loader thread per file. Each loader that finds words registers its instance in mLangInstanceMap,
 * and the one that brings the pending count to zero wakes a caller blocked in checkDicFiles.
 * lookupString queues a Bundle for DictionaryHandler on a background looper, which submits the
 * online fetch, tries the local dictionaries, waits on the online futures until a deadline, and
 * posts display messages to mHandler on the constructing thread. The synchronous lookupDictionary
 * methods fill mDictionaryResult, which getResult and getExplainResult reshape into HTML or
 * phonetic, speech and explanation triples.
 */
package com.teltario.dictionary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.mydictionary.R;
import com.xcome.dictionary.XDictManager;
import com.xcome.dictionary.data.XDictWord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class Dictionary {
    /**
     * True only when the ro.debuggable system property reads 1; it gates the verbose logging
     * throughout the class.
     */
    public static final boolean DBG = (SystemProperties.getInt("ro.debuggable", 0) == 1);
    /**
     * When true, displayOutcome also writes each outcome's HTML to a file before showing it.
     */
    private static boolean OUTPUT = false;

    /**
     * Static, so every instance shares one manager, and the integer dictionary instances it
     * returns are valid across instances.
     */
    public static final XDictManager mDictManager = XDictManager.getDictManager();
    private boolean mIsLandscape;
    /**
     * wordTenseTrimmer checks these in order and strips only the first match, so "ies" must stay
     * before "s" and "ied" before "ed" and "d"; for example "carries" loses "ies" and gains "y",
     * not just the final "s".
     */
    private static final String[] mSuffixes = new String[] {
        "ies", "s", "ied", "ed", "d", "ing"
    };

    /**
     * Static and shared: set false as loader threads are started and true by the loader that
     * brings mLoadCounter to zero; while false, lookups first wait in checkDicFiles.
     */
    private static boolean mHasLoaded = false;
    /**
     * fetchData returns this text as the online outcome when the page cannot be fetched or
     * formatted; being non-null, lookupStringOnWeb treats it as a successful result.
     */
    private String WIKI_NOT_FOUND = "No Find";
    /**
     * Sentinel used both as the default of the locked-locale system property and as the
     * system_lang.txt content that means English.
     */
    private String EMPTY_LOCALE = "empty";
    /**
     * Compared with the context's package name; when they are equal, the constructor does not set
     * the locked locale.
     */
    private String INPUT_METHOD_NAME = "com.teltario.ime";
    private Context mContext;
    private String mUserLanguage;
    private String mLockedLocale;

    private boolean mIsOnlineData; // flag of online data
    private boolean mIsLocalData; // flag of local dictionary data
    private boolean mIsOnlineLoading; // flag of the online data loading status
    /**
     * BtnListener flips this flag, and onPageStarted reads it to pick the switch icon of the other
     * source.
     */
    private boolean mIsLocalDisplaying; // flag for the current status, local to remote or remote to local
    private boolean mIsPad; // flag of the current device is tablet or not
    private int mAsus_icon_selector;
    private int mWiki_icon_selector;
    private int mAsus_mark;
    private int mWiki_mark;
    private int mLayoutStyle; // positioning style, normal is 0. (full width = 1).
    /**
     * Boxes list from the latest lookupString call; a link clicked inside the shown page starts a
     * new lookup with it, so the popup keeps its placement.
     */
    private List<HashMap<String, String>> mCurList;
    private RelativeLayout mInnerDicLayout;
    private RelativeLayout mDicLayout;
    private WebView mDicView;
    private TextView mTxView;
    private ImageView mMarkView;
    private ImageButton mSwitchButton;
    private ProgressBar mProgress;
    private View mRuler;
    /**
     * When non-null, it receives an empty message whose what is mClientFinishCode or
     * mClientFailedCode at the end of a lookup.
     */
    private Handler mClientCallbackHandler;
    private int mClientFinishCode;
    private int mClientFailedCode;
    private HandlerThread mLookupThread;
    private Handler mDictionaryHandler;
    /**
     * Cached pool created only in setLayout; it runs the two online callables of each asynchronous
     * lookup.
     */
    private ExecutorService mExecutor;
    private ConnectivityManager mConnManager;
    private ContentStoreHelper mStoreHelper;
    /**
     * mLocalPara and mOnlinePara are written by DictionaryHandler on the lookup thread and read on
     * the UI thread by mHandler and BtnListener.
     */
    private Bundle mLocalPara;
    private Bundle mOnlinePara;
    private HashMap<String, String> mLanguageFileMap;
    /**
     * Key is the word language followed by the target language, e.g. "de" + "en" gives "deen". It
     * is concurrent because loader threads add entries while lookups read, and its monitor is the
     * load-completion signal used by checkDicFiles.
     */
    private Map<String, Integer> mLangInstanceMap;
    /**
     * Number of loader threads that have been started and not yet finished; incremented in
     * loadAllLibrary and decremented in XLoadLibrary.run.
     */
    private AtomicInteger mLoadCounter;
    /**
     * Milliseconds the lookup thread allows, counted from the start of the lookup, before it gives
     * up on the online futures.
     */
    private long mLookupTimeout;
    private static final String[] mWiki_Lang = { "en" }; // Only wiktionary support language

    /**
     * mWord, mWordLanguage and mTargetLanguage are set by lookupDictionary and read later by
     * getExplainResult and parseBySpeech, so those need a prior lookupDictionary call.
     */
    private String mWord;
    private String mWordLanguage;
    private String mTargetLanguage;
    /**
     * HTML of the last successful synchronous lookup; null until one succeeds, and getResult then
     * returns null.
     */
    public String mDictionaryResult;
    /**
     * Set in dicFilePathSetting from system_lang.txt; a value starting with "zh" switches
     * parseExplanation and getExplainResult to their Chinese variants.
     */
    public String mDictionaryType;  // language that is used to query english word(en/de)

    /**
     * Constructor
     *
     * @param context
     */
    public Dictionary (Context context) {
        // Defaults isPad to true and passes no layout, so setLayout is skipped and the views,
        // lookup thread and executor stay unset; lookupString relies on them, while the
        // synchronous lookup and list methods do not.
        this(context,true);
    }

    public Dictionary (Context context, boolean isPad) {
        // No layout is given, so only the dictionary loading and history store are set up.
        this(context, null, isPad);
    }

    public Dictionary (Context context, RelativeLayout dicLayout, boolean isPad){
        this(context, dicLayout, 0, isPad);
    }

    /**
     * Constructor
     *
     * @param context, dicLayout, layoutStyle, isPad (Support dictionary view)
     */
    public Dictionary (Context context, RelativeLayout dicLayout, int layoutStyle, boolean isPad) {
        mContext = context;
        mIsPad = isPad;
        // check the project is wwe or ww
        String productName = SystemProperties.get("ro.product.name");
        // The locked locale is set only on the two listed product names, and only when the caller
        // is not the input-method package.
        if (productName.equals("WWE_PadFone") || productName.equals("WW_PadFone")) {
            // Set the dictionary language, unless the IME itself queries the dictionary.
            if (!mContext.getPackageName().equals(INPUT_METHOD_NAME)) {
                setLockLocale();
            }
        }

        // Getting user language
        Locale userLocale = mContext.getResources().getConfiguration().locale;
        // Reduced to the language code, with the country appended in lower case for Chinese, e.g.
        // zh_TW becomes "zh-tw", the same form the pair keys in mLanguageFileMap use.
        mUserLanguage = wikiLang(userLocale);

        // The switch button's icons (the source it would switch to) and the marks beside the title
        mAsus_icon_selector = R.drawable.local_icon_selector;
        mWiki_icon_selector = R.drawable.wiki_icon_selector;
        mAsus_mark = R.drawable.local_mark;
        mWiki_mark = R.drawable.wiki_mark;

        // Dictionary pre-loading
        mLanguageFileMap = new HashMap<String, String>();
        mLangInstanceMap = new ConcurrentHashMap<String, Integer>();
        mLoadCounter = new AtomicInteger();
        // The variants file is loaded before any dictionary, and dicFilePathSetting skips it when
        // collecting dictionary files.
        mDictManager.loadVariant("/system/etc/dict/vars.ifo");
        // Must run after the maps and the counter exist because the loader threads write into
        // them; it returns without waiting for any load.
        loadAllLibrary();

        // With a layout, the WebView, lookup thread and executor are created now; otherwise only
        // the synchronous methods have their state.
        if (dicLayout != null) {
            setLayout(dicLayout, layoutStyle);
        }

        // Create an ContentStoreHelper to store history data
        mStoreHelper = new ContentStoreHelper(context);
    }

    /**
     * Setup components of the support dictionary layout based on different size, orientation and layout type
     */
    private void setLayout(RelativeLayout dicLayout, int layoutStyle) {
        mDicLayout = dicLayout;
        mLayoutStyle = layoutStyle;
        // A cached pool creates threads as needed, so the two callables of one lookup can run at
        // the same time.
        mExecutor = Executors.newCachedThreadPool();
        mConnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Web-View customized setting
        mDicView = new WebView(mContext);
        mDicView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mDicView.getSettings().setJavaScriptEnabled(true);
        mDicView.setBackgroundColor(Color.TRANSPARENT);
        // Every link in the shown page is handled here; shouldOverrideUrlLoading returns true, so
        // the WebView itself does not navigate.
        mDicView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // If.ogg, call MediaPlayer play it.
                if (url.startsWith("http://en.wiktionary.org/wiki/File")
                        && url.contains("ogg")) {
                    // An audio file link on a wiki page is played directly; the player is released
                    // on completion or when any step throws.
                    MediaPlayer mp = new MediaPlayer();
                    try {
                        mp.setDataSource(mContext, Uri.parse(url));
                        // prepare() is the synchronous variant, so the source is ready before
                        // start() runs.
                        mp.prepare();
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mp.start();
                    } catch (Exception e) {
                        Log.w("Dictionary","pronunciation sounds playing error:" + e);
                        mp.release();
                    }
                } else if (url.contains("wiktionary.org/wiki/") || url.contains("lookup")) {
                    String targetWord = null;
                    try {
                        // A wiki page link carries the word after "wiktionary.org/wiki/", the
                        // explanation's own links after "wikitionary://lookup".
                        int wikiPos = url.indexOf("wiktionary.org/wiki/");
                        targetWord = URLDecoder.decode(url.substring(wikiPos == -1 ? "wikitionary://lookup".length()
                                : wikiPos + "wiktionary.org/wiki/".length()), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // Reuses mCurList so the follow-up lookup keeps the current boxes.
                    lookupString(targetWord, mCurList, null, null);
                } else {
                    // Let the webView not to handle this.
                    Intent dicIntent = new Intent(Intent.ACTION_VIEW);
                    // Any other link goes to an external activity through ACTION_VIEW with the
                    // browsable category.
                    dicIntent.setData(Uri.parse(url));
                    dicIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    mContext.startActivity(dicIntent);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // getActiveNetworkInfo returns null when no network is active, which the checks
                // below allow for.
                NetworkInfo networkInfo = mConnManager.getActiveNetworkInfo();
                // The switch button shows only when both a local and an online outcome can exist.
                // The icon then shows the source the button would switch to.
                if (!Arrays.asList(mWiki_Lang).contains(mUserLanguage)) {
                    mSwitchButton.setVisibility(View.INVISIBLE);
                } else if ((networkInfo != null && networkInfo.isConnected()) || mIsOnlineData) {
                    if (mIsLocalData) {
                        mSwitchButton.setVisibility(View.VISIBLE);
                    } else {
                        mSwitchButton.setVisibility(View.INVISIBLE);
                    }
                }
                // The icon names the source the button would switch to, so it shows the wiki icon
                // while the local outcome is displayed.
                if(mIsLocalDisplaying){
                    mSwitchButton.setImageResource(mWiki_icon_selector);
                }else{
                    mSwitchButton.setImageResource(mAsus_icon_selector);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Online loading would control the status of the progress bar
                if (!mIsOnlineLoading || mIsLocalData) {
                    // While an online fetch is still running and no local outcome exists, the
                    // spinner stays on until the online page finishes.
                    mProgress.setVisibility(View.GONE);
                }
                try {
                    // The switch is enabled only once online data exists; with a local outcome
                    // alone there is nothing to switch to.
                    if (!mIsOnlineData) {
                        mSwitchButton.setEnabled(false);
                    } else {
                        mSwitchButton.setEnabled(true);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Setting the mLookupThread as the meseage loop handler.
        mLookupThread = new HandlerThread("wordLookup");
        // The lookup thread's looper drives DictionaryHandler, so dictionary and network work
        // stays off the UI thread; getLooper waits until the thread has started its loop.
        mLookupThread.start();
        final Looper loop = mLookupThread.getLooper();

        // Determine the orientation.
        Configuration config = mContext.getResources().getConfiguration();
        // Orientation is read once here and passed to LayoutHelper.posAdjustment each time an
        // outcome is displayed.
        mIsLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Loopping the dictionary
        mDictionaryHandler = new DictionaryHandler(loop);

        // Setting UI components
        mInnerDicLayout = new RelativeLayout(mContext);
        mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleLarge);
        mTxView = new TextView(mContext);
        mMarkView = new ImageView(mContext);
        mSwitchButton = new ImageButton(mContext);
        mSwitchButton.setOnClickListener(new BtnListener());
        mRuler = new View(mContext);

        // Layout setting
        LayoutHelper.layoutSetting(mContext, dicLayout, mInnerDicLayout, mProgress, mTxView, mMarkView,
            mSwitchButton, mRuler, mDicView);
    }

    /**
     * Lookup method, which accept wordLookup as target word,
     * and the options for popup (for adjusting the explanation display position).
     * The word would be lookup in separate thread.
     *
     * @param wordLookup, list, extraData, wordLanguage
     */
    public void lookupString (String wordLookup, List<HashMap<String, String>> list, String extraData, String wordLanguage) {
        // The popup is hidden, the previous page cleared and mCurList replaced before the input is
        // checked, so an empty word or empty list still leaves the popup hidden.
        if (DBG) Log.v("Dictionary","lookupString="+wordLookup
                        + " list="+list+ " extraData="+extraData + " wordLanguage="+wordLanguage);
        mDicLayout.setVisibility(View.INVISIBLE);
        mDicView.clearView();
        mCurList = list;

        // The boxes list must hold at least one map, since only its first element is sent.
        if (wordLookup == null || wordLookup.isEmpty() || list.size() <= 0)
            return;

        mLookupTimeout = 10000;

        Bundle lookupParameter = new Bundle();
        lookupParameter.putString("word", wordLookup);
        // Only the first box map travels with the request; displayOutcome passes it to
        // LayoutHelper.posAdjustment to place the popup.
        lookupParameter.putSerializable("boxes", list.get(0));
        lookupParameter.putString(Intent.EXTRA_TEXT, extraData);

        if (wordLanguage != null) {
            lookupParameter.putString("language", wordLanguage);
            // The pair key is the word language followed by the user language, e.g. "de" + "en"
            // gives "deen".
            Integer instance = mLangInstanceMap.get(wordLanguage.concat(mUserLanguage));
            if (instance != null) {
                mLookupTimeout = 10000; //local dictionary
            }
        }

        // What 0 is the only code DictionaryHandler acts on; a lookup still running checks
        // hasMessages(0) at several points and stops showing results once a newer request is
        // queued.
        if (DBG) Log.v("Dictionary","timeout="+mLookupTimeout);
        // send message which contains all data that needs in following process
        mDictionaryHandler.obtainMessage(0, lookupParameter).sendToTarget();
    }

    /**
     * By scanning dic file path, support all dictionary lookup.
     * ensc, scen, entc and tcen files are mapped to enzh-cn, zh-cnen, enzh-tw and zh-twen.
     */
    private void dicFilePathSetting () {
        // Dictionary files and the language and variant files are read from this fixed system
        // folder.
        File file = new File("/system/etc/dict/");

        if(file.exists()) {
            String[] dirs = file.list();
            for(int i = 0;i < dirs.length;i++) {
                // Any name containing ".ifo" counts except the variants file; the key is the name
                // without its last four characters, e.g. "ende.ifo" gives "ende".
                if (dirs[i].contains(".ifo") && !dirs[i].contains("vars")) {
                    String dicdir = dirs[i];
                    // Four short codes are renamed to the hyphenated Chinese form, e.g. "entc"
                    // becomes "enzh-tw", matching the user language wikiLang produces.
                    String language = dicdir.substring(0, dicdir.length()-4);
                    if (language.equals("ensc")) {
                        language = "enzh-cn";
                    } else if (language.equals("scen")) {
                        language = "zh-cnen";
                    } else if (language.equals("entc")) {
                        language = "enzh-tw";
                    } else if (language.equals("tcen")) {
                        language = "zh-twen";
                    }
                    // A later file that maps to the same key replaces the earlier path.
                    mLanguageFileMap.put(language, "/system/etc/dict/"+dicdir);
                }
            }
            // set the mDictionaryType as the input language of the user
            File sysLangInfo = new File("/system/etc/dict/system_lang.txt");
            // Every line of system_lang.txt is appended with no separator, so the file is expected
            // to hold one code.
            StringBuilder systemLang = new StringBuilder();
            try (FileInputStream inputStream = new FileInputStream(sysLangInfo)) {
                InputStreamReader sysLang = new InputStreamReader(inputStream, "utf-8");
                BufferedReader buff = new BufferedReader(sysLang);
                String line;
                while ( (line = buff.readLine()) != null) {
                    systemLang.append(line);
                }
            } catch (IOException e) {
                // A missing or unreadable file appends "en" to whatever had already been read.
                systemLang.append("en");
                Log.d("Dictionary", "Lack of system_lang.txt file");
                e.printStackTrace();
            } finally {
                // The finally block decides mDictionaryType in every case: "ww" gives "de" for a
                // German UI and "en" otherwise, EMPTY_LOCALE gives "en", and any other content,
                // such as "ja", is used as is.
                String lang = systemLang.toString();
                if (lang.equals("ww")) {
                    Locale userLocale = mContext.getResources().getConfiguration().locale;
                    mDictionaryType = (userLocale.getLanguage().equals("de")) ? "de":"en";
                } else if (lang.equals(EMPTY_LOCALE)) {
                    mDictionaryType = "en";
                } else {
                    mDictionaryType = systemLang.toString();
                }
            }
        } else {
            // With no folder, no keys are added and mDictionaryType is left unset.
            Log.w("Dictionary", "Do not find dict folder");
        }
    }


    /**
     * Rescans the folder and starts one thread per non-empty key; each thread gets mHandler and
     * the shared counter, and the call returns without waiting for any load.
     */
    public void loadAllLibrary () {
        dicFilePathSetting();
        for (Map.Entry<String, String> entry : mLanguageFileMap.entrySet()) {
            String key = entry.getKey();
            if (DBG) Log.d("Dictionary","loadAllLibrary loadPair="+key);
            if (!key.isEmpty()) {
                // Incremented before the thread starts, so that thread's decrement cannot come
                // before its own increment.
                mLoadCounter.incrementAndGet();
                Log.d("Dictionary", "inc count="+mLoadCounter.get());
                Runnable runnable = new XLoadLibrary(mHandler,
                    mLanguageFileMap.get(key), key, mLoadCounter);
                Thread thread = new Thread(runnable);
                thread.start();
                // Marks the set as loading, so the next lookup first waits in checkDicFiles.
                mHasLoaded = false;
            }
        }
    }

    /**
     * By using XComeDictionarygrammar for searching the word
     * @param wordLookup
     * @param wordLanguage
     * @param lookupParameter
     */
    private boolean lookupStringInXcome (String wordLookup, String wordLanguage, Bundle lookupParameter) {
        // Uses the user language as the target, so a German word with an English user looks in
        // "deen".
        return lookupStringInXcome(wordLookup, wordLanguage, mUserLanguage, lookupParameter);
    }

    /**
     * On success it writes "outcome", a full HTML page, and "result", the headword without a
     * trailing number, into lookupParameter and returns true. A null word or bundle returns false,
     * a null word language becomes mUserLanguage, and a null target becomes "en".
     */
    public boolean lookupStringInXcome (String wordLookup, String wordLanguage, String userLanguage, Bundle lookupParameter) {
        if(DBG)
            Log.d("Dictionary","lookupStringInXcome wordLookup=["+wordLookup+"]");

        if (wordLookup == null) {
            Log.i("Dictionary", "lookupStringInXcome wordLookup==null");
            return false;
        }
        if (lookupParameter == null) {
            Log.i("Dictionary", "lookupStringInXcome lookupParameter==null");
            return false;
        }
        if (wordLanguage == null) {
            wordLanguage = mUserLanguage;
        }
        // The target language defaults to English
        if (userLanguage == null) {
            userLanguage = "en";
        }

        String outcome = "";
        XDictWord xWord = new XDictWord();
        String result = "";
        int oneBasedIndex;

        // Blocks for up to five seconds while loader threads are still pending.
        if (!mHasLoaded) {
            checkDicFiles();
        }
        // A pair with no loaded dictionary, or one that loaded with zero words, fails here.
        Integer lookupDict = mLangInstanceMap.get(wordLanguage.concat(userLanguage));
        if (lookupDict == null) {
            Log.i("Dictionary", "lookupDict=null");
            return false;
        }
        // A zero return takes the direct branch below and any other value the numbered-headword
        // branch; in both, xWord holds a headword and its one-based index.
        int find = mDictManager.searchByString(lookupDict, wordLookup, xWord);
        if(DBG)
            Log.d("Dictionary", "find="+find+"  word="+xWord.getWord() + "  bookname="+xWord.getFromBookName());
        result = xWord.getWord();
        List<String> contentList = new ArrayList<String>();
        if (find != 0) {
            // Only numbered headwords such as "word 1", "word 2" are accepted here
            String xcomeWord = xWord.getWord();
            // Looking up "bank" when the returned headword is "bank 1" passes: the part before the
            // first space equals the word ignoring case.
            int spaceIndex = xcomeWord.indexOf(" ");
            if (spaceIndex < 0 || !xcomeWord.substring(0, spaceIndex).equalsIgnoreCase(wordLookup)) {
                return false;
            }
            oneBasedIndex = xWord.getIndex();
            if(!followByNumber(xcomeWord)){
                // A headword like "bank account" has a space but no number, so the next entry is
                // tried; it must start with both the word as given and its lowercase form, and be
                // numbered.
                xcomeWord = mDictManager.getHeadwordByIndex(lookupDict, ++oneBasedIndex);
                if(!xcomeWord.startsWith(wordLookup.toLowerCase()) || !xcomeWord.startsWith(wordLookup) || !followByNumber(xcomeWord))
                    return false;
            }
            // Collects consecutive numbered entries such as "bank 1" and "bank 2" until the next
            // headword is not numbered or its base differs; result ends as the last matched
            // headword, later trimmed to "bank".
            do {
                outcome = mDictManager.getDetailByIndex(lookupDict, oneBasedIndex);
                contentList.add(parseExplanation(outcome));
                result = mDictManager.getHeadwordByIndex(lookupDict, oneBasedIndex);
                xcomeWord = mDictManager.getHeadwordByIndex(lookupDict, ++oneBasedIndex);
            } while (followByNumber(xcomeWord) &&
                         xcomeWord.substring(0, xcomeWord.indexOf(" ")).equalsIgnoreCase(wordLookup));
        } else { // find == 0
            String xcomeWord = xWord.getWord();
            // An exact match, or a match of the lowercase form, uses the explanation already in
            // xWord, and result keeps the found headword.
            if (wordLookup.equals(xWord.getWord()) || wordLookup.toLowerCase().equals(xWord.getWord())) {
                contentList.add(parseExplanation(xWord.getExplanation()));
            } else {
                oneBasedIndex = xWord.getIndex();

                // search to the word with the correct upper/lower case or $tense
                if (isUpper(xcomeWord) &&
                        !xcomeWord.equals(wordLookup) &&
                        !xcomeWord.equals(wordTenseTrimmer(wordLookup))) {
                    // An all-caps headword that differs from the word and from its tense-trimmed
                    // form, such as "US" found for "us", sends the search forward to the matching
                    // lowercase entry; -1 means none was found.
                    oneBasedIndex = getCorrectIndex(lookupDict, wordLookup, xWord.getIndex());
                    if(oneBasedIndex == -1){
                        return false;
                    }
                }

                // return word explanation of the correct word
                result = mDictManager.getHeadwordByIndex(lookupDict, oneBasedIndex);
                // The entry at oneBasedIndex is added first; each following headword that equals
                // the word ignoring case, once a trailing number is removed, adds another entry.
                do {
                    outcome = mDictManager.getDetailByIndex(lookupDict, oneBasedIndex);
                    contentList.add(parseExplanation(outcome));
                } while (numberTrimmer(mDictManager.getHeadwordByIndex(lookupDict, ++oneBasedIndex))
                    .equalsIgnoreCase(wordLookup));

                if(contentList.isEmpty()) {
                    return false;
                }
            }
        }

        // Each entry is followed by two line breaks inside one styled page; retrieveContent later
        // cuts at the exact "<body>\n" and "</body>\n" markers written here.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<head>\n");
        buffer.append("<style type=\"text/css\"> body{height:100%;margin:0 .5em 0 0;padding:0;}</style>\n");
        buffer.append("<style type=\"text/css\"> ol{line-height:1.5em;margin:.3em 0 0 2em;padding:0;}</style>\n");
        buffer.append("<style type=\"text/css\"> hr{height:1px;color:#aaa;background-color:#aaa;border:0;margin:.3em 0 1em 0} </style>\n");
        buffer.append("<style type=\"text/css\"> #firstHeading{padding-top:0;margin-top:0;padding-top:0;margin-bottom:0.1em;line-height:1.2em;font-size:1.6em;padding-bottom:0; font-weight: bold;} </style>\n");
        buffer.append("<style type=\"text/css\"> #pronunce{color:#000000} </style>\n");
        buffer.append("</head>\n");

        buffer.append("<body>\n");
        if (contentList.size() > 0) {
            for (String content : contentList) {
                buffer.append(content);
                buffer.append("<br /><br />");
            }
        }
        buffer.append("</body>\n");
        outcome = buffer.toString();
        lookupParameter.putString("outcome", outcome);
        // Stores the headword without a trailing number, e.g. "bank 2" becomes "bank".
        lookupParameter.putString("result", numberTrimmer(result));
        return true;
    }

    /**
     * Walks forward one index per recursive call until a headword, with a trailing number removed,
     * equals lookupWord ignoring case, and returns that index. It returns -1 once a headword's
     * first character differs from lookupWord's lowercase first character, e.g. from "US" toward
     * "us", a next headword "ux" keeps going and "va" stops.
     */
    private int getCorrectIndex(int lookupDict, String lookupWord, int nowIndex) {
        String nextWord = mDictManager.getHeadwordByIndex(lookupDict, ++nowIndex);
        if(!numberTrimmer(nextWord).equalsIgnoreCase(lookupWord)){
            // The first-character test compares against lowercase, so a next headword starting
            // with a capital also ends the walk with -1.
            if(nextWord.charAt(0) != lookupWord.toLowerCase().charAt(0)){
                return -1;
            }
            nowIndex = getCorrectIndex(lookupDict, lookupWord, nowIndex);
        }
        return nowIndex;
    }

    /**
     * True only when the character right after the first space is a digit: "bank 2" gives true,
     * while "bank account" and "bank" give false.
     */
    private boolean followByNumber(String xcomeWord){
        int spaceIndex = xcomeWord.indexOf(" ");
        boolean getNumber = false;
        if (spaceIndex >= 0){
            Log.d("Dictionary", "xcomeWord.substring(spaceIndex+1)="+xcomeWord.substring(spaceIndex+1));
            if(Character.isDigit(xcomeWord.charAt(spaceIndex+1))){
                getNumber = true;
            }
        }

        return getNumber;
    }

    /**
     * Examples: "walked" becomes "walk", "carried" becomes "carry" and "walking" becomes "walk"; a
     * word with none of the suffixes comes back unchanged.
     */
    private String wordTenseTrimmer(String word) {
        for (String suffix : mSuffixes) {
            if (word.endsWith(suffix)) {
                word = word.substring(0, word.length() - suffix.length());
                if (suffix.equals("ies") || suffix.equals("ied")) {
                    word = word.concat("y");
                }
                break;
            }
        }
        return word;
    }

    /**
     * Drops the last space-separated token when it parses as an int: "bank 2" gives "bank", while
     * "bank account" is returned unchanged.
     */
    private String numberTrimmer(String result) {
        int spaceIndex = result.lastIndexOf(" ");
        String alphabets = result.substring(spaceIndex+1);
        try {
            Integer.parseInt(alphabets);
            result = result.substring(0, spaceIndex);
        } catch (NumberFormatException e) {
            // It's not a number
        }
        return result;
    }

    /**
     * Parse explanation
     *
     * @param explanation which obtain from outcome
     */
    private String parseExplanation (String explanation) {
        String html = "";
        // mDictionaryType must be set; a value starting with "zh" selects the Chinese layout
        // parser.
        if (mDictionaryType.startsWith("zh")) {
            html = parserToHtmlForZh(explanation);
        } else {
            html = parserToHtml(explanation);
        }
        if (DBG) Log.d("Dictionary", "Dictionary::parseExplanation explanation= "+ html);
        return html;
    }

    private String parseExplanation (String wordLookup, String explanation, String wordLanguage, String targetLanguage) {
        if (DBG) Log.d("DictType", "mDictionaryType=" + mDictionaryType);
        // Unlike the one-argument form, the languages pick the parser inside ParseManager rather
        // than mDictionaryType.
        String html = ParseManager.parseExplanation(wordLookup, explanation, wordLanguage, targetLanguage);
        if (DBG) Log.d("Dictionary", "Dictionary::parseExplanation explanation= "+ html);
        return html;
    }

    /**
     * Parse the explanation to HTML format
     *
     * @param explanation
     */
    private String parserToHtml (String explanation) {
        if(DBG) Log.d("Trace", ""+explanation);
        String html = explanation;

        // List items are built first by parseNewLine, then each parser call turns successive pairs
        // of one marker character into the given open and close tags; the comments beside some
        // calls name what the pair encloses.
        html = parseNewLine(html, (char) 8689);
        html = parser(html, (char) 8691, "<!--[", "]-->");
        html = parser(html, (char) 8690, "<i>", "</i>");
        html = parser(html, (char) 8688, "<b><i>", "</i></b>");
        html = parser(html, (char) 8623, "<u>", "</u>");
        // A pair of "&&" markers becomes struck-through text.
        html = parser(html, "&&", "<strike>", "</strike>");
        html = parser(html, (char) 8693, "<br /><br /><font color=\"#ff0000\"><i>", "</i></font>"); // tense
        html = parser(html, (char) 8692, "<font color=\"#C08050\"><b>", "</b></font>"); // /pronouncing/
        // A doubled marker character left after the paired replacements becomes a line break.
        html = html.replaceAll("\u21f6\u21f6", "<br />");
        // Runs last, because the breaks it removes are produced by the replacements above.
        html = parseAdjustment(html);
        if(DBG) Log.v("Dictionary","Dictionary::parserToHtml explanation= "+html);
        return html;
    }

    private String parserToHtmlForZh (String explanation) {

        String html = explanation;
        // Each line is wrapped in "$" pairs, and parser appends one extra newline first so the
        // last line is also enclosed; parserToHtmlZh later splits on "$".
        html = parser(html, '\n', "$", "$");    // Chinese explanation by level
        html = parser(html, (char) 8689, "%", "%");    // /pronouncing/
        // Drops "%" markers that are not next to digits, keeping those that parserToHtmlZh uses to
        // start numbered senses.
        html = parserToOriginal(html, "%");
        html = parser(html, (char) 8692, "<font color=\"#ff0000\">", "</font>"); // tense
        html = parser(html, (char) 8690, "<i>", "</i>");   // pronunciation
        html = parser(html, "&&", "<strike>", "</strike>");
        html = parser(html, (char) 8691, "[", "]");   // part of speech
        // Must run last: it relies on the "$", "%", "[" and "<font" forms produced above.
        html = parserToHtmlZh(html);
        return html;
    }

    /**
     * Parse the explanation to HTML format
     *
     * @param definition
     */

    private String parserToHtmlZh (String definition) {
        // Empty pieces between adjacent "$" are skipped, so "$a$$b$" yields the pieces "a" and
        // "b".
        String[] strArray = definition.split("\\$"); // Targeting : $1$$2$$3$

        int partOfSpeech = 0;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < strArray.length; i++) {
            String tmp = strArray[i];
            if (!tmp.isEmpty()) {
                // A piece starting with "%" closes the previous list item and opens a new one with
                // the text after the second "%".
                if (tmp.startsWith("%")) { // Add the word level
                    tmp = tmp.substring(tmp.indexOf("%", 1) + 1);
                    buffer.append("</li>");
                    buffer.append("<li>");
                    buffer.append(tmp);
                } else if (!tmp.startsWith("<font") && tmp.length() > 1)  {

                    // A piece starting with "[" is a part of speech and goes on a new line instead
                    // of into a list item.
                    if (!tmp.startsWith("[")) {
                        // A letter followed by a non-letter, such as "a.", is appended inline
                        // after a space; pieces starting with a space, a dash or "*", or
                        // containing "%", are dropped.
                        if (Character.isLetter(tmp.charAt(0)) && !Character.isLetter(tmp.charAt(1))) {
                            buffer.append(" ");
                            buffer.append(tmp);
                        } else if (tmp.startsWith(" ") || tmp.startsWith("—") || tmp.startsWith("*")) {

                        } else if (-1 != tmp.indexOf("%")) {

                        } else {
                            buffer.append("</li>");
                            buffer.append("<li>");
                            buffer.append(tmp);
                        }
                    } else {
                        partOfSpeech++;
                        buffer.append("<br/>");
                        buffer.append(tmp);
                    }


                } else {
                    // A piece starting with "<font", or only one character long, closes the
                    // current list and starts a new one between line breaks.
                    buffer.append("</li></ol><ol>");
                    buffer.append("<br/>");
                    buffer.append(tmp);
                    buffer.append("<br/>");
                }
            }
        }
        return buffer.toString().replaceAll("%", "");
    }

    /**
     * Remove the tag, unless it stands next to a digit
     *
     * @param definition,tag
     */
    private String parserToOriginal (String definition, String tag) {
        // Treats tag as one character. A tag is removed unless a digit stands two places before it
        // or right after it; a tag at position 0 is removed unconditionally, and at position 1 the
        // character before it is checked. For "x1 %2" the tag is kept, while in "ab%cd" it is
        // removed.
        int pos = 0;
        StringBuffer output = new StringBuffer();
        boolean do_replace = false;
        do {
            // After a kept tag the search restarts one past it; after a removal it restarts at the
            // same position, because the text has shifted left by one.
            pos = definition.indexOf(tag, pos + (do_replace ? 1 : 0));
            if (-1 == pos) {
                return definition;
            }

            // The rebuilt text replaces definition on every pass, and the loop ends only when no
            // further tag is found.
            if (0 != pos && 1 != pos) {
                if (!Character.isDigit(definition.charAt(pos - 2)) && !Character.isDigit(definition.charAt(pos + 1))) {
                    output.append(definition.substring(0, pos));
                    output.append(definition.substring(pos + 1));
                    do_replace = false;
                } else {
                    output.append(definition);
                    do_replace = true;
                }
            } else if (1 == pos) {
                if (!Character.isDigit(definition.charAt(pos - 1)) && !Character.isDigit(definition.charAt(pos + 1))) {
                    output.append(definition.substring(0, pos));
                    output.append(definition.substring(pos + 1));
                    do_replace = false;
                } else {
                    output.append(definition);
                    do_replace = true;
                }
            } else {
                output.append(definition.substring(1));
                do_replace = false;
            }

            definition = output.toString();
            // Clear the StringBuffer
            output.delete(0, output.length());
        } while (true);
    }

    /**
     * Common parser
     *
     * @param definition, tag, startPattern, endPattern
     */
    private String parser (String definition, String tag, String startPattern, String endPattern) {
        // Each pass wraps the first two occurrences of tag: the enclosed text starts one character
        // after the first occurrence and the rest resumes one character after the second. With a
        // one-character tag "|", "x|a|y|b" becomes "x<i>a</i>y|b". An unpaired last tag stays, and
        // the patterns must not contain tag or the loop keeps finding it.
        int pos = 0;
        // A newline tag gets one more newline appended, so a final line without a closing newline
        // is still enclosed.
        if (tag.equals(Character.toString((char) 10))) {
            definition = definition.concat(tag);
        }

        while (true) {
            pos = definition.indexOf(tag);
            if (-1 == pos) {
                return definition;
            }
            int startPos = pos;
            pos = definition.indexOf(tag, pos + 1);
            if (-1 == pos) {
                return definition;
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append(definition.substring(0, startPos));
            buffer.append(startPattern);
            buffer.append(definition.substring(startPos + 1, pos));
            buffer.append(endPattern);
            if (definition.length() > pos + 1) {
                buffer.append(definition.substring(pos + 1));
            }
            definition = buffer.toString();
        }
    }

    private String parser (String definition, char tag, String startPattern, String endPattern) {
        return parser(definition, Character.toString(tag), startPattern, endPattern);
    }

    /**
     * Parsing multiple sense.
     *
     * @param definition, tag
     */
    private String parseNewLine (String definition, char tag) {
        // The text between each pair of tags is dropped. The first pair opens "\n<ol>\n<li>", and
        // each later pair closes the previous item and opens a new one. An unpaired last tag stays
        // as it is. A list still open at the end is closed with "</li></ol>".
        int pos = 0;
        boolean isFirst = true;
        do {
            pos = definition.indexOf(tag);
            if (-1 == pos) {
                break;
            }

            int secondPos = definition.indexOf(tag, pos + 1);
            if (-1 == secondPos) {
                break;
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(definition.substring(0, pos));
            if (isFirst) {
                buffer.append("\n<ol>");
                isFirst = false;
            } else {
                buffer.append("</li>");
            }
            buffer.append("\n<li>");

            // When the note marker comes after the second tag and before the next tag, the item
            // ends there: the list is closed with a break and isFirst is reset, so the next pair
            // opens a new list. With no later tag, indexOf returns -1 and the note branch is
            // skipped.
            int note = definition.indexOf((char) 8691, secondPos + 1);
            if (note != -1 && note < definition.indexOf(tag, secondPos + 1)) {
                buffer.append(definition.substring(secondPos + 1, note));
                buffer.append("</li></ol><br />");
                buffer.append(definition.substring(note));
                isFirst = true;
            } else if (definition.length() > secondPos + 1) {
                buffer.append(definition.substring(secondPos + 1));
            }
            definition = buffer.toString();
        } while (true);

        StringBuffer buffer = new StringBuffer();
        buffer.append(definition);
        if (!isFirst) {
            buffer.append("</li></ol>");
        }
        if (DBG) Log.d("Dictionary", "Dictionary::parseNewLine(String definition, char tag) definition = "+ definition);
        return buffer.toString();
    }

    /**
     * Avoid to append extra <br /> for POS
     */
    private String parseAdjustment (String definition) {
        // The pattern's text is passed to replaceAll, so it is still a regex: a lone "]" matches
        // itself and "\n" matches a newline; the two breaks after a closing bracket span are
        // removed.
        Pattern reg = Pattern.compile("]</span>\\n<br /><br />");
        return definition.replaceAll(reg.toString(), "]</span>\n");
    }

    /**
     * Make called web-request
     *
     * @param para, future, milliseconds
     */
    private boolean lookupStringOnWeb (Bundle para, Future<HashMap<String, String>> future, long milliseconds) {
        // Blocks for up to milliseconds on the future and cancels it in every case. It returns false
        // and leaves para as it was when no outcome arrives, on timeout, or on interruption.
        String outcome = null;
        String result = null;
        try {
            HashMap<String, String> webResult = future.get(milliseconds, TimeUnit.MILLISECONDS);
            outcome = webResult.get("outcome");
            // A result that is present is trimmed; when either key is missing the generic catch
            // below handles the exception.
            result = webResult.get("result").trim();
        } catch (TimeoutException e) {
            Log.i("Dictionary", "lookupStringOnWeb TIMEOUT");
        } catch (InterruptedException ie) {
            Log.i("Dictionary", "InterruptedException!! (cancelLookup)");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cancelling a future that has already completed has no effect, so this is harmless
            // after success.
            future.cancel(true);
        }

        if (outcome == null) {
            return false;
        }
        para.putString("outcome", outcome);
        para.putString("result", result);
        return true;
    }

    /**
     * Sets the passed views appropriately
     *
     * @param para The bundle holding the boxes and the outcome
     */
    private void displayOutcome (Bundle para) {
        // With no boxes in the bundle nothing is positioned or shown.
        HashMap boxes = (HashMap)para.getSerializable("boxes");
        String outcome = para.getString("outcome");
        if (OUTPUT) {
            try{
                FileOutputStream o = new FileOutputStream("/data/data/outcome");
                o.write(outcome.getBytes());
                o.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("Trace", "write out");
        }
        if (boxes != null) {
            mProgress.setVisibility(View.VISIBLE);
            LayoutHelper.posAdjustment(mContext, mInnerDicLayout, mDicLayout, boxes, mIsLandscape,
                mIsPad, mLayoutStyle);
            // A bundle without an outcome, such as mOnlinePara before the fetch ends, shows the
            // popup with only the spinner.
            if (outcome!=null) {
                mProgress.setVisibility(View.VISIBLE);
                String url = para.getString("url");
                mDicView.loadDataWithBaseURL(url, outcome, "text/html", "UTF-8", "about:blank");
            }
            if (DBG) Log.v("Dictionary","displayOutcome: Visible");
            // The popup becomes visible before the page finishes loading; onPageFinished hides the
            // spinner later.
            mDicLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Classes used by mExecutor
     *
     * Two threads are made: buffer to get a temporal view and another one
     * to query the resource.
     */
    class FetchDataBuffer implements Callable<HashMap<String, String>> {
        /**
         * Its call returns a map holding only "url", so lookupStringOnWeb gets no outcome from it
         * and the waiting loop moves on to the next future.
         */
        String wordLookup;
        public FetchDataBuffer(String wordLookup) {
            this.wordLookup = wordLookup;
        }

        @Override
        public HashMap<String, String> call() {
            HashMap<String, String> ret = new HashMap<String, String>();
            ret.put("url", "en.Wikitionary");
            return ret;
        }
    }
    class FetchDataOnWeb implements Callable<HashMap<String, String>> {
        String wordLookup;
        public FetchDataOnWeb(String wordLookup) {
            this.wordLookup = wordLookup;
        }

        @Override
        public HashMap<String, String> call() {
            // Runs fetchData on an executor thread; result is the word as passed, which
            // DictionaryHandler lowercases.
            HashMap<String, String> ret = new HashMap<String, String>();
            ret.put("url", "en.Wikitionary");
            ret.put("outcome", fetchData(wordLookup));
            ret.put("result", wordLookup);
            return ret;
        }
    }

    /**
     * Loads one dictionary file on its own thread and registers it under langPair only when it has
     * words; the counter is decremented on both paths, including a missing or empty file.
     */
    class XLoadLibrary implements Runnable {
        private Handler handler = null;
        private String dictFile = null;
        private String langPair = null;
        private AtomicInteger counter;
        private int dictInstance;

        public XLoadLibrary(Handler handler, String dictFile, String langPair, AtomicInteger counter) {
            this.handler = handler;
            this.dictFile = dictFile;
            this.langPair = langPair;
            this.counter = counter;
        }

        @Override
        public void run() {

            File file = new File(dictFile);
            if (file.exists() && file.length()!=0) {
                dictInstance = mDictManager.loadDictionary(dictFile);
                int dictWordCount = mDictManager.getDictSize(dictInstance);
                if (DBG) {
                    StringBuffer book = new StringBuffer();
                    book.append("Dict:[")
                        .append(mDictManager.getDictBookName(dictInstance))
                        .append("] ");
                    book.append("(Words:").append(dictWordCount).append(") ");
                    Log.i("Dictionary", book.toString());
                }

                // A dictionary that loads with zero words is not registered, so lookups for that
                // pair return false.
                if (dictWordCount == 0) {
                    Log.w("Dictionary", "Target language pair:" + langPair + " loading falied");
                } else {
                    mLangInstanceMap.put(langPair, dictInstance);
                    if (DBG) Log.v("Dictionary","mLangInstanceMap.put langPair="+langPair+" dictInstance"+dictInstance);
                }
                // The thread that brings the counter to zero sets mHasLoaded and notifies under
                // the map's monitor, as Object.notify requires; this pairs with the wait in
                // checkDicFiles.
                if (counter.decrementAndGet() == 0) {
                    synchronized (mLangInstanceMap) {
                        mLangInstanceMap.notify();
                        mHasLoaded = true;
                    }
                }
                Log.d("Dictionary", "dec count="+mLoadCounter.get());
            } else {
                Log.w("Dictionary", "Target language pair:" + langPair + " missing dictionary files");
                if (counter.decrementAndGet() == 0) {
                    synchronized (mLangInstanceMap) {
                        mLangInstanceMap.notify();
                        mHasLoaded = true;
                    }
                }
                Log.d("Dictionary", "no dec count="+mLoadCounter.get());
            }
        }
    }

    class DictionaryHandler extends Handler {
        DictionaryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The request bundle becomes mLocalPara, and mOnlinePara starts as a copy, so both
            // carry the same word and boxes while outcomes are written separately.
            mLocalPara = (Bundle) msg.obj;
            mOnlinePara = new Bundle(mLocalPara);
            boolean isFinished = false;

            List<Future<HashMap<String, String>>> futureList;
            long waitTime;
            switch (msg.what) {
            case 0: {
                String wordLookup = mLocalPara.getString("word");
                String wordLanguage = mLocalPara.getString("language");
                // Both flags are reset before the attempt so that onPageStarted and the switch
                // button reflect only this lookup.
                mIsOnlineData = false;
                mIsLocalData = false;
                if (!wordLookup.equals("")) {
                    Log.d("Dictionary", "LOOKUP_WORD start word=" + wordLookup + " wordLanguage=" + wordLanguage);

                    NetworkInfo networkInfo = mConnManager.getActiveNetworkInfo();
                    futureList = new ArrayList<Future<HashMap<String, String>>>();

                    Future<HashMap<String, String>> futureOnWeb;
                    Callable<HashMap<String, String>> fetchFutureWeb;
                    // The online fetch is tried only on an active connection and only for an
                    // English user language.
                    if ((networkInfo != null) && (networkInfo.isConnected()) &&
                            ("en".equalsIgnoreCase(mUserLanguage))) {
                        // Nothing is submitted if a newer request is already queued.
                        if (!hasMessages(0)) {
                            fetchFutureWeb = new FetchDataBuffer(wordLookup);
                            futureOnWeb = mExecutor.submit(fetchFutureWeb);
                            futureList.add(futureOnWeb);

                            fetchFutureWeb = new FetchDataOnWeb(wordLookup.toLowerCase());
                            futureOnWeb = mExecutor.submit(fetchFutureWeb);
                            futureList.add(futureOnWeb);
                        }
                    } else {
                        // Message 4 hides the switch button on the UI thread.
                        mHandler.obtainMessage(4).sendToTarget(); //no network
                    }
                    // Deadline for the online part of the lookup
                    waitTime = System.currentTimeMillis() + mLookupTimeout;

                    /* 1. Trying to parse word in local dictionary. */
                    //1.1  X-COME
                    if ((wordLanguage != null) && (!hasMessages(0)) &&
                                (lookupStringInXcome(wordLookup, wordLanguage, mLocalPara))) {

                    } else if ((wordLanguage != null) && (!hasMessages(0)) &&
                                (lookupStringInXcome(wordTenseTrimmer(wordLookup), wordLanguage, mLocalPara))){

                    } else {
                        // The map's iteration order is unspecified, so when several pairs could
                        // answer, which one wins is not fixed.
                        Iterator it = mLangInstanceMap.entrySet().iterator();
                        // Reached when wordLanguage is null, a newer request is queued, or the
                        // exact and tense-trimmed attempts in wordLanguage both failed; it tries
                        // each loaded pair whose target part contains the user language and stops
                        // at the first that answers.
                        while(it.hasNext()){
                            Map.Entry entry = (Map.Entry)it.next();
                            String key = (String)entry.getKey();
                            if (DBG) Log.v("Dictionary", "key="+key + " mUserLanguage="+mUserLanguage);
                            if ( key.substring(2).contains(mUserLanguage))  {
                                // The source language is the text before the user language, found
                                // from index 2: key "zh-twen" with user "en" gives "zh-tw", and
                                // "deen" gives "de".
                                String testLang = key.substring(0, key.indexOf(mUserLanguage, 2));
                                if (DBG) Log.v("Dictionary", "key="+key + "testLang="+testLang);
                                if (lookupStringInXcome(wordLookup, testLang, mLocalPara)) {
                                    break;
                                } else if (lookupStringInXcome(wordTenseTrimmer(wordLookup), testLang, mLocalPara)) {
                                    break;
                                }
                            }
                        }
                    }

                    // A local outcome with no newer request queued is shown at once, with the
                    // local mark and the headword as title, then recorded in history.
                    if (!hasMessages(0) && mLocalPara.getString("outcome") != null) {
                        mIsLocalData = true;
                        mIsLocalDisplaying = true;
                        mHandler.obtainMessage(1, mLocalPara).sendToTarget();
                        mHandler.obtainMessage(5,mAsus_mark,0,mLocalPara.get("result")).sendToTarget();
                        mStoreHelper.storeHistory(wordLookup, wordLanguage);
                        if (mClientCallbackHandler != null) {
                            mClientCallbackHandler.obtainMessage(mClientFinishCode).sendToTarget();
                        }
                    } else if (!futureList.isEmpty()) { // Needs to go online
                        // Showing the loadingLayout firstly
                        mHandler.obtainMessage(5,mWiki_mark,0,"Loading...").sendToTarget();
                        // The popup opens with the "Loading..." title and the wiki mark;
                        // mOnlinePara has no outcome yet, so only the spinner shows.
                        mHandler.obtainMessage(1, mOnlinePara).sendToTarget();
                    }

                    // onPageFinished reads this flag to keep the spinner visible while the fetch
                    // runs.
                    mIsOnlineLoading = true;
                    // Waits for loading the data online and displays it if it is necessary
                    for (Future<HashMap<String, String>> f : futureList) {
                        // Each future gets what remains of the deadline set before the local
                        // lookup, at least 1 ms: with a 10000 ms budget and a local lookup taking
                        // 3000 ms, the first future may wait about 7000 ms.
                        long delay = waitTime - System.currentTimeMillis();
                        delay = (delay > 1) ? delay : 1;
                        // The buffer future has no outcome and returns false, so the fetch future
                        // decides whether online data exists.
                        if (!hasMessages(0) && (lookupStringOnWeb(mOnlinePara, f, delay))) {
                            mIsOnlineData = true;
                            // show the Wiki icon and content if the page displays successfully
                            mHandler.obtainMessage(2, mOnlinePara).sendToTarget();
                            break;
                        }
                    }
                    mIsOnlineLoading = false; // finished online resource loading
                    // cancel all the searches
                    for (Future<HashMap<String, String>> f : futureList) {
                        // Futures still running, such as one skipped after a success, are
                        // cancelled here.
                        f.cancel(true);
                    }

                    // if no outcome, then give a message to notify the client
                    if (mLocalPara.getString("outcome") != null || mOnlinePara.getString("outcome") != null) {
                        // The lookup counts as finished if either source produced an outcome, even
                        // if only the local one is on screen.
                        isFinished = true;// finish
                    }
                    if (!isFinished) {
                        Log.d("Dictionary", "LOOKUP_WORD end no outcome");
                        // Message 3 hides the popup on the UI thread.
                        mHandler.obtainMessage(3).sendToTarget();
                        if (mClientCallbackHandler != null) {
                            mClientCallbackHandler.obtainMessage(mClientFailedCode).sendToTarget();
                        }
                    }
                }
                break; } // end of case LOOKUP_WORD
            default:
                    break;
            } // end of switch
        }
    }
    /*
     * UI thread handler: shows outcomes and updates the title, mark and switch button
     */
    private final Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Field initializers run before the constructor body, so this handler exists when
            // loadAllLibrary passes it; created without a looper, it runs on the constructing
            // thread. Codes: 1 shows a bundle, 2 an online outcome, 3 hides the popup, 4 hides the
            // switch, 5 sets the title and mark.
            switch (msg.what) {
            case 1:
                displayOutcome((Bundle) msg.obj);
                break;
            case 2:
                if (DBG) Log.d("Dictionary", "Enable ICON");
                // Enabled even when a local outcome is shown, so the user can switch to the online
                // page.
                mSwitchButton.setEnabled(true);
                // Only when no local outcome exists is the online one shown, with its headword as
                // title and the wiki mark.
                if (!mIsLocalData) {
                    mIsLocalDisplaying=false;
                    displayOutcome((Bundle) msg.obj);
                    String result = mOnlinePara.getString("result");
                    TextPaint textPaint = mTxView.getPaint();
                    float titleWidth = textPaint.measureText(result);
                    // A title wider than the view is cut to six characters plus "...", e.g.
                    // "extraordinary" becomes "extrao...".
                    if((int)titleWidth>mTxView.getWidth()){
                        result = result.substring(0, 6)+"...";
                        mTxView.setText(result);
                    }else{
                        mTxView.setText(result);
                    }
                    mMarkView.setImageResource(mWiki_mark);
                    // Supporting customized callback functions
                    if (mClientCallbackHandler != null) {
                        mClientCallbackHandler.obtainMessage(mClientFinishCode).sendToTarget();
                    }
                }
                break;
            case 3:
                {
                    // Hides the popup when neither source produced an outcome.
                    mDicLayout.setVisibility(View.INVISIBLE);
                    break;
                }
            case 4:
                {
                    mSwitchButton.setVisibility(View.INVISIBLE);
                    break;
                }
            case 5:
                {
                    // arg1 carries the mark's drawable id and obj the title text.
                    mTxView.setText((String) msg.obj);
                    mTxView.setTextSize(18);
                    mMarkView.setImageResource(msg.arg1);
                    break;
                }
            default:
                break;
            }
        }
    };

    class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // The button is hidden and disabled until the new page loads; onPageStarted and
            // onPageFinished restore it.
            mSwitchButton.setVisibility(View.INVISIBLE);
            mSwitchButton.setEnabled(false);
            // Shows the bundle of the other source with its headword and mark.
            if (mIsLocalDisplaying) {
                mHandler.obtainMessage(1, mOnlinePara).sendToTarget();
                mHandler.obtainMessage(5,mWiki_mark,0,mOnlinePara.get("result")).sendToTarget();
            } else {
                mHandler.obtainMessage(1, mLocalPara).sendToTarget();
                mHandler.obtainMessage(5,mAsus_mark,0,mLocalPara.get("result")).sendToTarget();

            }
            // Flipped after posting, so onPageStarted for the new page already sees the source
            // being shown.
            mIsLocalDisplaying = !mIsLocalDisplaying ;
        }
    }

    /**
     * Get content via web
     *
     * @param word
     */
    private String fetchData (String word) {
        String ret;
        try {
            // Returns the formatted Wiktionary text, or WIKI_NOT_FOUND when the text is null or
            // the API or parse step throws; other exceptions reach the future and are handled in
            // lookupStringOnWeb.
            String xml = ExtendedWikiHelper.getPageContent(word, true);
            ret = ExtendedWikiHelper.formatWikiText(xml);
            if (ret == null) {
                ret = WIKI_NOT_FOUND;
            }
        } catch (SimpleWikiHelper.ApiException e) {
            Log.e("WikiFetch", "Problem making wiktionary request", e);
            ret = WIKI_NOT_FOUND;
        } catch (SimpleWikiHelper.ParseException e) {
            Log.e("WikiFetch", "Problem making wiktionary request", e);
            ret = WIKI_NOT_FOUND;
        }
        return ret;
    }

    /**
     *  Return a list of English candidates
     *
     * @param word, wordLanguage
     */
    public List<String> getEnglishCandidate(String word, String wordLanguage) {
        // Looks the word up in the wordLanguage-to-English dictionary and returns an empty list on
        // a miss.
        if (DBG) Log.d("Dictionary", "getEnglishCandidate word=" + word + "lang="+wordLanguage);
        Bundle lookupBundle = new Bundle();
        List<String> arrayList = new ArrayList<String>();

        String outcome;
        if (lookupStringInXcome(word, wordLanguage, "en", lookupBundle)) {
            outcome = retrieveContent(lookupBundle.getString("outcome"));
            // The page body is split at ";" and tags are removed from each piece: "<i>go</i>;
            // walk" gives "go" and " walk", keeping surrounding spaces.
            StringTokenizer st = new StringTokenizer(outcome, ";");
            while (st.hasMoreTokens()) {
                arrayList.add(st.nextToken().replaceAll("\\<.*?>", ""));
            }
        }
        return arrayList;
    }

    /**
     *  Return word list(30 words) which start with the word you want to query.
     *
     * @param String strWord, boolean toEN
     * @return the words, with the next index in the last slot, or null if none matches
     */
    public String[] getListByWord(String strWord, boolean toEN){
        // Thirty headwords from the nearest match onward fill slots 0 to 29, and slot 30 holds the
        // index to continue from as a string.
        String list[] = new String[31];

        if (!mHasLoaded) {
            checkDicFiles();
        }
        Integer lookupDict;
        // toEN picks the pair in either direction with mDictionaryType, e.g. "de" gives "deen" or
        // "ende".
        if(toEN)
            lookupDict = mLangInstanceMap.get(mDictionaryType.concat("en"));
        else
            lookupDict = mLangInstanceMap.get("en".concat(mDictionaryType));
        // No dictionary of that pair: no words.
        if (lookupDict == null) {
            return null;
        }

        // Query the strWord; the index of the found (or nearest) word is the start point.
        XDictWord xWord = new XDictWord();
        // The index is used whether or not the word itself was found, so the page starts at the
        // nearest headword.
        mDictManager.searchByString(lookupDict, strWord, xWord);
        int oneBasedIndex = xWord.getIndex();

        int startIndex = oneBasedIndex;
        int endIndex = startIndex + 30;
        int forceIndex = 0;
        int i;
        for(i=0; i<30; i++){
            try{
                String headWord = mDictManager.getHeadwordByIndex(lookupDict, oneBasedIndex++);
                if(!headWord.toLowerCase().startsWith(strWord.toLowerCase())){
                    // Headwords that do not start with strWord are still listed; they are only
                    // counted, and a page where none matches returns null.
                    forceIndex++;
                }
                list[i] = headWord;
            } catch (ArrayIndexOutOfBoundsException e1){
                // If reading past the end throws, the page stops early: null when nothing read
                // matched, otherwise the next index in slot 30 and the unfilled slots null.
                if(i==forceIndex){
                    list = null;
                } else {
                    list[30] = ""+oneBasedIndex;
                }
                return list;
            }
        }

        if(i==forceIndex){
            list = null;
        } else {
            // Starting at index 120, a full page puts "150" in slot 30.
            list[30] = ""+endIndex;
        }
        return list;
    }

    public String[] getListByIndex(int parseIndex, boolean toEN){
        String list[] = new String[31];
        // Pages from a given index without filtering by prefix; an index of 0 is replaced by 36,
        // and slot 30 holds the next index.
        if(parseIndex==0){
            parseIndex=36;
        }
        int endIndex = parseIndex+30;

        if (!mHasLoaded) {
            checkDicFiles();
        }
        Integer lookupDict;
        if(toEN)
            lookupDict = mLangInstanceMap.get(mDictionaryType.concat("en"));
        else
            lookupDict = mLangInstanceMap.get("en".concat(mDictionaryType));
        // No dictionary of that pair: no words.
        if (lookupDict == null) {
            return null;
        }

        // Reading past the end stops the page early, with the next index in slot 30 and the rest
        // null.
        for(int i=0; i<30; i++){
            try{
                String headWord = mDictManager.getHeadwordByIndex(lookupDict, parseIndex++);
                list[i] = headWord;
            } catch (ArrayIndexOutOfBoundsException e1){
                list[30] = ""+parseIndex;
                return list;
            }
        }
        list[30] = ""+endIndex;
        return list;
    }

    /**
     * Same steps as lookupDictionary, but parses with the one-argument parseExplanation, which
     * chooses its parser from mDictionaryType instead of the two languages.
     */
    public boolean lookupDictionary_old (String word, String wordLanguage, String targetLanguage) {
        mWord = word;

        if (mWord == null) {
            return false;
        }
        if (!mHasLoaded) {
            checkDicFiles();
        }

        if (targetLanguage == null) {
            targetLanguage = mDictionaryType;
        }
        mTargetLanguage = targetLanguage;
        if (wordLanguage == null) {
            wordLanguage = "en";
        }
        mWordLanguage = wordLanguage;

        if (DBG) Log.d("Dictionary","mUserLanguage   :"+mUserLanguage+"  loaded:"+mHasLoaded +"  wordLanguage "+mWordLanguage+ " wordLookup="+mWord);
        String outcome = "";
        String result = "";
        int index;
        XDictWord xWord = new XDictWord();


        // The key is word language followed by target, e.g. "en" + "de" gives "ende".
        Integer lookupDict = mLangInstanceMap.get(mWordLanguage.concat(mTargetLanguage));
        if (lookupDict == null) {
            if (mClientCallbackHandler != null) {
                mClientCallbackHandler.obtainMessage(mClientFailedCode).sendToTarget();
            }
            return false;
        }
        int find = mDictManager.searchByString(lookupDict, mWord, xWord);
        index = xWord.getIndex();

        // Only a zero return yields an outcome; any other value is a failure here.
        if (find == 0) {
            result = xWord.getWord();
            outcome = mDictManager.getDetailByIndex(lookupDict, index);
            if (isUpper(result) && !result.equals(mWord) &&
                    !result.equals(wordTenseTrimmer(mWord))) {
                index = getCorrectIndex(lookupDict, mWord, xWord.getIndex());
                if(index==-1){
                    if (mClientCallbackHandler != null) {
                        mClientCallbackHandler.obtainMessage(mClientFailedCode).sendToTarget();
                    }
                    return false;
                }
                outcome = mDictManager.getDetailByIndex(lookupDict, index);
            }
        } else {
            outcome = null;
        }
        if(DBG)
            Log.d("Dictionary", "Dictionary::lookupDictionary result= "+ outcome);
        if (outcome == null) {
            if (mClientCallbackHandler != null) {
                mClientCallbackHandler.obtainMessage(mClientFailedCode).sendToTarget();
            }
            return false;
        }

        // Stored for getResult and getExplainResult.
        mDictionaryResult = parseExplanation(outcome);
        if(DBG)
            Log.d("Dictionary", "Dictionary::lookupDictionary mDictionaryResult= "+ mDictionaryResult);
        mStoreHelper.storeHistory(mWord, mWordLanguage);
        if (mClientCallbackHandler != null) {
            mClientCallbackHandler.obtainMessage(mClientFinishCode).sendToTarget();
        }
        return true;
    }

    /**
     * Lookup Dictionary function.
     *
     * @param word: single word
     * @param String wordLanguage
     * @param String targetLanguage
     */
    public boolean lookupDictionary (String word, String wordLanguage, String targetLanguage) {
        // Runs synchronously and accepts only exact hits, with the all-caps step. It defaults the
        // target to mDictionaryType and the word language to "en". It sets mWord, mWordLanguage
        // and mTargetLanguage, which getExplainResult and parseBySpeech read later.
        mWord = word;

        if (mWord == null) {
            return false;
        }
        if (!mHasLoaded) {
            checkDicFiles();
        }

        if (targetLanguage == null) {
            targetLanguage = mDictionaryType;
        }
        mTargetLanguage = targetLanguage;
        if (wordLanguage == null) {
            wordLanguage = "en";
        }
        mWordLanguage = wordLanguage;

        if (DBG) Log.d("Dictionary","mUserLanguage   :"+mUserLanguage+"  loaded:"+mHasLoaded +"  wordLanguage "+mWordLanguage+ " wordLookup="+mWord);
        String outcome = "";
        String result = "";
        int index;
        XDictWord xWord = new XDictWord();


        // The key is word language followed by target, e.g. "en" + "de" gives "ende"; a missing
        // pair reports failure to the client.
        Integer lookupDict = mLangInstanceMap.get(mWordLanguage.concat(mTargetLanguage));
        if (lookupDict == null) {
            if (mClientCallbackHandler != null) {
                mClientCallbackHandler.obtainMessage(mClientFailedCode).sendToTarget();
            }
            return false;
        }
        int find = mDictManager.searchByString(lookupDict, mWord, xWord);
        index = xWord.getIndex();

        // Only a zero return is used; there is no numbered-headword handling as in
        // lookupStringInXcome.
        if (find == 0) {
            result = xWord.getWord();
            outcome = mDictManager.getDetailByIndex(lookupDict, index);
            if (isUpper(result) && !result.equals(mWord) &&
                    !result.equals(wordTenseTrimmer(mWord))) {
                // An all-caps hit that differs from the word and its tense-trimmed form is
                // replaced by the matching entry found by getCorrectIndex, or the lookup fails on
                // -1.
                index = getCorrectIndex(lookupDict, mWord, xWord.getIndex());
                if(index==-1){
                    if (mClientCallbackHandler != null) {
                        mClientCallbackHandler.obtainMessage(mClientFailedCode).sendToTarget();
                    }
                    return false;
                }
                outcome = mDictManager.getDetailByIndex(lookupDict, index);
            }
        } else {
            outcome = null;
        }
        if(DBG)
            Log.d("Dictionary", "Dictionary::lookupDictionary result= "+ outcome);
        if (outcome == null) {
            if (mClientCallbackHandler != null) {
                mClientCallbackHandler.obtainMessage(mClientFailedCode).sendToTarget();
            }
            return false;
        }

        // ParseManager receives the word and both languages and chooses the parser.
        mDictionaryResult = parseExplanation(mWord, outcome, mWordLanguage, mTargetLanguage);
        if(DBG)
            Log.d("Dictionary", "Dictionary::lookupDictionary mDictionaryResult= "+ mDictionaryResult);
        // History is written only after a successful parse.
        mStoreHelper.storeHistory(mWord, mWordLanguage);
        if (mClientCallbackHandler != null) {
            mClientCallbackHandler.obtainMessage(mClientFinishCode).sendToTarget();
        }
        return true;
    }

    private String retrieveContent(String wordWithFormat) {
        String headString = "<body>\n";
        String tailString = "</body>\n";
        // Returns the text between the first "<body>\n" and the first "</body>\n", the markers
        // lookupStringInXcome writes.
        wordWithFormat = wordWithFormat.substring(wordWithFormat.indexOf(headString)+headString.length(), wordWithFormat.indexOf(tailString));
        return wordWithFormat;
    }

    private void checkDicFiles() {
        // Waits on the map's monitor only while loaders are pending, and returns on the last
        // loader's notify or after five seconds; an exception from wait is logged and the caller
        // proceeds.
        if (mLoadCounter.get() != 0 ) {
            synchronized (mLangInstanceMap) {
                try {
                    mLangInstanceMap.wait(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Sets mLockedLocale; always returns true.
    private boolean setLockLocale(){
        // The system property wins when set; otherwise a broadcast goes out and the value falls
        // back to "de" for a German UI and "en" otherwise.
        mLockedLocale = SystemProperties.get("persist.sys.dictionary.language", EMPTY_LOCALE);
        if (mLockedLocale.equals(EMPTY_LOCALE)) {
            sendToSettings();
            mLockedLocale = mContext.getResources().getConfiguration().locale.getLanguage();
            mLockedLocale = (mLockedLocale.equals("de")) ? "de":"en";
        }
        return true;
    }

    private void sendToSettings() {
        // Sends an implicit broadcast with this action and no extras.
        Intent intent = new Intent();
        intent.setAction("com.teltario.dictionary.ACTION_LOCK_USER_LOCALE");
        mContext.sendBroadcast(intent);
    }

    public String getResult(){
        // Null before any successful synchronous lookup; otherwise the stored HTML with spacing
        // added by parseResult.
        if (mDictionaryResult == null) {
            return mDictionaryResult;
        }
        return parseResult(mDictionaryResult);
    }

    public String[] getExplainResult() {
        // Needs a prior successful lookupDictionary, which sets mDictionaryResult and the two
        // languages read below.
        String tmp = parseResult(mDictionaryResult);
        List<String> array;
        // Each parser returns a flat list of triples: phonetic, speech, explanation; Japanese and
        // Chinese leave phonetic empty or take it from the markup.
        if (mDictionaryType.startsWith("zh")) {
            array = parseBySpeech(tmp,"<i>","</i>");
        } else if (mTargetLanguage.equals("ja") || mWordLanguage.equals("ja")) {
            array = parseBySpeechJa(tmp);
        } else if (mTargetLanguage.equals("de") || mWordLanguage.equals("de") ||
                   mTargetLanguage.equals("it") || mWordLanguage.equals("it")){
            array = parseBySpeechDe(tmp);
        } else {
            array = parseBySpeech(tmp,"<b>","</b>");
        }

        // Copies the triples into an array in the same order.
        String[] result = new String[array.size()];
        for(int i=0;i<array.size();i++){
            result[i] = array.get(i);
        }
        return result;
    }

    /**
     * To get one phonetic /phone/
     *
     * @return the phonetic, or an empty string
     */
    public static String getPhoneticDe (String tmp) {
        String phonetic = "";
        int i = tmp.indexOf("<!--[");
        if ( i >= 0 ) {
            int j = tmp.indexOf("]-->");
            if ( j >= 0 ) {
                // Returns the text from the "[" of the first "<!--[" through the "]" of the first
                // "]-->", brackets kept: "x<!--[ab]-->y" gives "[ab]".
                phonetic = tmp.substring(i-1+"<!--[".length(), j+1);
            }
        }
        return phonetic;
    }

    /**
     * To get one explanation for inputting speech, phonetic, and tmp.
     *
     * @return a list of String
     */
    public List<String> getExplainDe (String tmp) {
        // Returns two items, speech and the remaining explanation; the hidden phonetic comment is
        // removed first.
        List<String> result =new ArrayList<String>();
        String speech = "";
        int i = tmp.indexOf("<!--[");
        if ( i >= 0 ) {
            int j = tmp.indexOf("]-->");
            if ( j >= 0 ) {
                tmp = tmp.substring(0, i) + tmp.substring(j+"]-->".length());
            }
        }

        i = tmp.indexOf("<i>");
        if ( i >= 0 ) {
            // filter out non-speech like <i>1</i> & <i>→</i>
            int j = tmp.indexOf("</i>");
            if ( j >= 0 ) {
                // The first italic run is the speech unless, spaces removed, it is an arrow or
                // contains a digit, as with "<i>1</i>".
                speech = tmp.substring(i+"<i>".length(), j);
                String tmp2 = speech.replaceAll(" ","");
                speech = tmp2.equals("→") ? "" : speech;
                speech = tmp2.matches(".*\\d+.*") ? "" : speech;  // 1,2
            }
            speech = speech.replaceFirst(" ","");  // remove the first space in speech
            String left;
            if ( !isStringEmpty(speech)) {
                left = tmp.substring(0, i) + tmp.substring(j+"</i>".length());
            } else {
                left = tmp;
            }
            // The speech is dropped and the text left intact when nothing else remains, or when
            // the rest starts with ":" and the speech holds a space.
            if ( !isStringEmpty(speech) && ( isStringEmpty(left) || ( toRawString(left).charAt(0) == ':' && speech.indexOf(" ") > 0))) {
                speech = "";
            } else {
                tmp = left;
            }

            // remove heading : and , chars
            while(toRawString(tmp).length() > 0 && toRawString(tmp).charAt(0) == ':'){
                tmp = tmp.replaceFirst("\\:","");
            }

            while(toRawString(tmp).length() > 0 && toRawString(tmp).charAt(0) == ','){
                tmp = tmp.replaceFirst("\\,","");
            }

            // parse form word like hundert (s) yield hundert, -e (s), (plural form)
            if(!speech.equals("")) {
                // A bracketed form moves back into the text: speech "Verb (s)" becomes "Verb" and
                // "<i>(s)</i>" is prefixed to the text.
                int k = speech.indexOf("(");
                if (k>=0) {
                    tmp ="<i>"+speech.substring(k)+"</i>" + tmp;
                    if (k > 1) {
                        speech = speech.substring(0,k-1);
                    } else {
                        speech = "";
                    }

                }
            }
        }

        result.add(speech);
        result.add(tmp);

        return result;
    }

    /**
     * To parse from the text which contains one or more speech.
     * Each speech would be split into one or more distinct explanation.
     *
     * @return a list of String
     */
    private List<String> parseBySpeechDe (String text) {
        List<String> result = new ArrayList<String>();
        String phonetic = getPhoneticDe(text);
        // Every triple carries the same phonetic, taken once from the whole text.
        int i = text.indexOf("<li>");
        if ( i == -1 ) {
            List<String> rp = getExplainDe(text);
            result.add(phonetic);
            result.add(rp.get(0));
            result.add(rp.get(1));
        }
        // Each "<li>…</li>" becomes one triple; text before the first "<li>" is not included in
        // any triple, and without any "<li>" the whole text is one triple.
        while ( i >= 0 ) {
            String left = "";
            List<String> rp;
            int j = text.indexOf("</li>",i);
            if (j >= 0) {
                rp = getExplainDe(text.substring(i,j+"</li>".length()));
            } else {
                rp = getExplainDe(text.substring(i));
            }

            result.add(phonetic);
            result.add(rp.get(0));
            result.add(rp.get(1));

            if ( j >= 0 ) {
                left = text.substring(j + "</li>".length());
            }
            i = left.indexOf("<li>");
            text = left;
        }

        return result;
    }

    /**
     * To get one speech
     *
     * @return a string of tmp
     */
    public static String getSpeechJa (String tmp) {
        // Returns the content of the first "<i>…</i>", or an empty string when either tag is
        // missing.
        String speech = "";
        int i = tmp.indexOf("<i>");
        if ( i >= 0 ) {
            int j = tmp.indexOf("</i>");
            if ( j >= 0 ) {
                speech = tmp.substring(i+"<i>".length(), j);
            }
        }
        return speech;
    }

    /**
     * To parse from the text which contains one or more speech.
     * Each speech would be split into one or more distinct explanation.
     *
     * @return a list of String
     */
    private List<String> parseBySpeechJa (String tmp2) {
        // Each "<ol>…</ol>" block becomes a triple with an empty phonetic; without any "<ol>" the
        // whole text is one triple.
        List<String> explainResult=new ArrayList<String>();
        int i = tmp2.indexOf("<ol>");
        if ( i == -1 ) {
            String speech=getSpeechJa(tmp2);
            if (!isStringEmpty(tmp2)) {
                explainResult.add("");
                explainResult.add(speech);
                explainResult.add(tmp2);
            }
        }
        while ( i >= 0 ) {
            String left = "";
            String tmp;
            String speech;
            // The speech is the first italic run in the text before this block, counted from the
            // end of the previous block.
            speech = getSpeechJa(tmp2.substring(0,i));
            int j = tmp2.indexOf("</ol>",i);
            if ( j >= 0 ) {
                tmp=tmp2.substring(i,j+"</ol>".length());
            } else {
                tmp=tmp2.substring(i);
            }
            // Blocks holding only tags and spaces are skipped.
            if (!isStringEmpty(tmp)) {
                explainResult.add("");
                explainResult.add(speech);
                explainResult.add(tmp);
            }

            if ( j >= 0 ) {
                left = tmp2.substring(j + "</ol>".length());
            }
            i = left.indexOf("<ol>");
            tmp2=left;
        }

        return explainResult;
    }

    /**
     * To parse from the text which contains one or more speech.
     * Each speech would be split into one or more distinct explanation.
     *
     * @return a list of String
     */
    private List<String> parseBySpeech(String tmp2, String start, String end) {
        List<String> result=new ArrayList<String>();

        // split the text at the numbered headwords, e.g. "*carry (1)" or "carry (1)"
        String tmp="";
        int number=1;
        List<Integer> startPoint=new ArrayList<Integer>();
        List<String> word=new ArrayList<String>();
        // Looks for headings "*word (n)", then "word (n)", for n from 1 to 10, using mWord;
        // missing numbers are skipped.
        for(int j=0;j<10;j++){
            String heading="*"+mWord+" (" + number + ")";
            int index=tmp2.indexOf(heading);
            if(index>=0){
                startPoint.add(index);
                word.add(heading); // "carry (2)"
            }else{
                heading=mWord+" (" + number + ")";
                index=tmp2.indexOf(heading);
                if(index>=0){
                    startPoint.add(index);
                    word.add(heading); // "carry (2)"
                }
            }
            number++;
        }
        if (startPoint.size()==0) {
            Log.v("ExplainParse", "tmp ="+tmp2);
            result.add(tmp2);
        } else {

            // The text before the first heading becomes a section of its own, and each heading is
            // cut out: "intro *carry (1) A *carry (2) B" gives "intro ", " A " and " B ".
            result.add(tmp2.substring(0,startPoint.get(0)));

            for(int k=0;k<startPoint.size();k++){
                if (k==startPoint.size()-1) {
                    int n=startPoint.get(k);
                    tmp=tmp2.substring(n+word.get(k).length());
                }else{
                    tmp=tmp2.substring(startPoint.get(k)+word.get(k).length(), startPoint.get(k+1));
                }

                Log.v("ExplainParse", "tmp ="+tmp);
                result.add(tmp);
            }
        }

        return parseEach(result, start, end);
    }

    /**
     * classify phonetic <li>
     *
     * @return a list of tmp
     */
    private List<String> parseEach(List<String> result,String start, String end){
        // Sections that are empty after parsing give null and add nothing; the others add three
        // items each.
        List<String> triples=new ArrayList<String>();
        for(int i=0;i<result.size();i++){
            List<String> explainResult=parseResultEnEn(result.get(i),start, end);
            if(explainResult!=null){
                Log.v("ExplainParse","photetic="+explainResult.get(0)+" speech="+explainResult.get(1)+" explain="+explainResult.get(2));
                for(int j=0;j<explainResult.size();j++){
                    triples.add(explainResult.get(j));
                }
            }
        }
        return triples;
    }

    /**
     * To parse from the text which contains one speech.
     *
     * @return a list of 3 elements: phonetic, speech, explanation
     */
    private List<String> parseResultEnEn (String tmp, String a, String b) {
        String phonetic = "";
        int i = tmp.indexOf("<!--[");
        int j = 0;
        String speech ="";

        if ( i >= 0 ) {
            j = tmp.indexOf("]-->",i);
            if ( j >= 0 ) {
                // Same extraction as getPhoneticDe, except the end marker is searched from the
                // start marker on.
                phonetic = tmp.substring(i-1+"<!--[".length(), j+1);
            }
        }

        if ( !phonetic.equals("") ) {
            tmp = tmp.substring(0, i) + tmp.substring(j+"]-->".length());
        }


        int k = tmp.indexOf(a);
        int m = 0;
        // Runs between a and b whose content equals mWord are removed; the first other run is the
        // speech. For "<b>carry</b><b>verb</b> text" with mWord "carry", speech is "verb" and the
        // text is " text".
        while ( k >= 0 ) {
            m = tmp.indexOf(b,k);
            if ( m < 0 )
                break;

            speech = tmp.substring(k+a.length(),m);
            if ( speech.equals(mWord) ) {
                tmp = tmp.substring(0,k) + tmp.substring(m+b.length());
                k = tmp.indexOf(a);
                speech = "";
            } else {
                break;
            }
        }

        if ( !speech.equals("")) {
            tmp = tmp.substring(0,k) + tmp.substring(m+b.length());
        }

        // Text holding list items gets an opening "<ol>".
        if (tmp.indexOf("<li>")>=0){
            tmp="<ol>"+tmp;
        }

        // remove heading : and , chars
        while(toRawString(tmp).length() > 0 && toRawString(tmp).charAt(0) == ':'){
            tmp = tmp.replaceFirst("\\:","");
        }

        while(toRawString(tmp).length() > 0 && toRawString(tmp).charAt(0) == ','){
            tmp = tmp.replaceFirst("\\,","");
        }
        List<String> result = null;
        // Null tells parseEach to skip a section with no visible text.
        if(!isStringEmpty(tmp)){
            result = new ArrayList<String>();
            result.add(phonetic);
            result.add(speech);
            result.add(tmp);
        }
        return result;
    }

    private boolean isStringEmpty(String tmp){
        // Removes anything shaped like a tag and every ASCII space: "<li> </li>" is empty, but
        // "<li>\n</li>" is not, because newlines remain.
        String exp = tmp.replaceAll("\\<[^\\>\\<]+\\>","").replaceAll(" ","");
        Log.v("ExplainParse", "exp="+exp);
        if(exp.equals("") || exp.length() == 0){
            return true;
        }
        return false;
    }

    private String toRawString(String tmp){
        // Same stripping as isStringEmpty; callers use it to test the first visible character.
        return tmp.replaceAll("\\<[^\\>\\<]+\\>","").replaceAll(" ","");
    }

    private String parseResult(String result) {
        if(DBG)
            Log.d("Dictionary", "Dictionary::parseResult result1= " + result);
        // A result that opens by closing an item has its first "</li><li>" joined with a space.
        if (result.startsWith("</li>")) {
            result = result.replaceFirst("<\\/li><li>"," ");
            if (result.indexOf("<\\/br>")!=-1) {
                result = result.substring(result.indexOf("<\\/br>"),
                result.length());
            }
        }
        // Every remaining item boundary gets a small-font break between "</li>" and "<li>".
        String result2 = result.replaceAll("<\\/li><li>", "<\\/li><font size=\"1\"><br><\\/font><li>");
        if(DBG)
            Log.d("Dictionary", "Dictionary::parseResult result2= " + result2);
        return result2;
    }

    public static boolean isUpper(String word) {
        // "US" is upper; "U.S." is not, since '.' is not an uppercase letter, and an empty string
        // counts as upper.
        for (char c: word.toCharArray()) {
            if (!Character.isUpperCase(c)) {
                return false;
            }
        }
        return true;
    }

    private String wikiLang (Locale locale) {
        // Chinese with a country becomes "zh-" plus the lowercased country, e.g. zh_CN gives
        // "zh-cn"; other languages keep the bare code.
        String lang = locale.getLanguage().trim();
        if ("zh".equals(lang)) {
            String country = locale.getCountry();
            if ((country != null) && (!country.isEmpty())) {
                lang = lang.concat("-").concat(country).toLowerCase();
            }
        }
        return lang;
    }
}
