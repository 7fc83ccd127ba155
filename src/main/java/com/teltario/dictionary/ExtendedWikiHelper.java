package com.teltario.dictionary;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a wiki page (see SimpleWikiHelper for the API address) and turns its wikitext into the
 * HTML the dictionary popup shows. Links become "wikitionary://lookup" + word, which the popup's
 * WebView looks up when clicked.
 */
public class ExtendedWikiHelper extends SimpleWikiHelper {
    private static final Pattern HEADING = Pattern.compile("^(={1,6})\\s*(.*?)\\s*\\1\\s*$");
    private static final Pattern LIST_ITEM = Pattern.compile("^([#*:]+)\\s*(.*)$");
    private static final Pattern CATEGORY = Pattern.compile("\\[\\[Category:[^\\]]*\\]\\]");
    private static final Pattern LINK = Pattern.compile("\\[\\[([^\\]|]*)(?:\\|([^\\]]*))?\\]\\]");

    /**
     * Headings (==X== to <h2>), '''bold''', ''italic'', [[links]] ([[a|b]] shows b) and lines
     * starting with # or * (list items, nested by their number of marks). Other lines become
     * paragraphs. Returns null for null or empty text.
     */
    public static String formatWikiText(String wikiText) {
        if (wikiText == null || wikiText.trim().length() == 0) {
            return null;
        }
        StringBuilder html = new StringBuilder();
        String open = ""; // list marks of the lists now open, outermost first
        for (String line : wikiText.split("\r?\n")) {
            line = formatInline(CATEGORY.matcher(line).replaceAll(""));
            Matcher item = LIST_ITEM.matcher(line);
            String marks = item.matches() ? item.group(1).replace(':', '*') : "";
            int keep = 0;
            while (keep < open.length() && keep < marks.length()
                    && open.charAt(keep) == marks.charAt(keep)) {
                keep++;
            }
            for (int i = open.length() - 1; i >= keep; i--) {
                html.append(open.charAt(i) == '#' ? "</ol>" : "</ul>");
            }
            for (int i = keep; i < marks.length(); i++) {
                html.append(marks.charAt(i) == '#' ? "<ol>" : "<ul>");
            }
            open = marks;
            Matcher heading = HEADING.matcher(line);
            if (marks.length() > 0) {
                html.append("<li>").append(item.group(2)).append("</li>");
            } else if (heading.matches()) {
                int level = heading.group(1).length();
                html.append("<h").append(level).append('>').append(heading.group(2))
                        .append("</h").append(level).append('>');
            } else if (line.trim().length() > 0) {
                html.append("<p>").append(line.trim()).append("</p>");
            }
            html.append('\n');
        }
        for (int i = open.length() - 1; i >= 0; i--) {
            html.append(open.charAt(i) == '#' ? "</ol>" : "</ul>");
        }
        return html.toString();
    }

    private static String formatInline(String line) {
        line = line.replaceAll("'''''(.+?)'''''", "<b><i>$1</i></b>")
                .replaceAll("'''(.+?)'''", "<b>$1</b>")
                .replaceAll("''(.+?)''", "<i>$1</i>");
        Matcher link = LINK.matcher(line);
        StringBuffer out = new StringBuffer();
        while (link.find()) {
            String target = link.group(1).trim();
            String text = link.group(2) != null ? link.group(2) : target;
            int hash = target.indexOf('#');
            String word = hash >= 0 ? target.substring(0, hash) : target;
            String anchor;
            try {
                anchor = "<a href=\"wikitionary://lookup" + URLEncoder.encode(word, "UTF-8")
                        + "\">" + text + "</a>";
            } catch (UnsupportedEncodingException e) {
                anchor = text;
            }
            link.appendReplacement(out, Matcher.quoteReplacement(anchor));
        }
        link.appendTail(out);
        return out.toString();
    }
}
