package com.teltario.mydictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.os.Bundle;

import com.teltario.dictionary.DictExplainUtil;
import com.teltario.dictionary.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/** The rules of Dictionary that the main screen rests on, on the sample dictionaries. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryRulesTest {
    private final Dictionary mEn = new Dictionary(RuntimeEnvironment.getApplication());

    /** The explanation triples (phonetic, part of speech, explanation) of a successful lookup. */
    static String[] explain(Dictionary d, String word, String from, String to) {
        assertTrue(word, d.lookupDictionary(word, from, to));
        return d.getExplainResult();
    }

    static String result(Dictionary d, String word) {
        Bundle b = new Bundle();
        assertTrue(word, d.lookupStringInXcome(word, "en", "en", b));
        return b.getString("result");
    }

    @Test
    public void listsCarryTheNextIndexAndShowNumberedHeadwords() throws Exception {
        String[] list = mEn.getListByWord("bea", false);
        assertEquals(Arrays.asList("bear 1", "bear 2", "beautiful"), Arrays.asList(list).subList(0, 3));
        assertEquals("dream", list[29]);
        assertEquals("drink", mEn.getListByIndex(Integer.parseInt(list[30]), false)[0]); // the next one
        assertEquals("dance", mEn.getListByIndex(0, false)[0]); // the index starts at entry 36
        assertEquals(null, mEn.getListByWord("xyzzy", false));
        // A system language with no dictionary of its pair lists nothing.
        Dictionary fr = MyDictionaryTest.withSystemLang("fr", () -> new Dictionary(RuntimeEnvironment.getApplication()));
        assertNull(fr.getListByWord("bea", true));
        assertNull(fr.getListByIndex(0, false));
        // The main screen explains only an exact headword: the numbered one, one sense each.
        assertFalse(mEn.lookupDictionary("bear", null, null));
        String[] bear1 = explain(mEn, "bear 1", "en", "en");
        assertEquals(3, bear1.length);
        assertTrue(bear1[2].contains("wild animal") && !bear1[2].contains("carry"));
        // lookupStringInXcome gathers the numbered entries under the word, whatever its case.
        assertEquals("bear", result(mEn, "Bear"));
    }

    @Test
    public void caseFindsTheEntryOfTheSameCase() {
        assertEquals("pronoun", explain(mEn, "us", "en", "en")[1]);
        assertEquals("abbreviation", explain(mEn, "US", "en", "en")[1]);
        assertEquals("pronoun", explain(mEn, "Us", "en", "en")[1]);
        assertEquals("noun", explain(mEn, "Apple", "en", "en")[1]);
        assertEquals("us", result(mEn, "Us"));
        assertEquals("US", result(mEn, "US"));
    }

    @Test
    public void variantsAndSuffixTrimmingReachTheBaseForm() {
        assertTrue(explain(mEn, "went", "en", "en")[2].contains("to move or travel"));
        assertEquals("go", result(mEn, "went"));
        assertTrue(explain(mEn, "ging", "de", "en")[2].contains("to go"));
        // An all-caps headword reached from its suffixed form is kept, not walked past.
        assertTrue(explain(mEn, "UFOs", "en", "en")[2].contains("unidentified flying object"));
        assertEquals("UFO", result(mEn, "UFOs"));
    }

    @Test
    public void explanationParsersOfEachPair() throws Exception {
        String[] light = explain(mEn, "light", "en", "en"); // enen: one triple per part of speech
        assertEquals(9, light.length);
        assertEquals(Arrays.asList("[laɪt]", "noun", "", "adjective", "", "verb"),
                Arrays.asList(light[0], light[1], light[3], light[4], light[6], light[7]));
        assertTrue(light[2].contains("<li><!-- 1 -->the energy from the sun") && light[8].contains("<i>lit, lit"));
        assertArrayEquals(new String[] {"[haʊs]", "Subst.", "<li>das Haus </li>", "[haʊs]", "Verb", "<li>unterbringen</li>"},
                explain(mEn, "house", "en", "de"));
        assertArrayEquals(new String[] {"[ɡuːt]", "Adj.", "<li>good </li>", "[ɡuːt]", "Adv.", "<li>well</li>"},
                explain(mEn, "gut", "de", "en"));

        Dictionary tc = MyDictionaryTest.withSystemLang("zh-tw", () -> new Dictionary(RuntimeEnvironment.getApplication()));
        String[] cold = explain(tc, "cold", null, null); // entc
        assertEquals(Arrays.asList("[kəʊld]", "adj.", "", "n."), Arrays.asList(cold[0], cold[1], cold[3], cold[4]));
        assertTrue(cold[2].startsWith("冷的；寒冷的") && cold[5].equals("感冒"));
        assertEquals(Arrays.asList("home", "family", "house"), trimmed(tc.getEnglishCandidate("家", "zh-tw"))); // tcen
        assertEquals(Arrays.asList("book"), trimmed(tc.getEnglishCandidate("書", "zh-tw")));
        assertEquals("home;family;house", explain(tc, "家", "zh-tw", "en")[2]); // the source's alias too
    }

    @Test
    public void explanationMarkupRules() {
        // enen: the first bracket pair is the hidden phonetic, later ones stay visible.
        String enen = DictExplainUtil.parseExplanation_enen2("x", "\u21f3/a/\u21f3\u21f4noun\u21f4\u21f11\u21f1one \u21f3/b/\u21f3 two");
        assertTrue(enen, enen.contains("<!--[a]-->") && enen.contains("one [b] two"));
        // ensc: the numbered list closes once, before the first dash code.
        String ensc = DictExplainUtil.parseExplanation_ensc3("x", "\u21f11 first\u21f12 second\u21f1\u2014one\u21f1\u2014two");
        assertEquals(ensc, 2, ensc.split("</ol>", -1).length);
        assertEquals("<ol><li><b><i>both</i></b> text</li></ol>", DictExplainUtil.parseExplanation_enja("\u21f0both\u21f0 text"));
        // An unpaired last sense marker stays as it is.
        assertEquals("a\n<ol>\n<li>one\u21f12</li></ol>", ReflectionHelpers.callInstanceMethod(mEn, "parseNewLine",
                from(String.class, "a\u21f11\u21f1one\u21f12"), from(char.class, (char) 8689)));
    }

    @Test
    public void aDictionaryFileWithNoWordsDoesNotHoldUpLookups() throws Exception {
        mEn.getListByWord("bea", false); // its loaders are done
        Path empty = Paths.get("/system/etc/dict/frfr.ifo"); // no frfr.txt: no words
        Files.write(empty, "bookname=empty\n".getBytes("UTF-8"));
        try {
            Dictionary d = new Dictionary(RuntimeEnvironment.getApplication());
            d.getListByWord("bea", false); // waits for the loaders
            long start = System.currentTimeMillis();
            assertEquals("bear 1", d.getListByWord("bea", false)[0]);
            assertTrue(System.currentTimeMillis() - start < 2000);
        } finally {
            Files.delete(empty);
        }
    }

    static java.util.List<String> trimmed(java.util.List<String> words) {
        words.replaceAll(String::trim);
        return words;
    }
}
