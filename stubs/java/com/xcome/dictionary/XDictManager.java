/*
 * Stand-in for com.xcome.dictionary.XDictManager, the device's dictionary engine, which no
 * registry serves: a small replacement of this project's own design, with only the members that
 * com.teltario.dictionary.Dictionary calls.
 *
 * A dictionary is a .ifo file holding a "bookname=..." line, with its entries beside it in the
 * file of the same name ending in .txt, one "headword<TAB>explanation" line each. The variant file
 * holds "form<TAB>base form" lines. Lines starting with # are comments. Entries are kept in
 * case-insensitive order (upper case first among equals, so "US" comes before "us"); indexes are
 * one-based.
 */
package com.xcome.dictionary;

import com.xcome.dictionary.data.XDictWord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XDictManager {
    private static final XDictManager MANAGER = new XDictManager();
    private static final Comparator<String> ORDER =
            String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());
    private static final String[][] NONE = new String[0][];

    private final List<String[][]> mEntries = new ArrayList<>();
    private final List<String> mBookNames = new ArrayList<>();
    private volatile Map<String, String> mVariants = new HashMap<>();

    public static XDictManager getDictManager() {
        return MANAGER;
    }

    /**
     * Replaces the variant forms with those of the file (keys compared ignoring case). Returns
     * false, leaving no variants, when the file can't be read.
     */
    public boolean loadVariant(String path) {
        Map<String, String> variants = new HashMap<>();
        boolean read = true;
        try {
            for (String[] row : rows(path)) {
                variants.put(row[0].toLowerCase(Locale.ROOT), row[1]);
            }
        } catch (IOException e) {
            read = false;
        }
        mVariants = variants;
        return read;
    }

    /**
     * Loads a .ifo and its .txt and returns a new instance id, or -1 when either can't be read
     * (an unknown id acts as an empty dictionary).
     */
    public int loadDictionary(String ifoPath) {
        try {
            String bookName = "";
            for (String line : Files.readAllLines(Paths.get(ifoPath), StandardCharsets.UTF_8)) {
                if (line.startsWith("bookname=")) {
                    bookName = line.substring("bookname=".length()).trim();
                }
            }
            List<String[]> entries = rows(ifoPath.replaceFirst("\\.ifo$", "") + ".txt");
            entries.sort((a, b) -> ORDER.compare(a[0], b[0]));
            synchronized (mEntries) {
                mEntries.add(entries.toArray(NONE));
                mBookNames.add(bookName);
                return mEntries.size() - 1;
            }
        } catch (IOException e) {
            return -1;
        }
    }

    public int getDictSize(int instance) {
        return entries(instance).length;
    }

    public String getDictBookName(int instance) {
        synchronized (mEntries) {
            return instance >= 0 && instance < mBookNames.size() ? mBookNames.get(instance) : "";
        }
    }

    /**
     * Returns 0 when a headword equals the word ignoring case, or else equals the base form that
     * the variants give for the word, and fills result with that entry (the first of several
     * equal ones). Otherwise returns 1 and fills result with the first entry that sorts after the
     * word: past the last one, index size + 1 and empty texts.
     */
    public int searchByString(int instance, String word, XDictWord result) {
        String[][] entries = entries(instance);
        String lookup = word == null ? "" : word;
        int at = lowerBound(entries, lookup);
        int found = at < entries.length && entries[at][0].equalsIgnoreCase(lookup) ? 0 : 1;
        String base = mVariants.get(lookup.toLowerCase(Locale.ROOT));
        if (found != 0 && base != null) {
            int baseAt = lowerBound(entries, base);
            if (baseAt < entries.length && entries[baseAt][0].equalsIgnoreCase(base)) {
                at = baseAt;
                found = 0;
            }
        }
        String[] entry = at < entries.length ? entries[at] : new String[] {"", ""};
        result.set(at + 1, entry[0], entry[1], getDictBookName(instance));
        return found;
    }

    /** One-based; throws ArrayIndexOutOfBoundsException outside 1..size. */
    public String getHeadwordByIndex(int instance, int index) {
        return entries(instance)[index - 1][0];
    }

    /** One-based; throws ArrayIndexOutOfBoundsException outside 1..size. */
    public String getDetailByIndex(int instance, int index) {
        return entries(instance)[index - 1][1];
    }

    private String[][] entries(int instance) {
        synchronized (mEntries) {
            return instance >= 0 && instance < mEntries.size() ? mEntries.get(instance) : NONE;
        }
    }

    /** The first position whose headword is not before the word, ignoring case. */
    private static int lowerBound(String[][] entries, String word) {
        int low = 0;
        int high = entries.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (String.CASE_INSENSITIVE_ORDER.compare(entries[middle][0], word) < 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /** The "key<TAB>value" lines of a UTF-8 file, comments and lines without a tab left out. */
    private static List<String[]> rows(String path) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (tab > 0 && !line.startsWith("#")) {
                rows.add(new String[] {line.substring(0, tab), line.substring(tab + 1)});
            }
        }
        return rows;
    }
}
