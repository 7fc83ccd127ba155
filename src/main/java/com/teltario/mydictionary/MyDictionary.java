/*
 * Runs a bilingual dictionary screen in one Activity, while every dictionary query runs on a
 * background looper thread. Typing, list and history taps, back presses, the exchange button and
 * rotation become messages to mDictServiceHandler, with the direction in arg1 and the search kind
 * in arg2. That handler calls Dictionary and posts result holders back to mDictUIHandler, which
 * swaps adapters and panels on the main thread. The service handler is created asynchronously, so
 * several lifecycle methods poll until it exists. Looked-up words collect in a static synchronized
 * map that onStop saves to preferences and onCreate reloads.
 */
package com.teltario.mydictionary;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.dictionary.Dictionary;
import com.teltario.easytracker.AsusTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyDictionary extends Activity {
    private static final String[] SUPPORT_LANGUAGES = new String[]{"de","en","tc","ja","sc","it"};
    /**
     * One shared VIEW intent serves every wiki click; the static block adds the browsable category
     * once, and the wiki button sets its data just before each start.
     */
    private static final Intent WIKI_INTENT = new Intent(Intent.ACTION_VIEW); 
    /**
     * URL prefix chosen from mSKU in initViews. The wiki button appends the shown word with spaces
     * replaced by underscores.
     */
    private static String sWikiUri = null;
    static {
        WIKI_INTENT.addCategory(Intent.CATEGORY_BROWSABLE);
    }
    /**
     * Language code read from the system language file. getFromLanguage returns it while
     * translating toward English. For "zh-cn" it keeps "zh-cn" while mSKU becomes "sc".
     */
    private static String fromSystemLang = null;
    private static boolean bNoFirstEditTextSearch = false;
	/**
	 * Set true in onConfigurationChanged before the last lookup is re-sent. While it is true the
	 * text watcher ignores edits. The UI handler resets it after handling each message.
	 */
	private static boolean bConfigurationChanged = false;
    /**
     * Last word sent for lookup. It is written both on the main thread and on the service thread
     * (every clear, fuzzy or exact search sets it). The text watcher skips a search when the new
     * nonblank text equals it.
     */
    private String lastWord = "";
    /**
     * The list word most recently tapped in onDictItemClick. After a rotation it is used to
     * re-request the composite explanation of that candidate.
     */
    private String lastWordCandidate = "";
    /**
     * The word view's original pixel size, captured in initViews. It is restored before each width
     * check so that shrinking to 35dip does not carry over from one word to the next.
     */
    private float mWordTextSize = 0;
    /**
     * onItemLongClick returns false, so the item-click listener also runs for the same press. This
     * flag makes that one click do nothing, and the click handler then clears it.
     */
    private boolean mIsLongPress = false;
	private TypeFaceManager mTypeFaceManager = null;
    private Dictionary mDictionary;
    /**
     * Maps each looked-up word to the dictionary code it was found under (mSKU, or "en" for the
     * English-source direction). A repeated word overwrites its entry. Code that iterates it holds
     * the map's lock, because the service thread adds entries.
     */
    private static Map<String, String> sHistoryMap = Collections.synchronizedMap(new HashMap<String, String>());
    private static Context mContext = null;
    /**
     * Stays null until DictThread.run creates it on the service thread. onStart, onDestroy and
     * onConfigurationChanged wait in 50 ms steps until it is set.
     */
    private Handler mDictServiceHandler = null;
    /**
     * Volatile because it is written on the service thread and read in onDestroy to quit the loop.
     * run sets it before the handler, so a non-null handler implies a set looper.
     */
    private volatile Looper mDictServiceLooper = null;
    /**
     * Created lazily on the first speak click and shut down in onStop and onDestroy, so the next
     * click after a stop builds a new engine.
     */
    private TextToSpeech mTts = null;
    private String[] mNewestList = null;
    /**
     * English candidates from the latest candidate lookup, filled on the service thread. The UI
     * handler reuses them to rebuild the list after a candidate's explanation arrives in the tc/sc
     * direction.
     */
    private List<String> mCandidateList = null;
    // main view
    private LinearLayout mExplainLayout = null;
    private ListView mListView = null;
    private EditText mEditText = null;
    private ImageButton mClearButton = null;
    private ImageButton mVoiceSearchButton = null;
    private ImageButton mExchangeButton = null;
    private TextView mWordTextView = null;
    private TextView mSpellTextView = null;
    private TextView mFromLanguageTextView = null;
    private TextView mToLanguageTextView = null;
    private ImageButton mSpeakButton = null;
    private ImageButton mWikiButton = null;
    private ListView mHistoryListView = null;
    private LinearLayout mMainView = null;
    private TextView mNoSearchHistoryTextView;
    private ListView mExplainListView = null;
    
    /**
     * Direction flag: true sends ID_DIRECT_TOEN (system language to English), false sends
     * ID_DIRECT_TOCH (English to the system language). Only exchangeButton flips it. onPause saves
     * it and initialize reads it back.
     */
    private boolean mToEnglishLayout = false;
    /**
     * True while the explanation panel is shown. onBackPressed, onWindowFocusChanged and the
     * search-box touch listener all branch on it.
     */
    private boolean mbExplainVisible = false;
    /**
     * True while the list shows the candidate lookup's results. In that state back returns to the
     * plain word list instead of finishing.
     */
    private boolean mbToChCandidate = false;

    // menu
    private ImageView mShowHistoryMenu = null;
    /**
     * These menu views live in the action view of the search menu item. They stay null until
     * onCreateOptionsMenu runs initSearchMenu.
     */
    private ImageView mClearHistoryMenu = null;
    private MenuItem mSearchMenu = null;

    /**
     * Row of the candidate list that was chosen. When a composite explanation returns in the tc/sc
     * direction, the rebuilt candidate list highlights this row again.
     */
    private int mSelectedItemPositionBeforeOnConfChg = 0;
    private InputMethodManager mInputMethodManager = null;
    /**
     * Language code derived from the system file in initialize ("en", "de", "ja", "it", "sc", "tc"
     * or the raw file text). It picks the lookup language pair, the wiki prefix and the
     * auto-direction rules.
     */
    private String mSKU = "";
    private boolean mInitialized = false;
    /**
     * One listener serves five views, and each branch compares v with a field by identity. The
     * menu-view fields must therefore be bound before their clicks arrive.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mClearButton){
                if(AsusTracker.isAsusAnalyticsEnable(mContext)){
                    AsusTracker.sendEvents(mContext, "click_button_event", "clear", null, null);
                }
                // Clearing the text fires the text watcher. That sends a fuzzy search for "",
                // which the service handler answers with the word list from index 0.
                mEditText.setText("");
            }else if(v == mVoiceSearchButton){
                if(AsusTracker.isAsusAnalyticsEnable(mContext)){
                    AsusTracker.sendEvents(mContext, "click_button_event", "voicesearch", null, null);
                }
                startVoiceRecognitionActivity();
            }else if(v == mClearHistoryMenu){
                // Emptying the shared map also means onStop will save a count of 0.
                sHistoryMap.clear();
                showNoSearchHistoryView();
            }else if(v == mShowHistoryMenu){
                // The array holds the entries as they were when it was made; a lookup may add one
                // meanwhile.
                History[] h = getHistory();
                // getHistory returns null rather than an empty array when there is no history, so
                // null selects the empty-history view.
                if (h != null) {
                    List<History> pl = new ArrayList<History>(h.length);
                    for (int i = 0; i < h.length; i++){
                        pl.add(h[i]);
                    }		        		
                    HistoryAdapter adapter = new HistoryAdapter(MyDictionary.this, pl);
                    mHistoryListView.setAdapter(adapter);	        	
                    showHistoryListView();
                }else {
                    showNoSearchHistoryView();
                }
            }else if (v == mExchangeButton){
                if(AsusTracker.isAsusAnalyticsEnable(mContext)){
                    AsusTracker.sendEvents(mContext, "click_button_event", "exchange", null, null);
                }
                // After the flip, a CLEAR search reloads the index from its start in the new
                // direction. Removing queued searches first leaves only this one pending.
                exchangeButton();
                Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);  
                msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CLEAR;
                msg.arg1 = mToEnglishLayout? DictThread.ID_DIRECT_TOEN:DictThread.ID_DIRECT_TOCH;
                msg.obj = "";
                mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                mDictServiceHandler.sendMessage(msg);
            }
        }
    };
    
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before,int count) {
            showMainView();
            // && binds tighter than ||, so the edit is ignored when the nonblank text equals
            // lastWord, or whenever a configuration change is pending, empty text included.
            if (s.length() > 0 && s.toString().equals(lastWord) || bConfigurationChanged == true) {
                return;
            }
            if (s.length() > 0) {
                mClearButton.setVisibility(View.VISIBLE);
                mVoiceSearchButton.setVisibility(View.INVISIBLE);
            }else {
                mClearButton.setVisibility(View.INVISIBLE);	
                mVoiceSearchButton.setVisibility(View.VISIBLE);
            }
            // Direction is chosen automatically only for SKUs other than de and en, and only while
            // the source language is not Italian.
            if(!mSKU.equals("de") && !mSKU.equals("en") && !("it".equals(getFromLanguage()))){
                if (s.length() > 0) {
                    int i;
                    // Counts leading characters up to '~'; the first character above it stops the
                    // loop. For "cat" i reaches 3, equal to the length, so the text counts as
                    // English. For text holding any character above '~', i stops early.
                    for (i = 0; i < s.length(); i++){
                        if (s.charAt(i) > '~'){
                            break;
                        }
                    }
                    // English input needs the English-source direction, so a to-English layout is
                    // flipped. Other input needs the to-English layout, so a to-Chinese layout is
                    // flipped.
                    if (i == s.length()) { // english
                        if (mToEnglishLayout && !("it".equals(getFromLanguage()))){
                            exchangeButton();
                        }
                    } else { // chinese
                        if (mToEnglishLayout == false) {
                            exchangeButton();
                        }
                    }
                }
            }
            // A fuzzy search leaves SearchResults.mWord null, so the result does not overwrite
            // what the user is typing. Earlier queued searches are removed, so fast typing leaves
            // only the newest text pending.
            Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);  
            msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_FUZZY;
            msg.arg1 = mToEnglishLayout ? DictThread.ID_DIRECT_TOEN : DictThread.ID_DIRECT_TOCH;
            msg.obj = s.toString().trim();
            mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
            mDictServiceHandler.sendMessage(msg);
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (view != null) {
                String str = (String)parent.getAdapter().getItem(position);
                // The placeholder row from an empty search is ignored. Any other row is
                // highlighted and then looked up, using the adapter's order flag to tell
                // word-index rows from candidate rows.
                if (!(position == 0 && str.equals(getString(R.string.no_find)))) { 
                    TranslateAdapter adapter = (TranslateAdapter)mListView.getAdapter();
                    adapter.setSelectedItem(position);
                    onDictItemClick(position, adapter.isOrder());
                }
            }    
        }        
    };
    
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (view != null) {
                // The entry is removed from both the map and the adapter, so the row disappears
                // now and the word is also left out of the next save.
                History h = ((HistoryAdapter)mHistoryListView.getAdapter()).getItem(position);
                sHistoryMap.remove(h.word);
                ((HistoryAdapter)mHistoryListView.getAdapter()).remove(h);
                ((BaseAdapter)mHistoryListView.getAdapter()).notifyDataSetChanged();
                mIsLongPress = true;
            }
            return false;
        }
    };
    private AdapterView.OnItemClickListener mHistoryOnItemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap that follows a long press only clears the flag.
            if (view != null && !mIsLongPress) {
                History h = ((HistoryAdapter)mHistoryListView.getAdapter()).getItem(position);
                showMainView();
                String word = h.word;
                String dict = h.dict;
                // Words containing at least one ASCII letter or digit are treated as
                // English-source. For "apple" the direction is flipped to English-source unless
                // the source is already English or Italian. A word with none of these characters
                // flips the layout away from English-source.
                Pattern p = Pattern.compile(".*[a-zA-Z0-9]+.*");
                Matcher m = p.matcher(word);
                Log.d("MyDictionary", "ganxin m.matches():"+m.matches()+" fromLanguage:"+getFromLanguage());
                if (m.matches() == true){
                    if (!"en".equals(getFromLanguage()) && !("it".equals(getFromLanguage()))){
                        Log.d("MyDictionary", "ganxin fromLanguage != EN");
                        exchangeButton();
                    }
                } else {
                    if ("en".equals(getFromLanguage())) {
                        Log.d("MyDictionary", "ganxin fromLanguage == EN");
                        exchangeButton();
                    }
                }
                if (word.length() > 0) {
                    int i;
                    for (i = 0; i < word.length(); i++) {
                        if (word.charAt(i) > '~') {
                            break;
                        }
                    }
                    Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);  
                    msg.obj = word;
                    mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                    // For tc/sc in the to-English direction, a history word is looked up as
                    // English candidates rather than as an exact explanation.
                    if (mToEnglishLayout && (mSKU.equals("tc") || mSKU.equals("sc"))) {
                        msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CANDIDATE;
                        msg.arg1 = DictThread.ID_DIRECT_TOEN;
                    } else {
                        msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_EXACT;
                        msg.arg1 = mToEnglishLayout? DictThread.ID_DIRECT_TOEN : DictThread.ID_DIRECT_TOCH; 
                    }
                    mDictServiceHandler.sendMessage(msg);
                }
            } else {
                mIsLongPress = false;
            }
        }
        
    };
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener(){
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState){
            // Only the ordered word index (order true) can load more; candidate lists cannot. The
            // direction picks which index is extended.
            if (scrollState == SCROLL_STATE_IDLE && ((TranslateAdapter)view.getAdapter()).isOrder()) {
                if (mToEnglishLayout) {
                    mDictServiceHandler.sendEmptyMessage(ID_MESSAGE_LOAD_MORE_EN);
                } else {
                    mDictServiceHandler.sendEmptyMessage(ID_MESSAGE_LOAD_MORE_CH);
                }
            }
        }
    };

    // messages handled by the UI handler
    private static final int ID_MESSAGE_SEARCHWORD_SUCC = 0;
    private static final int ID_MESSAGE_SEARCHWORD_EXACT_EN = 1;
    private static final int ID_MESSAGE_SEARCHWORD_EXACT_JA = 2;
    private static final int ID_MESSAGE_SEARCHWORD_EXACT_COMPOSITE = 3;
    private static final int ID_MESSAGE_SEARCHWORD_CANDIDATE_SUCC = 4;
    private static final int ID_MESSAGE_LOAD_MORE_SUCC = 5;
    private static final int ID_MESSAGE_SHOW_HISTORY = 6;
    private static final int ID_MESSAGE_TOAST = 2001;
    // messages handled by the dictionary service handler
    private static final int ID_MESSAGE_SEARCHWORD = 1;
    private static final int ID_MESSAGE_LOAD_MORE_EN = 2;
    private static final int ID_MESSAGE_LOAD_MORE_CH = 3;
    /**
     * Created during activity construction, so it runs on the main thread. Every view change
     * caused by a lookup result happens here.
     */
    private Handler mDictUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("MyDictionary", "MyDict::mDictUIHandler msg.what=" + msg.what);
            switch (msg.what) {
            // Shows the word list and hides the explanation panel. If the search box was not
            // focusable, it is made focusable and the keyboard opens. If it has no focus, or the
            // result is for "", and the main view is showing, a pending rotation only refocuses
            // it; otherwise the keyboard opens.
            case ID_MESSAGE_SEARCHWORD_SUCC:{
                try {
                    SearchResults sr = (SearchResults)msg.obj;
                    mbExplainVisible = false;
                    mbToChCandidate = false;
                    mExplainLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    if (!mEditText.isFocusable()) {
                        mEditText.setFocusable(true);
                        mEditText.setFocusableInTouchMode(true);
                        showSoftInput();
                    } else if ((!mEditText.hasFocus() || "".equals(sr.mWord)) && mMainView.getVisibility() == View.VISIBLE) {
                        if (bConfigurationChanged == true){
                            mEditText.requestFocus();
                            mEditText.setSelection(mEditText.getText().length());
                            bConfigurationChanged = false;
                        }
                        else {
                            showSoftInput();
                        }
                    }
                    // A null list means the lookup found nothing; a one-row placeholder adapter
                    // with order false is shown instead. Order false keeps scrolling from
                    // requesting more rows and makes taps on the row do nothing.
                    if (sr.mList != null) {
                        if(sr.mWord != null && !mEditText.getText().toString().trim().equals(sr.mWord)) {// 确保EdittextView内容与后台发过来的输入词一致
                            updateEditText(sr.mWord);
                        }
                        TranslateAdapter adapter = new TranslateAdapter(MyDictionary.this, sr.mList, true);
                        mListView.setAdapter(adapter);
                    } else {
                        List<String> pl = new ArrayList<String>(1);
                        pl.add(getString(R.string.no_find));
                        TranslateAdapter adapter = new TranslateAdapter(MyDictionary.this, pl, false);
                        mListView.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    Log.e("MyDictionary", "MyDict::mDictUIHandler search results not shown", e);
                }
                break;
            }
            case ID_MESSAGE_SEARCHWORD_EXACT_EN:
            case ID_MESSAGE_SEARCHWORD_EXACT_JA:
            case ID_MESSAGE_SEARCHWORD_EXACT_COMPOSITE:{
                // Japanese explanations hide the speak and wiki buttons. Every other explanation
                // shows them.
                if (msg.what == ID_MESSAGE_SEARCHWORD_EXACT_JA) {
                    mSpeakButton.setVisibility(View.INVISIBLE);
                    mWikiButton.setVisibility(View.INVISIBLE);
                } else {
                    mSpeakButton.setVisibility(View.VISIBLE);
                    mWikiButton.setVisibility(View.VISIBLE);
                }
                hideSoftInputFromWindow();
                // On screens below large, and in portrait, the result list is hidden so that the
                // explanation fills the space. On large landscape both stay side by side, and
                // isExtendDeviceWidth then uses the split width.
                if (!isXLarge() || isPort() == true) {
                    mListView.setVisibility(View.GONE);
                }
                if(mExplainLayout == null) {
                    mExplainLayout = (LinearLayout)findViewById(R.id.ExplainView);
                }
                mExplainLayout.setVisibility(View.VISIBLE);
                mbExplainVisible = true;
                mbToChCandidate = false; 
                
				ExplainResults er= (ExplainResults)msg.obj;
				// A composite result keeps the typed word and the candidate list. Other results
				// put their word into the search box without firing the watcher.
				if (msg.what != ID_MESSAGE_SEARCHWORD_EXACT_COMPOSITE) {
                    updateEditText(er.mWord);
                    TranslateAdapter adapter = (TranslateAdapter)mListView.getAdapter();
                    // If no list has been shown yet, an exact search (or a clear for an empty
                    // word) is requested and nothing else is done now. That search returns a list
                    // first and then this explanation again, which finds an adapter the second
                    // time.
                    if (adapter == null) {
                        Message readMsg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
                        if (er.mWord != null && er.mWord.length() > 0) {
                            readMsg.obj = er.mWord; 
                            readMsg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_EXACT;
                        } else {
                            readMsg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CLEAR; 
                            readMsg.obj = "";
                        }
                        mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                        readMsg.arg1 = mToEnglishLayout ? DictThread.ID_DIRECT_TOEN : DictThread.ID_DIRECT_TOCH;
                        mDictServiceHandler.sendMessage(readMsg);
                        break;
                    }
                    adapter.setSelectedItem(0);
				}
				// Each word starts at the original size. If it is wider than the available width
				// it drops to 35dip, and if it is still too wide it becomes a single-line marquee;
				// setSelected(true) is what starts the marquee moving.
				mWordTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWordTextSize);
                if(isExtendDeviceWidth(mWordTextView, er.mWord.trim())){
                    mWordTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
                    if(isExtendDeviceWidth(mWordTextView, er.mWord.trim())){
                        mWordTextView.setSingleLine(true);
                        mWordTextView.setSelected(true);
                        mWordTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    }
                }
                mWordTextView.setText(er.mWord.trim());
                // mStrExp is a flat array of triples: phonetic, part of speech, explanation. Six
                // entries give two rows; integer division ignores a trailing partial triple.
                ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
                if (er != null && er.mStrExp != null) {
                    int i = 0;
                    // The first non-empty phonetic is shown in the spell line. If the loop runs
                    // through every triple without one, i equals the triple count and the spell
                    // line is hidden.
                    for (i = 0; i < er.mStrExp.length / 3; i++) {
                        String phonetic = er.mStrExp[i * 3];
                        if (phonetic.length() > 0) {
                            RelativeLayout spellLayout = (RelativeLayout)findViewById(R.id.SpellLayout);
                            spellLayout.setVisibility(View.VISIBLE);
                            mSpellTextView.setText(phonetic);
                            break;
                        }
                    }
                    if (i == er.mStrExp.length / 3) {
                        RelativeLayout spellLayout = (RelativeLayout)findViewById(R.id.SpellLayout);
                        spellLayout.setVisibility(View.GONE);
                    }
                    for (i = 0; i < er.mStrExp.length / 3; i++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        Log.v("tina","speech="+er.mStrExp[i * 3 + 1]+" explain="+er.mStrExp[i * 3 + 2]);
                        map.put("speech", er.mStrExp[i * 3 + 1]);
                        map.put("explain", er.mStrExp[i * 3 + 2]);
                        ret.add(map);
                    }
                    ExplainAdapter adapter = new ExplainAdapter(MyDictionary.this,ret);
                    mExplainListView.setAdapter(adapter);
                } else {
                    // With no explanation, a single row with the no-detail text is shown and the
                    // spell line is hidden.
                    RelativeLayout spellLayout = (RelativeLayout)findViewById(R.id.SpellLayout);
                    spellLayout.setVisibility(View.GONE);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("speech","");
                    map.put("explain", getString(R.string.xdict_no_detail_description));
                    ret.add(map);
                    ExplainAdapter adapter = new ExplainAdapter(MyDictionary.this,ret);
                    mExplainListView.setAdapter(adapter);
                }
                // For tc/sc in the to-English direction, the stored candidate list replaces the
                // word list, with the remembered row highlighted.
                if (mCandidateList != null && mToEnglishLayout && (mSKU.equals("tc") || mSKU.equals("sc"))){
                    TranslateAdapter adapter = new TranslateAdapter(MyDictionary.this, mCandidateList, false);
                    mListView.setAdapter(adapter); 
                    adapter.setSelectedItem(mSelectedItemPositionBeforeOnConfChg);
                }
                break;
            }
            // Shows the candidates with order false, so scrolling does not load more and a tap
            // asks for that candidate's composite explanation. The keyboard opens here only when
            // the box lacks focus and lastWord is "". An empty candidate list leaves the previous
            // adapter in place. Errors are dropped silently.
            case ID_MESSAGE_SEARCHWORD_CANDIDATE_SUCC:{
                try {
                    ExplainResults er= (ExplainResults)msg.obj;
                    mExplainLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mbExplainVisible = false;
                    mbToChCandidate = true;
                    if (!mEditText.isFocusable()) {
                        mEditText.setFocusable(true);
                        mEditText.setFocusableInTouchMode(true);
                        showSoftInput();
                    } else if (!mEditText.hasFocus() && "".equals(lastWord)) {
                        showSoftInput();
                    }
                    updateEditText(er.mWord);
                    List<String> list = er.mList;
                    if (list != null && list.size() > 0) {
                        TranslateAdapter adapter = new TranslateAdapter(MyDictionary.this, list, false);
                        mListView.setAdapter(adapter); 
                    }
                } catch (Exception e) {
                    
                }
                break;
            }
            // Appends the next page to whichever adapter is current and posts a refresh. A null or
            // empty page changes nothing, and errors such as an absent adapter are dropped.
            case ID_MESSAGE_LOAD_MORE_SUCC:{
                   try {
                    LoadMoreResults lmr = (LoadMoreResults)msg.obj;
                    List<String> ml = lmr.mList;
                    if (ml != null && ml.size() > 0) {
                        TranslateAdapter adapter = (TranslateAdapter)mListView.getAdapter();
                        adapter.addAll(ml);
                        adapter.updateData();
                    }
                    } catch (Exception e){
                }
                break;
            }
            case ID_MESSAGE_TOAST:{
                String showMsg = (String)msg.obj;
                Toast.makeText(MyDictionary.this, showMsg, Toast.LENGTH_LONG).show();
                break;
            }
            // Refreshes the history screens from a fresh snapshot. The empty-history view switches
            // to the list once entries exist. A visible list is rebuilt, or replaced by the empty
            // view when the map has become empty.
            case ID_MESSAGE_SHOW_HISTORY:{
                try{
                    History []h = getHistory();
                    if (mNoSearchHistoryTextView.getVisibility() == View.VISIBLE && h != null){
                        showHistoryListView();
                    }
                    if (mHistoryListView.getVisibility() == View.VISIBLE){
                        if (h != null){
                            List<History> historyList = new ArrayList<History>(h.length);
                            for (int i = 0; i < h.length; i++){
                                historyList.add(h[i]);
                            }
                            if (mHistoryListView.getAdapter() != null) {
                                ((HistoryAdapter)mHistoryListView.getAdapter()).clear();
                            }
                            mHistoryListView.setAdapter(new HistoryAdapter(MyDictionary.this, historyList));
                            ((BaseAdapter)mHistoryListView.getAdapter()).notifyDataSetChanged();
                        } else {
                            showNoSearchHistoryView();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            default:
                break;
            }
			// Runs after every message, so the rotation flag lasts at most until the next result
			// arrives.
			bConfigurationChanged = false;
        }
    };
    
    /**
     * Shown when the speech engine reports an init error. OK launches the engine's install-data
     * action as a new task and ignores the case where nothing handles it. The window type is set
     * before show.
     */
    private void showInstallTTSDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.tip);
        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener( ) {
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent installIntent = new Intent();
                installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(installIntent);
                } catch (ActivityNotFoundException e) { 
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogInterface, int i) { 
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        dialog.show();
    }
    
    /**
     * Word list adapter. mOrder true marks the alphabetical index, which load-more can extend.
     * false marks candidate lists and the no-result placeholder. mSelectedItemPos of -1 means no
     * highlighted row.
     */
    private final class TranslateAdapter extends ArrayAdapter<String> {
        private boolean mOrder = false;
        private int mSelectedItemPos = -1;
        /**
         * Created with the adapter on the main thread. updateData posts to it, so the refresh runs
         * after the current message rather than inside it.
         */
        Handler mNotifyHandler = new Handler() {
            public void handleMessage(Message msg) {
                TranslateAdapter.this.notifyDataSetChanged();
            }
        };
        public TranslateAdapter(Context context, List<String> items, boolean order) {
            super(context, R.layout.translate_item, items);
            mOrder = order;
        }
        public void setSelectedItem(int pos){
            mSelectedItemPos = pos;
            updateData();
        }
        public int getSelectedItem(){
            return mSelectedItemPos;
        }
        public void updateData(){
            mNotifyHandler.sendEmptyMessage(0);
        }
        public boolean isOrder(){
            return mOrder;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            RelativeLayout translate_item = null;
            String item = getItem(position);
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.translate_item, parent, false);
                translate_item = (RelativeLayout)view;
            } else if (!(view instanceof RelativeLayout)) {
                if (position == mSelectedItemPos){
                    view.setBackgroundResource(R.drawable.asus_list_pressed_light);   
                }else{
                  view.setBackgroundColor(Color.rgb(241, 241, 241));
                }
                return view;
            } else {
                translate_item = (RelativeLayout)view;
            }
            // The row's text view is looked up with android.R.attr.label as its id.
            TextView word_textView = (TextView)translate_item.findViewById(android.R.attr.label);
            word_textView.setText(item);
            // Only the highlighted row gets the pressed drawable. Every other row is reset to the
            // plain color, because recycled rows may still carry the highlight.
            if(position == mSelectedItemPos){
                translate_item.setBackgroundResource(R.drawable.asus_list_pressed_light);
            }else{
                translate_item.setBackgroundColor(Color.rgb(241, 241, 241));
            }
            return translate_item;
        }
    }

    /**
     * History rows show only the word. Each bind gives the row's delete button a new listener
     * capturing that row's History, which removes the entry from both the map and the adapter.
     */
    private final class HistoryAdapter extends ArrayAdapter<History> {
        public HistoryAdapter(Context context, List<History> items) {
            super(context, R.layout.history_item, items);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            RelativeLayout history_item = null;
            final History his = getItem(position);
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.history_item, parent, false);
                history_item = (RelativeLayout)view;
            } else if (!(view instanceof RelativeLayout)) {
                view.setBackgroundColor(Color.rgb(241, 241, 241));
                return view;
            } else {
                history_item = (RelativeLayout)view;
            }
            // The row's text view is looked up with android.R.attr.theme as its id.
            TextView word_textView = (TextView)history_item.findViewById(android.R.attr.theme);
            word_textView.setText(his.word);
            history_item.setBackgroundColor(Color.rgb(241, 241, 241));
            ImageButton deleteButton = (ImageButton) history_item.findViewById(R.id.history_Item_delete_btn);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(v != null ){
                        sHistoryMap.remove(his.word);
                        ((HistoryAdapter)mHistoryListView.getAdapter()).remove(his);
                        ((BaseAdapter)mHistoryListView.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
            return history_item;
        }
    }

    /**
     * mList null means no match and leads to the placeholder row. mWord is null after a fuzzy
     * search, so the box is left alone, and "" after a clear.
     */
    private final class SearchResults {
        public List<String> mList = null;
        public String mWord = null;
    }

    /**
     * mStrExp holds flat explanation triples, or null when the lookup failed. mList holds
     * candidate words. mWord is the word the result belongs to.
     */
    private final class ExplainResults {
        public List<String> mList = null;
        public String[] mStrExp = null;
        public String mWord = null;
    }

    private final class LoadMoreResults {
        public List<String> mList = null;
    }

    /**
     * run prepares a looper on the new thread, publishes the looper and then the handler, and
     * loops until onDestroy quits it. Any exception on that thread is logged and ends the loop.
     */
    private final class DictThread implements Runnable {
        /**
         * arg1 values: the direction of a search.
         */
        public static final int ID_DIRECT_TOEN = 1;
        public static final int ID_DIRECT_TOCH = 0;
        /**
         * arg2 values. CLEAR lists the index from position 0. FUZZY lists by the typed word
         * without touching the box. EXACT lists by the word and then chains an explanation.
         * CANDIDATE gives English candidates (tc/sc) or an explanation. COMPOSITE explains a
         * chosen candidate.
         */
        public static final int ID_MESSAGE_SEARCHWORD_CLEAR = 0;
        public static final int ID_MESSAGE_SEARCHWORD_FUZZY = 1;
        public static final int ID_MESSAGE_SEARCHWORD_EXACT = 2;
        public static final int ID_MESSAGE_SEARCHWORD_CANDIDATE = 3;
        public static final int ID_MESSAGE_SEARCHWORD_COMPOSITE = 4;
        public DictThread() {
        }
        public void run() {
            try {
            	Looper.prepare();
                mDictServiceLooper = Looper.myLooper();
                mDictServiceHandler = new DictServiceHandler(mDictServiceLooper);
                Looper.loop();
            } catch (Exception e){  
                Log.d("MyDictionary", "Lack of dict libs.");
                e.printStackTrace();
            }
        }
    }
    /**
     * Runs only after the first speak click creates the engine. Success sets US English and speaks
     * the shown word; an error opens the install dialog.
     */
    private final class MyInitListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.ERROR) {
                showInstallTTSDialog();
            } else {
                mTts.setLanguage(Locale.US);
                String utterance = mWordTextView.getText().toString();
                mTts.speak(utterance, TextToSpeech.QUEUE_FLUSH, null);
            }
        }  
    }

    /**
     * Runs on the service looper, so dictionary calls are made one at a time off the main thread.
     * Results travel to mDictUIHandler as new holder objects.
     */
    private final class DictServiceHandler extends Handler {
        /**
         * Next index for load-more, taken from the last slot of the previous list result. It is -1
         * until a list has been read.
         */
        private int mLastWordIndex = -1;
        /**
         * Set from onConfigurationChanged.
         */
        private int mSelectedItemPositionBeforeOnConfChg = 0;

        public DictServiceHandler(Looper looper) {
            super(looper);
        }

        public void setSelectedItemPositionBeforeOnConfChg(int pos) {
            mSelectedItemPositionBeforeOnConfChg = pos;
        }

        public void handleMessage(Message msg) {
            Message msgListItem = null;
            Log.d("MyDictionary", "MyDict::DictServiceHandler msg.what=" + msg.what);
            Log.d("MyDictionary", "MyDict::DictServiceHandler msg.arg2=" + msg.arg2);
            Log.d("MyDictionary", "MyDict::DictServiceHandler msg.arg1=" + msg.arg1);
            switch (msg.what) {
            case ID_MESSAGE_SEARCHWORD:
                switch (msg.arg2) {
                case DictThread.ID_MESSAGE_SEARCHWORD_CLEAR:
                case DictThread.ID_MESSAGE_SEARCHWORD_FUZZY:
                case DictThread.ID_MESSAGE_SEARCHWORD_EXACT: {
                    SearchResults sr = new SearchResults();
                    String str = (String)msg.obj;
                    // Every clear, fuzzy and exact search records its text here on the service
                    // thread.
                    lastWord = str;
                    // A non-empty word lists by word. An empty or null one lists from index 0 and
                    // sets mWord to "", which clears the box in the UI.
                    if (str != null && str.length() > 0) {
                        // Only clear and exact searches echo the word back.
                        if (msg.arg2 != DictThread.ID_MESSAGE_SEARCHWORD_FUZZY) {
                            sr.mWord = str;
                        }
                        
                        String [] strArray_result = mDictionary.getListByWord(str, msg.arg1 == DictThread.ID_DIRECT_TOEN);
                        mNewestList = strArray_result;
                        if (strArray_result != null ){
                            List<String> pl = new ArrayList<String>(strArray_result.length - 1);
                            // The dictionary returns the words followed by one extra slot holding,
                            // as text, the index of the word after the last one returned. For
                            // example, ["apple", "apply", "41"] gives a two-word list and
                            // mLastWordIndex 41, so the next load-more asks from 41. A null inside
                            // the array ends the list early.
                            mLastWordIndex = Integer.parseInt(strArray_result[strArray_result.length - 1]);
                            for (int i = 0; i < strArray_result.length - 1; i++) {
                                if (strArray_result[i] == null){
                                    break;
                                }
                                pl.add(strArray_result[i]);
                            }
                            sr.mList = pl;
                        }
                    } else {
                        sr.mWord = "";
                        String [] strArray_result = mDictionary.getListByIndex(0, msg.arg1 == DictThread.ID_DIRECT_TOEN);
                        mNewestList = strArray_result;
                        if (strArray_result != null ){
                            List<String> pl = new ArrayList<String>(strArray_result.length - 1);
                            mLastWordIndex = Integer.parseInt(strArray_result[strArray_result.length - 1]);
                            for (int i = 0; i < strArray_result.length - 1; i++) {
                                if (strArray_result[i] == null){
                                    break;
                                }
                                pl.add(strArray_result[i]);
                            }
                            sr.mList = pl;
                        }
                    }
                    // Any older list result still queued is discarded, so only the newest list
                    // reaches the screen.
                    msgListItem = Message.obtain(mDictUIHandler, ID_MESSAGE_SEARCHWORD_SUCC);
                    msgListItem.arg1 = msg.arg1;
                    msgListItem.obj = sr;
                    mDictUIHandler.removeMessages(ID_MESSAGE_SEARCHWORD_SUCC);
                    mDictUIHandler.sendMessage(msgListItem);
                    // An exact search first sends its list, then runs the candidate step directly
                    // on this thread. Any search queued meanwhile is dropped. The explanation
                    // therefore follows the list it belongs to.
                    if (msg.arg2 == DictThread.ID_MESSAGE_SEARCHWORD_EXACT){
                        msgListItem = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
                        msgListItem.arg1 = msg.arg1;
                        msgListItem.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CANDIDATE;
                        msgListItem.obj = str;
                        mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                        handleMessage(msgListItem);
                    }
                    break;
                }
                case DictThread.ID_MESSAGE_SEARCHWORD_CANDIDATE:
                case DictThread.ID_MESSAGE_SEARCHWORD_COMPOSITE: {
                    String word = (String)msg.obj;
                    ExplainResults er = new ExplainResults();
                    er.mWord = word;
                    if (msg.arg1 == DictThread.ID_DIRECT_TOEN) {
                        // tc/sc: a candidate request fetches English candidates for the word in
                        // the source language and records the word in history under mSKU. Each
                        // candidate is trimmed into both the result and mCandidateList. A
                        // composite request explains the chosen candidate without recording
                        // history.
                        if (mSKU.equals("tc") || mSKU.equals("sc")) {
                            if (msg.arg2 != DictThread.ID_MESSAGE_SEARCHWORD_COMPOSITE) {// English candidates of the word
                                List<String> candidateList = mDictionary.getEnglishCandidate(word, getFromLanguage()); 
                                String [] strArray_result = candidateList.toArray(new String[0]);
                                if (strArray_result != null){
                                    mCandidateList = new ArrayList<String>();
                                    sHistoryMap.put(word, mSKU);
                                    List<String> pl = new ArrayList<String>(strArray_result.length);
                                    for (int i = 0; i < strArray_result.length; i++) {
                                        pl.add(strArray_result[i].trim());
                                        mCandidateList.add(strArray_result[i].trim());
                                    }
                                    er.mList = pl;
                                }
                                msgListItem = Message.obtain(mDictUIHandler, ID_MESSAGE_SEARCHWORD_CANDIDATE_SUCC);
                                mDictUIHandler.removeMessages(ID_MESSAGE_SEARCHWORD_CANDIDATE_SUCC);
                                msgListItem.obj = er;
                                mDictUIHandler.sendMessage(msgListItem);
                            } else { // explanation of a chosen candidate
                                if (mDictionary.lookupDictionary(word, null, null)){
                                    er.mStrExp = mDictionary.getExplainResult();
                                }
                                // Sent as a composite result, so the UI keeps the typed word and
                                // restores the candidate list instead of replacing them.
                                msgListItem = Message.obtain(mDictUIHandler, ID_MESSAGE_SEARCHWORD_EXACT_COMPOSITE);
                                mDictUIHandler.removeMessages(ID_MESSAGE_SEARCHWORD_EXACT_COMPOSITE);
                                msgListItem.obj = er;
                                mDictUIHandler.sendMessage(msgListItem);
                            }
                        } else {
                            // Other SKUs look up with the SKU language and English as the pair.
                            // History is recorded only on success. For an "en" SKU no branch runs,
                            // so the explanation arrives empty and the no-detail row is shown.
                            if (mSKU.equals("de")) {
                                if(mDictionary.lookupDictionary(word, "de", "en")) {
                                    er.mStrExp = mDictionary.getExplainResult();
                                    sHistoryMap.put(word, mSKU);
                                }
                            } else if (mSKU.equals("ja")) {
                                if(mDictionary.lookupDictionary(word, "ja", "en")) {
                                    er.mStrExp = mDictionary.getExplainResult();
                                    sHistoryMap.put(word, mSKU);
                                }
                            } else if (mSKU.equals("it")){
                                if(mDictionary.lookupDictionary(word, "it", "en")) {
                                    er.mStrExp = mDictionary.getExplainResult();
                                    sHistoryMap.put(word, mSKU);
                                }
                            }
                            // Japanese results use their own code so that the UI hides speech and
                            // wiki. Every other SKU sends the English code.
                            if (mSKU.equals("ja")) {
                                msgListItem = Message.obtain(mDictUIHandler, ID_MESSAGE_SEARCHWORD_EXACT_JA);
                                mDictUIHandler.removeMessages(ID_MESSAGE_SEARCHWORD_EXACT_JA);
                            } else {
                                msgListItem = Message.obtain(mDictUIHandler, ID_MESSAGE_SEARCHWORD_EXACT_EN);
                                mDictUIHandler.removeMessages(ID_MESSAGE_SEARCHWORD_EXACT_EN);
                            }
                            msgListItem.obj = er;
                            mDictUIHandler.sendMessage(msgListItem);
                        }
                    } else {
                        // English-source lookups pass no language pair and file the word under
                        // "en". The result is sent even when the lookup fails, with mStrExp left
                        // null.
                        if (mDictionary.lookupDictionary(word, null, null)){
                            er.mStrExp = mDictionary.getExplainResult();
                            sHistoryMap.put(word, "en");
                        }
                        msgListItem = Message.obtain(mDictUIHandler, ID_MESSAGE_SEARCHWORD_EXACT_EN);
                        mDictUIHandler.removeMessages(ID_MESSAGE_SEARCHWORD_EXACT_EN);
                        msgListItem.obj = er;
                        mDictUIHandler.sendMessage(msgListItem);
                    }
                    break;
                }
                default:
                    break;
                }
                break;
                // These labels belong to the outer switch on msg.what. The message code, not arg1,
                // picks the index direction.
                case ID_MESSAGE_LOAD_MORE_EN:
                case ID_MESSAGE_LOAD_MORE_CH: {
                    List<String> pl = null;
                    // Loading resumes at the next index returned by the previous list or
                    // load-more.
                    String [] strArray_result = mDictionary.getListByIndex(mLastWordIndex, msg.what == ID_MESSAGE_LOAD_MORE_EN);
                    // A null result still sends LoadMoreResults with a null list, which the UI
                    // ignores.
                    if (strArray_result != null){
                        pl = new ArrayList<String>(strArray_result.length - 1);
                        mLastWordIndex = Integer.parseInt(strArray_result[strArray_result.length - 1]);
                        for (int i = 0; i < strArray_result.length - 1; i++) {
                            if( strArray_result[i] == null){
                                break;
                            }
                            pl.add(strArray_result[i]);
                        }
                    }
                    msgListItem = Message.obtain(mDictUIHandler, ID_MESSAGE_LOAD_MORE_SUCC);
                    LoadMoreResults lmr = new LoadMoreResults();
                    lmr.mList = pl;
                    msgListItem.obj = lmr;
                    mDictUIHandler.sendMessage(msgListItem);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Snapshot entry from getHistory: the word and the dictionary code it was stored under.
     */
    public class History {
        public String word;
        public String dict;
    }
    /**
     * The search box exists only after the options menu is built, hence the null check. The caret
     * goes to the end before the keyboard is requested.
     */
    private void showSoftInput(){
        if(mEditText != null){
            mEditText.requestFocus();
            mEditText.setSelection(mEditText.getText().length());
            if(mInputMethodManager != null){
                mInputMethodManager.showSoftInput(mEditText,0);
            }
        }
    }
    /**
     * Focus is cleared before the keyboard is hidden, so the box does not keep the caret behind
     * the explanation.
     */
    private void hideSoftInputFromWindow(){
        mEditText.clearFocus();
        if(mInputMethodManager != null){
            mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(),0);
        }
    }

    
    /**
     * Records the tapped word in lastWord and lastWordCandidate. A candidate row (order false)
     * requests its composite explanation and then resets lastWord to the typed text. For example,
     * with W typed and "kitty" tapped, lastWordCandidate is "kitty" while lastWord is W again, so
     * back and rotation return to W's candidates. Index rows request candidates (tc/sc to English)
     * or an exact explanation.
     */
    private void onDictItemClick(int position, boolean isOrder) {
        Log.d("MyDictionary", "MyDict::onDictItemClick isOrder=" + isOrder + " mToEnglishLayout=" + mToEnglishLayout);
        String word = ((TranslateAdapter)(MyDictionary.this.mListView.getAdapter())).getItem(position);
        if (word.length() > 0) {
            Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
            msg.obj = word;
            lastWord = word;         
            lastWordCandidate = lastWord;
            mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
            if (!isOrder) {
                mSelectedItemPositionBeforeOnConfChg = position;
                msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_COMPOSITE;
                msg.arg1 = DictThread.ID_DIRECT_TOEN;
                mDictServiceHandler.sendMessage(msg);
                lastWord = mEditText.getText().toString().trim();
            } else {
                if (mToEnglishLayout && (mSKU.equals("tc") || mSKU.equals("sc"))) {
                    msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CANDIDATE;
                    msg.arg1 = DictThread.ID_DIRECT_TOEN;
                    mDictServiceHandler.sendMessage(msg);
                } else {
                    msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_EXACT;
                    msg.arg1 = mToEnglishLayout ? DictThread.ID_DIRECT_TOEN : DictThread.ID_DIRECT_TOCH;
                    mDictServiceHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Binds every view field from the current content view. onConfigurationChanged calls it again
     * after re-inflating, so fields must not be cached elsewhere.
     */
    private void initViews() {
        mSpeakButton = (ImageButton)findViewById(R.id.TTSButton);
        mSpeakButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if(AsusTracker.isAsusAnalyticsEnable(mContext)){
                    AsusTracker.sendEvents(mContext, "click_button_event", "speak", null, null);
                }
                // On the first click, activities that handle the TTS data check for "eng" are
                // queried, and the engine is created only if one exists. Its init listener then
                // speaks. Later clicks speak at once and flush anything queued.
                if (mTts == null) {
                    Intent checkIntent = new Intent();
                    checkIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
                    ArrayList<String> array = new ArrayList<String>();
                    array.add("eng");
                    checkIntent.putExtra("checkVoiceDataFor", array);
                    PackageManager pkManager = getPackageManager();
                    List <ResolveInfo > list =  pkManager.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() > 0) {
                        mTts = new TextToSpeech(MyDictionary.this, new MyInitListener());
                    }
                } else {
                    String utterance = mWordTextView.getText().toString();
                    mTts.speak(utterance, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        });
        mFromLanguageTextView = (TextView)findViewById(R.id.fromLanguageTextView);
        mToLanguageTextView = (TextView)findViewById(R.id.toLanguageTextView);
        mExplainLayout = (LinearLayout)findViewById(R.id.ExplainView);
        mListView = (ListView)findViewById(R.id.ResultListView);
        mWordTextView = (TextView)findViewById(R.id.WordTextView);
        mWordTextSize = mWordTextView.getTextSize();
        mSpellTextView = (TextView)findViewById(R.id.SpellTextView);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mExchangeButton = (ImageButton)findViewById(R.id.exchange);
        mHistoryListView = (ListView)findViewById(R.id.HistoryListView);
        mHistoryListView.setOnItemClickListener(mHistoryOnItemClickListener);
        mHistoryListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mHistoryListView.setLongClickable(true);
        mMainView = (LinearLayout)findViewById(R.id.mymainview);
        mNoSearchHistoryTextView = (TextView)findViewById(R.id.NoHistoryView);
        mWikiButton = (ImageButton)findViewById(R.id.WikiButton);
        mWikiButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                if(AsusTracker.isAsusAnalyticsEnable(mContext)){
                    AsusTracker.sendEvents(mContext, "click_button_event", "wiki", null, null);
                }
                // For the word "ice cream" the URL is the prefix plus "ice_cream". If no activity
                // can open it, the click does nothing.
                WIKI_INTENT.setData(Uri.parse(sWikiUri + mWordTextView.getText().toString().trim().replaceAll(" ", "_")));
                try {
                    startActivity(WIKI_INTENT);
                } catch (ActivityNotFoundException e){
                }
            }
        });
        mExplainListView = (ListView)findViewById(R.id.ExplainListView);
        // For an "en" SKU both labels read English and the exchange button gets no listener, so it
        // does nothing.
        if (mSKU.equals("en")) {
            sWikiUri = "http://en.wikipedia.org/wiki/";
            mFromLanguageTextView.setText(getString(R.string.english));
            mToLanguageTextView.setText(getString(R.string.english));
        } else {
            if (mSKU.equals("sc") || mSKU.equals("tc")) {
                sWikiUri = "http://zh.wikipedia.org/wiki/";
                setLanguageTextView(getString(R.string.chinese));
            } else {
                if(mSKU.equals("de")) {
                    sWikiUri = "http://de.wikipedia.org/wiki/";
                    setLanguageTextView(getString(R.string.deutsch));
                } else if (mSKU.equals("ja")) {
                    sWikiUri = "http://ja.wikipedia.org/wiki/";
                    setLanguageTextView(getString(R.string.japanese));
                }else if (mSKU.equals("it")){
                    sWikiUri = "http://it.wikipedia.org/wiki/";
                    setLanguageTextView(getString(R.string.italian));
                }
            }
            mExchangeButton.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Starts the service thread before the layout is set, so the handler appears asynchronously.
     * Restores the direction, maps the system language file to mSKU and fromSystemLang, and binds
     * the views.
     */
    private void initialize() {
        new Thread(null, new DictThread(), "MyDictionary").start();
        setContentView(R.layout.dictionary);
        updateColorfulTextView();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mToEnglishLayout = getSharedPreferences("dictAPSettings", MODE_PRIVATE).getBoolean("mToEnglishLayout",false);
        
        File sysLangInfo = new File("/system/etc/dict/system_lang.txt");
        StringBuilder systemLang = new StringBuilder();
        // All lines of the file are concatenated. On an IOException "en" is appended to whatever
        // was read, so a missing file gives "en".
        try (FileInputStream inputStream = new FileInputStream(sysLangInfo)) {
            BufferedReader buff = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            String line;
            while((line = buff.readLine()) != null){
                systemLang.append(line);
            }
        } catch (IOException e) {
            systemLang.append("en");
            Log.d("MyDictionary","Lack of system_lang.txt file");
            e.printStackTrace();
        } finally {
            // The mapping runs in finally, so it happens both after a normal read and after an
            // IOException. For "ww" the SKU follows the device locale: German gives "de", anything
            // else gives "en". "empty" gives "en". Chinese codes map to "sc" or "tc" while
            // fromSystemLang keeps the raw code. Any other text becomes the SKU as-is.
            if(systemLang.toString().equals("ww")){
                Configuration config = getApplicationContext().getResources().getConfiguration();
                Locale locale = config.locale;
                if(!locale.getLanguage().equals("de"))
                    mSKU = "en";
                else
                    mSKU = "de";
                fromSystemLang = mSKU;
            }else if(systemLang.toString().equals("empty")){
                mSKU = "en";
                fromSystemLang = mSKU;
            }else if(systemLang.toString().equals("zh-cn")){
                mSKU = "sc";
                fromSystemLang = "zh-cn";
            }else if(systemLang.toString().equals("zh-tw")){
                mSKU = "tc";
                fromSystemLang = "zh-tw";
            }else{
                mSKU = systemLang.toString();
                fromSystemLang = mSKU;
            }
        }
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        mInitialized = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is kept in a static field for the tracker calls in the
        // listeners.
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mDictionary = new Dictionary(this);
        mTypeFaceManager = new TypeFaceManager(mContext);
        // Large and xlarge screens may rotate. Smaller screens are held in portrait.
        if(isXLarge())
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initialize();
        Log.d("MyDictionary", "onCreate");
        changeActionBar();
        // History was saved as a count plus indexed word and dict keys. A pair with either half
        // missing is skipped.
        SharedPreferences settings = getSharedPreferences("MyDictionaryPrefsFile", MODE_PRIVATE);
        int cnt = settings.getInt("MyDictionaryPrefsCount",0);
        String wd = null;
        String dt = null;
        for (int i = 0; i < cnt ;i++){
            wd = settings.getString("MyDictionaryPrefsWord"+i, null);
            dt = settings.getString("MyDictionaryPrefsDict"+i, null);
            if (wd != null && dt != null){
                sHistoryMap.put(wd, dt);
            }
        }
    }
    private void changeActionBar(){
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
    }
    /**
     * SIZE_XLARGE is above SIZE_LARGE, so the >= test is true for both large and xlarge screens.
     */
    private boolean isXLarge(){
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (size == Configuration.SCREENLAYOUT_SIZE_XLARGE || size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
    private boolean isPort(){
        int orientation = getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_PORTRAIT);
    }    
    /**
     * Blocks the main thread in 50 ms waits until the service handler exists. It then merges any
     * serialized records into history, and on the first start (no adapter yet) requests an exact
     * search for the bundle's word, or a clear list when none is given.
     */
    protected void onStart() {
        super.onStart();
        if(AsusTracker.isAsusAnalyticsEnable(this)){
            AsusTracker.activityStart(this);
            HashMap<String,String> properties = new HashMap<String, String>();
            properties.put("hitType", "appview");  
            properties.put("description", "main window");     
            AsusTracker.send(this, "hitType", properties);
        }
        String str_bundle_field = "";
        while (mDictServiceHandler == null){// wait until the service thread has created its handler
            synchronized (this) {
                try {
                    this.wait(50);
                } catch (InterruptedException e) {
                }
            }
        }
        Intent i = getIntent();
        Bundle b = i.getBundleExtra(getApplicationContext().getPackageName() +".INTENT_BUNDLE");
        if(b != null){
            str_bundle_field = b.getString("lastWord");
        }
        List<RecordSerializable> list = (List<RecordSerializable>) i.getSerializableExtra(getApplicationContext().getPackageName()+".LISTOBJECT_BUNDLE");	    
        if (list != null && list.size() != 0){
            for (int j= 0; j < list.size(); j++){
                RecordSerializable record = list.get(j);
                sHistoryMap.put(record.getWord(), record.getDict());
            }
        }
        if (mListView.getAdapter() == null){
            Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
            if (!str_bundle_field.equals("")){
                msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_EXACT;
                msg.obj = str_bundle_field;
            } else {
                msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CLEAR;
                msg.obj = "";
            }
            msg.arg1 = mToEnglishLayout?DictThread.ID_DIRECT_TOEN:DictThread.ID_DIRECT_TOCH;
            mDictServiceHandler.sendMessage(msg); 
        }
    }
    /**
     * Only while the main view is showing: regaining window focus hides the keyboard over an
     * explanation. Otherwise it makes the box focusable again and opens the keyboard.
     */
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mHistoryListView.getVisibility() != View.VISIBLE && mNoSearchHistoryTextView.getVisibility() != View.VISIBLE){
            if(mbExplainVisible){
                hideSoftInputFromWindow();
            }else{
                if(mEditText != null && !mEditText.isFocusable()){
                    Log.d("MyDictionary", "onWindowFocusChanged");
                    mEditText.setFocusable(true);
                    mEditText.setFocusableInTouchMode(true);
                }
                showSoftInput();
            }
        }
    }

    /**
     * Writes history as indexed keys plus a count equal to the entries written. Two entries give
     * Word0/Dict0, Word1/Dict1 and count 2. Older keys beyond the count stay in the file, but
     * onCreate reads only up to the count.
     */
    protected void onStop() {
        super.onStop();
        if(AsusTracker.isAsusAnalyticsEnable(this)){
            AsusTracker.activityStop(this);
        }
        final SharedPreferences settings = getSharedPreferences("MyDictionaryPrefsFile", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        int i = 0;
        // The lookup thread may add an entry meanwhile, so the map is held while it is read.
        synchronized (sHistoryMap) {
            int size = sHistoryMap.size();
            Log.d("MyDictionary", "ganxin onStop size:"+size);
            if (size != 0){
                for(Map.Entry<String, String> entry: sHistoryMap.entrySet()) {
                    editor.putString("MyDictionaryPrefsWord"+i, entry.getKey());
                    editor.putString("MyDictionaryPrefsDict"+i, entry.getValue());
                    i = i + 1;
                }
            }
        }
        editor.putInt("MyDictionaryPrefsCount",i);
        editor.commit();
        
        if (mTts != null){
            mTts.shutdown();
            mTts = null;
        }
    }
    /**
     * Waits until the handler exists, which guarantees the looper field is set, then quits the
     * looper so DictThread.run returns.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (mTts != null){
            mTts.shutdown();
            mTts = null;
        }
        this.mExplainLayout = null;
        while (mDictServiceHandler == null){
            synchronized (this) {
                try {
                    this.wait(50);
                } catch (InterruptedException e) {
                }
            }
        }
        mDictServiceLooper.quit();
    }
    
    /**
     * On the main view: from an explanation, back goes to the candidates for lastWord (tc/sc to
     * English, portrait) or to the cleared word list. From candidates it goes to the cleared list.
     * From the plain list it finishes. From either history screen it returns to the main view.
     */
    public void onBackPressed() {
        if (mHistoryListView.getVisibility() != View.VISIBLE && mNoSearchHistoryTextView.getVisibility() != View.VISIBLE){
            if (mbExplainVisible){
                if (mToEnglishLayout && (mSKU.equals("tc") || mSKU.equals("sc")) && isPort()) { 
                    Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
                    msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CANDIDATE;
                    msg.arg1 = DictThread.ID_DIRECT_TOEN;
                    msg.obj = lastWord;
                    mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                    mDictServiceHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
                    msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CLEAR;
                    msg.arg1 = mToEnglishLayout? DictThread.ID_DIRECT_TOEN:DictThread.ID_DIRECT_TOCH;
                    msg.obj = "";
                    mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                    mDictServiceHandler.sendMessage(msg); 
                }
            } else if (mbToChCandidate) {
                Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
                msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CLEAR;
                msg.arg1 = mToEnglishLayout? DictThread.ID_DIRECT_TOEN:DictThread.ID_DIRECT_TOCH;
                msg.obj = "";
                mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                mDictServiceHandler.sendMessage(msg);
            }else{
                finish();
            }
        } else {
            showMainView();
            if(mbExplainVisible){
                hideSoftInputFromWindow();
            }else{
                showSoftInput();
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }
    
    /**
     * The saved direction is read back in initialize under the same file and key.
     */
    protected void onPause(){
        SharedPreferences setting = getSharedPreferences("dictAPSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean("mToEnglishLayout", mToEnglishLayout);
        editor.commit();
        super.onPause();
    }
    
    /**
     * Below large screens this only forces portrait. Large screens rebuild the menu and action
     * bar, then either run initialize for the first time or re-inflate the layout and restore
     * state. The candidate selection and which history view was showing are read before
     * setContentView replaces the views.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("MyDictionary", "onConfigurationChanged");
        if (isXLarge() == false) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            invalidateOptionsMenu();
            changeActionBar();
            if (!mInitialized) {
                initialize();
            } else {
                while (mDictServiceHandler == null){
                    synchronized (this) {
                        try {
                            this.wait(50);
                        } catch (InterruptedException e) {
                        }
                    }
                }
	            TranslateAdapter adapter = (TranslateAdapter)mListView.getAdapter();
                boolean order = true;
                if (adapter != null) {
                    order = adapter.isOrder();
                    if (!order) {
                        mSelectedItemPositionBeforeOnConfChg = adapter.getSelectedItem();
                        // A candidate adapter with nothing highlighted reports -1, which is stored
                        // as row 0.
                        if (mSelectedItemPositionBeforeOnConfChg < 0) {
                            mSelectedItemPositionBeforeOnConfChg = 0;
                        }
                        ((DictServiceHandler)mDictServiceHandler). setSelectedItemPositionBeforeOnConfChg(mSelectedItemPositionBeforeOnConfChg);
                    }
                }
                boolean history = mHistoryListView.getVisibility() == View.VISIBLE;
                boolean bNoHistory = mNoSearchHistoryTextView.getVisibility() == View.VISIBLE;
                setContentView(R.layout.dictionary);
                updateColorfulTextView();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                initViews();
                if (history == true) {
                    History []h = getHistory();
                    if (h != null){
                        List<History> historyList = new ArrayList<History>(h.length);
                        for (int i = 0; i < h.length; i++){
                            historyList.add(h[i]);
                        }
                        mHistoryListView.setAdapter(new HistoryAdapter(MyDictionary.this, historyList));
                        showHistoryListView();
                    }else {                        
                        showNoSearchHistoryView();
                    }
                }else if (bNoHistory){
                    // When the empty-history view was showing, the map is cleared before that view
                    // is shown again.
                    sHistoryMap.clear();
                    showNoSearchHistoryView();
                }
                else{
                	// Set before the menu is recreated, so the text watcher ignores the box being
                	// refilled. The last lookup is then re-sent: a composite for a tc/sc
                	// explanation; otherwise exact or candidate (by list order) when lastWord is
                	// non-empty or in the tc/sc to-English case; otherwise a clear list.
                	bConfigurationChanged = true;
                	// showMainView touches the menu views, so it is called only after the menu has
                	// bound them.
                	if (this.mShowHistoryMenu!=null && this.mClearHistoryMenu!=null){
                		showMainView();
                	}
                    if (mbExplainVisible && mToEnglishLayout && (mSKU.equals("tc") || mSKU.equals("sc"))) {
                        Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
                        msg.obj = lastWordCandidate;
                        msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_COMPOSITE;
                        msg.arg1 = DictThread.ID_DIRECT_TOEN;
                        mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                        mDictServiceHandler.sendMessage(msg);
                    } else if ((lastWord.length() > 0 || (mToEnglishLayout && (mSKU.equals("tc") || mSKU.equals("sc"))))) {
                        Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
                        msg.arg2 = order?DictThread.ID_MESSAGE_SEARCHWORD_EXACT:DictThread.ID_MESSAGE_SEARCHWORD_CANDIDATE;
                        mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                        msg.arg1 = mToEnglishLayout?DictThread.ID_DIRECT_TOEN:DictThread.ID_DIRECT_TOCH;
                        msg.obj = lastWord;
                        mDictServiceHandler.sendMessage(msg); 
                    } else {
                        Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
                        msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CLEAR;
                        mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                        msg.arg1 = mToEnglishLayout?DictThread.ID_DIRECT_TOEN:DictThread.ID_DIRECT_TOCH;
                        msg.obj = lastWord;
                        mDictServiceHandler.sendMessage(msg); 
                    }
                }
            }
        }
    }
    
    /**
     * Going to Chinese, the labels read English to dstLang; going to English, they read dstLang to
     * English.
     */
    private void setLanguageTextView(String dstLang){
        if (mToEnglishLayout == false) {
            mFromLanguageTextView.setText(getString(R.string.english));
            mToLanguageTextView.setText(dstLang);
        } else {
            mFromLanguageTextView.setText(dstLang);
            mToLanguageTextView.setText(getString(R.string.english));
        }
    }  
    
    /**
     * Returns a snapshot array, or null (never a zero-length array) when there is no history.
     * Order follows the hash map's iteration, not insertion. The loop is in the same lock as the
     * size read, so the array length matches the entries copied.
     */
    public History[] getHistory() {
        History []historyArray = null;
        // The lookup thread may add an entry meanwhile, so the map is held while it is read.
        synchronized (sHistoryMap) {
            int size = sHistoryMap.size();
            if (size != 0){
                historyArray = new History[size];
                Set<Map.Entry<String, String>> keyset = sHistoryMap.entrySet();
                int i =0;
                for (Map.Entry<String, String> me : keyset){
                    History h = new History();
                    h.word = me.getKey();
                    h.dict = me.getValue();
                    historyArray[i] = h;
                    i++;
                }
            }
        }
        return historyArray;
    }
    
    /**
     * Swaps the two labels and flips the direction. It sends no search itself; callers that need a
     * new list post one afterwards.
     */
    private void exchangeButton() {
        String str = mToLanguageTextView.getText().toString();
        mToLanguageTextView.setText(mFromLanguageTextView.getText());
        mFromLanguageTextView.setText(str);
        mToEnglishLayout = !mToEnglishLayout;
     }

    /**
     * To English, the source is fromSystemLang, for example "zh-cn" or "de". Otherwise it is "en".
     */
    private String getFromLanguage() {
        String languageType;
        if (this.mToEnglishLayout) {
            languageType = fromSystemLang;
        } else {
            languageType = "en";
        }
        return languageType;
    }

    /**
     * The search item's action view holds the search box and its buttons. initSearchMenu binds
     * them, so mEditText and the menu views are null before this runs.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("MyDictionary", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu, menu);
        mSearchMenu= menu.findItem(R.id.SearchMenu);
        initSearchMenu();
        return true;
    }
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d("MyDictionary", "onPrepareOptionsMenu");
        return true;
    }
    /**
     * The up arrow shown on the history screens is handled like back. false is returned for every
     * item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:{ 
            this.onBackPressed();
            break;
        }
        default:
            break;
        }
        return false;
    }

    private void initSearchMenu() {
        mShowHistoryMenu = (ImageView)mSearchMenu.getActionView().findViewById(R.id.ShowHistoryMenu);
        mShowHistoryMenu.setOnClickListener(mOnClickListener);
        mClearHistoryMenu = (ImageView)mSearchMenu.getActionView().findViewById(R.id.ClearHistoryMenu);
        mClearHistoryMenu.setOnClickListener(mOnClickListener);
        mClearButton = (ImageButton)mSearchMenu.getActionView().findViewById(R.id.deleteButton);
        mVoiceSearchButton = (ImageButton)mSearchMenu.getActionView().findViewById(R.id.VoiceSearchButton);
        // The box's right padding equals the cancel icon's width plus twice the clear button's
        // right margin, so text stops before the button. A 48 px icon with an 8 px margin gives 64
        // px.
        int margin = ((ViewGroup.MarginLayoutParams)mClearButton.getLayoutParams()).rightMargin;
        int padding = BitmapFactory.decodeResource(getResources(),R.drawable.asus_mydictionary_cancel).getWidth() + (2 * margin);  
        mEditText = (EditText)mSearchMenu.getActionView().findViewById(R.id.searchBox);
        mEditText.setPadding(mEditText.getPaddingLeft(), mEditText.getPaddingTop(), padding, mEditText.getPaddingBottom());
        // The text is restored before the watcher is added, so restoring it starts no search.
        mEditText.setText(lastWord);
        if(mEditText.getText().length() > 0) {
            mClearButton.setVisibility(View.VISIBLE);
            mVoiceSearchButton.setVisibility(View.INVISIBLE);
        }else{
            mClearButton.setVisibility(View.INVISIBLE);
            mVoiceSearchButton.setVisibility(View.VISIBLE);
        }
        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(AsusTracker.isAsusAnalyticsEnable(mContext)){
                    AsusTracker.sendEvents(mContext, "edit_text_event", null, null, null);
                }
                // Touching the box over an explanation re-sends a fuzzy search for its current
                // text, which returns the screen to the word list. false lets normal touch
                // handling continue.
                if(mbExplainVisible){
                    Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);
                    msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_FUZZY;
                    msg.arg1 = mToEnglishLayout? DictThread.ID_DIRECT_TOEN:DictThread.ID_DIRECT_TOCH;
                    msg.obj = mEditText.getText().toString().trim();
                    mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                    mDictServiceHandler.sendMessage(msg);
                    if(!mEditText.isFocusable()){
                        mEditText.setFocusable(true);
                    }
                }
                return false;
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key sends an exact search for the trimmed text, or a clear
                // for empty text, and consumes the action.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    showMainView();
                    String strWord = mEditText.getText().toString().trim();
                    lastWord = strWord;
                    try {
                        Message msg = Message.obtain(mDictServiceHandler, ID_MESSAGE_SEARCHWORD);  
                        if (strWord != null && strWord.length() > 0) {
                            msg.obj = strWord; 
                            msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_EXACT;
                        }else{
                            msg.arg2 = DictThread.ID_MESSAGE_SEARCHWORD_CLEAR; 
                            msg.obj = "";
                        }
                        mDictServiceHandler.removeMessages(ID_MESSAGE_SEARCHWORD);
                        msg.arg1 = mToEnglishLayout? DictThread.ID_DIRECT_TOEN:DictThread.ID_DIRECT_TOCH;
                        mDictServiceHandler.sendMessage(msg);
                        return true;
                    }catch (Exception ex){
                        Log.d("MyDictionary", "Lack of dict libs.Add them MyDictionary will work well");
                        ex.printStackTrace();
                    }
                }
                return false;
            }
        });
        mClearButton.setOnClickListener(mOnClickListener);
        mVoiceSearchButton.setOnClickListener(mOnClickListener);
    }
    
	/**
	 * Hides the keyboard, the main view and the history list, and shows the empty-history text.
	 * The clear-history icon is shown but disabled and the show-history icon is hidden; the up
	 * arrow leads back through onOptionsItemSelected.
	 */
	private void showNoSearchHistoryView() {
        Log.d("MyDictionary", "showNoSearchHistoryView");
        changeActionBar();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        hideSoftInputFromWindow();
        mHistoryListView.setVisibility(View.GONE);
        mMainView.setVisibility(View.GONE);
        mNoSearchHistoryTextView.setVisibility(View.VISIBLE);
        mClearHistoryMenu.setVisibility(View.VISIBLE);
        mClearHistoryMenu.setEnabled(false);
        mShowHistoryMenu.setVisibility(View.GONE);
        
    }

    /**
     * Like the empty-history view, except that the list is shown and clear-history is enabled.
     */
    private void showHistoryListView() {
        Log.d("MyDictionary", "showHistoryListView");
        changeActionBar();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        hideSoftInputFromWindow();
        mHistoryListView.setVisibility(View.VISIBLE);
        mMainView.setVisibility(View.GONE);
        mNoSearchHistoryTextView.setVisibility(View.GONE);
        mClearHistoryMenu.setVisibility(View.VISIBLE);
        mClearHistoryMenu.setEnabled(true);
        mShowHistoryMenu.setVisibility(View.GONE);
    }

    /**
     * Returns to the search screen: both history views are hidden, the show-history icon is shown,
     * and the up arrow is removed.
     */
    private void showMainView() {
        Log.d("MyDictionary", "showMainView");
        changeActionBar();
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
        mHistoryListView.setVisibility(View.GONE);
        mMainView.setVisibility(View.VISIBLE);
        mNoSearchHistoryTextView.setVisibility(View.GONE);
        mClearHistoryMenu.setVisibility(View.GONE);
        mShowHistoryMenu.setVisibility(View.VISIBLE);
    }

	/**
	 * Fire an intent to start the speech recognition activity.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
				getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_word));
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Asks for up to five free-form results. Request code 99 is matched in onActivityResult.
		// Without a recognizer the failure is only logged.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		try {
			startActivityForResult(intent, 99);
		} catch (ActivityNotFoundException a) {
			Log.d("MyDictionary",
					"startVoiceRecognitionActivity ActivityNotFoundException happened!");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 99 && resultCode == RESULT_OK) {
			// Only the first recognition result is used. Setting it fires the text watcher, which
			// runs a fuzzy search for it.
			String query = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
			mEditText.setText(query);
			mEditText.setFocusableInTouchMode(true);
		}
	}
	/**
	 * The watcher is removed around setText, so showing a result's word does not start another
	 * search that would answer the same word again. str must not be null, since its length places
	 * the caret.
	 */
	private void updateEditText(String str) {
	    mEditText.removeTextChangedListener(mTextWatcher);
        mEditText.setText(str);
        mEditText.setSelection(str.length());
        if(str.length() > 0) {
            mClearButton.setVisibility(View.VISIBLE);
            mVoiceSearchButton.setVisibility(View.INVISIBLE);
        }else{
            mClearButton.setVisibility(View.INVISIBLE);
            mVoiceSearchButton.setVisibility(View.VISIBLE);
        }
        mEditText.addTextChangedListener(mTextWatcher);
	}
	    
    /**
     * Sizes the colored strip to the status bar height plus the action bar height, fills it with a
     * fixed color, and adds the show-when-locked window flag.
     */
    private void updateColorfulTextView()
    {
        Log.d("MyDictionary", "updateColorfulTextView");
        
        TextView tv = (TextView) findViewById(R.id.textViewColorful);
        
        int statusH = getStatusBarHeight(); // status bar height
        int actionbarH = getActionBarHeight();
        Log.d("MyDictionary", "statusH=" + statusH + " actionbarH=" + actionbarH);
        
        tv.setHeight(statusH + actionbarH);                
        tv.setBackgroundColor(Color.rgb(91, 103, 125));
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
    
    private int getStatusBarHeight()
    {
        int result = 0;        
        // A missing platform dimen leaves the height at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }                      
        return result;
    }

    private int getActionBarHeight()
    {
        TypedValue tv = new TypedValue();
        // The theme's action bar size attribute resolves to a dimension resource, which is read in
        // pixels.
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);            
    }
    
    private int getDeviceWidth(){
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);  
        return wm.getDefaultDisplay().getWidth();
    }
    // whether the text is wider than the space available for the word
    private boolean isExtendDeviceWidth(TextView textView,String str){
        int deviceWidth  = getDeviceWidth();
        // When the list is shown beside the explanation, the explanation's layout params narrow
        // the width: a fixed width is used directly, otherwise a weighted share is computed. The
        // WordLayout left margin is then subtracted before the text is measured.
        if(mListView != null && mListView.getVisibility() == View.VISIBLE && mExplainLayout != null){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mExplainLayout.getLayoutParams();  
            if(params.width!=0){
                deviceWidth = params.width;
            }else if(params.weight!=0){
               // Both weight casts truncate. Weight 2 on a 1200 px display gives 2400 / 3 = 800.
               // Weight 0.5 gives 600 / 1 = 600.
               deviceWidth = (int)(params.weight*deviceWidth)/(int)(params.weight+1);
            }
        }
        RelativeLayout wordLayout = (RelativeLayout)findViewById(R.id.WordLayout);
        if(wordLayout != null){
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)wordLayout.getLayoutParams();
            deviceWidth = deviceWidth - layoutParams.leftMargin;
        }        
        return textView.getPaint().measureText(str)>deviceWidth ;
        }
}
