/*
 * Stand-in for com.xcome.dictionary.data.XDictWord, the entry record of the device's dictionary
 * engine (see XDictManager), which no registry serves: own design, with the getters that
 * com.teltario.dictionary.Dictionary calls and the setter through which XDictManager fills it.
 */
package com.xcome.dictionary.data;

public class XDictWord {
    private int mIndex;
    private String mWord = "";
    private String mExplanation = "";
    private String mBookName = "";

    /** Filled by XDictManager.searchByString; index is one-based. */
    public void set(int index, String word, String explanation, String bookName) {
        mIndex = index;
        mWord = word;
        mExplanation = explanation;
        mBookName = bookName;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getWord() {
        return mWord;
    }

    public String getExplanation() {
        return mExplanation;
    }

    public String getFromBookName() {
        return mBookName;
    }
}
