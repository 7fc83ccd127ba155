/*
 * Formats a raw dictionary explanation with a DictExplainUtil routine chosen by language pair.
 * Language codes become ordinals of an enum. An English target picks from a table indexed by the
 * word's language, and any other target picks from a table indexed by the target language.
 */
package com.teltario.dictionary;

import android.util.Log;

public class ParseManager {
    /**
     * Static and rewritten on each call, so it holds the target ordinal of the most recent call.
     */
    private static int mLanguageIndex;

    /**
     * Both switch tables use these ordinals (de 0 through ko 10), so reordering or inserting
     * constants changes which formatter is chosen.
     */
    enum LANGUAGE_TYPES {
        de,
        en,
        tc,
        ja,
        sc,
        pt,
        fr,
        it,
        es,
        ru,
        ko
    }

    /**
     * Besides the two Chinese aliases, which both languages accept, codes must match a constant
     * name exactly, or valueOf throws. The word language is always looked up, even when translating from English.
     */
    public static String parseExplanation(String word, String explanation, String wordLanguage, String targetLanguage) {
        Log.d("ParseManager", "ParseManager::parseExplanation wordLanguage=" + wordLanguage + " targetLanguage=" + targetLanguage);
        // The aliases match only the exact lowercase strings, and a null language code throws on
        // equals.
        if (targetLanguage.equals("zh-tw")) {
            targetLanguage = "tc";
        }
        if (targetLanguage.equals("zh-cn")) {
            targetLanguage = "sc";
        }
        if (wordLanguage.equals("zh-tw")) {
            wordLanguage = "tc";
        }
        if (wordLanguage.equals("zh-cn")) {
            wordLanguage = "sc";
        }
        mLanguageIndex = LANGUAGE_TYPES.valueOf(targetLanguage).ordinal();
        int currentIndex = LANGUAGE_TYPES.valueOf(wordLanguage).ordinal();
        // For example, word language "ja" with target "en" gives index 3, which routes to
        // parseExplanation_jaen.
        boolean toEN = LANGUAGE_TYPES.valueOf(targetLanguage) == LANGUAGE_TYPES.en;
        if (toEN) {
            explanation = parseExplanation_xxen(word, explanation, currentIndex);
        } else {
            explanation = parseExplanation_enxx(word, explanation, mLanguageIndex);
        }
        return explanation;
    }

    /**
     * Target "ru" (9) shares the German formatter, tc and sc share one, and fr, it and ko share
     * the common one; en and any index outside 0 to 10 fall through to enen2.
     */
    private static String parseExplanation_enxx(String strWord, String explanation, int index) {
        switch (index) {
            case 0:
            case 9:
                return DictExplainUtil.parseExplanation_ende(explanation);
            case 1:
            default:
                return DictExplainUtil.parseExplanation_enen2(strWord, explanation);
            case 2:
            case 4:
                return DictExplainUtil.parseExplanation_ensc3(strWord, explanation);
            case 3:
                return DictExplainUtil.parseExplanation_enja(explanation);
            case 5:
                return DictExplainUtil.parseExplanation_enpt(explanation);
            case 6:
            case 7:
            case 10:
                return DictExplainUtil.parseExplanation_common(explanation);
            case 8:
                return DictExplainUtil.parseExplanation_enes(explanation);
        }
    }

    /**
     * Keyed by the word's language: en, tc and sc words all use enen2, and "es" (8) routes to
     * parseExplanation_esen.
     */
    private static String parseExplanation_xxen(String strWord, String explanation, int newIndex) {
        switch (newIndex) {
            case 0:
            case 9:
                return DictExplainUtil.parseExplanation_deen(explanation);
            case 1:
            case 2:
            case 4:
            default:
                return DictExplainUtil.parseExplanation_enen2(strWord, explanation);
            case 3:
                return DictExplainUtil.parseExplanation_jaen(explanation);
            case 5:
                return DictExplainUtil.parseExplanation_pten(explanation);
            case 6:
            case 7:
            case 10:
                return DictExplainUtil.parseExplanation_common(explanation);
            case 8:
                return DictExplainUtil.parseExplanation_esen(explanation);
        }
    }
}
