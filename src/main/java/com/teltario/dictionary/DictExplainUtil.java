package com.teltario.dictionary;

import java.util.ArrayList;
import java.util.List;

public class DictExplainUtil {

	/**
	 * With fewer than two 8692 separators, or with the second one as the last char, the text is
	 * passed on whole.
	 */
	public static String parseExplanation_jaen(String explanation) {
		// keep only the text after the second separator
		int separate_index = explanation.indexOf(8692);
		if (separate_index != -1) {
			if (separate_index + 1 < explanation.length()) {
				separate_index = explanation.indexOf(8692,
						separate_index + 1);
				if (separate_index != -1) {
					if (separate_index + 1 < explanation.length()) {
						explanation = explanation
								.substring(separate_index + 1);
					}
				}
			}
		}

		return parseExplanation_enja(explanation);
	}

	public static String parseExplanation_pten(String explanation) {
		// same as enpt
		return parseExplanation_enpt(explanation);
	}

	public static String parseExplanation_enpt(String explanation) {

		// Requires a non-empty string, since charAt(0) throws on "". A lone ":" is kept.
		if (explanation.charAt(0) == ':' && explanation.length() > 1) {
			explanation = explanation.substring(1);
		}
		// A colon directly after the first 8691 is dropped. The first 8691 pair then becomes a
		// hidden HTML comment. This must run before the 8691 replaceTag below, which turns the
		// remaining pairs into visible brackets.
		explanation = explanation.replaceFirst(String.valueOf((char) 8691)
				+ ":", String.valueOf((char) 8691));
		explanation = explanation.replaceFirst(
				String.valueOf((char) 8691), "<!--[");
		explanation = explanation.replaceFirst(
				String.valueOf((char) 8691), "]-->");

		// replace string with special character to html format
		explanation = replaceTag(explanation, (char) 8691, "[", "]");
		explanation = replaceTag(explanation, (char) 8689, "<b>", "</b>"); // bold
		explanation = replaceTag(explanation, (char) 8690, "<i>", "</i>"); // italic
		explanation = replaceTag(explanation, (char) 8688, "<b><i>",
                "</i></b>"); // bold and italic
		explanation = replaceTag(explanation, (char) 8623, "<u>", "</u>"); // underline
		explanation = replaceTag(explanation, "&&", "<strike>", "</strike>"); // strikethrough
		explanation = replaceTag(explanation, (char) 8693, "<i>", "</i>"); // language
																		// abbreviations
		explanation = explanation.replaceAll("\u21F6\u21F6", "<br>"); // replace
																		// to
																		// new
																		// line

		// multiple result in one word
		int items_index = explanation.indexOf("<b>1.</b>");
		String replaced_space = "</li><font size=\"1\"><br></font><li>";
		// "<b>1.</b>" exists only after the bold step, so this must follow it. For example,
		// "<b>1.</b> a <b>2.</b> b" becomes "<ol><li> a </li><font size=\"1\"><br></font><li>
		// b</li></ol>".
		if (items_index != -1) {
			explanation = explanation.replaceFirst("<b>1.</b>",
					"<ol><li>");
			String items_end_Format = ".</b>";

			for (int items_num = 2;; items_num++) {
				String items = String.valueOf(items_num);
				// The search is for the bare number from the last match, so the loop stops at the
				// first number absent from the rest of the text. replaceFirst, however, changes
				// the first "<b>n.</b>" anywhere in the text.
				items_index = explanation.indexOf(items, items_index);
				if (items_index == -1) {
					explanation = explanation
							+ "</li></ol>";
					break;
				} else {
					explanation = explanation.replaceFirst("<b>"
							+ items + items_end_Format, replaced_space);
				}
			}

		}

		// Here 8692 pairs become hidden comments, unlike the other parsers, where they become
		// bold.
		explanation = replaceTag(explanation, (char) 8692, "<!--", "-->");

		// Drops a newline and comma right after the first tag followed by them.
		return explanation.replaceFirst(">\n,", ">");
	}

	public static String parseExplanation_deen(String explanation) {

		// same as ende
		return parseExplanation_ende(explanation);
	}

	/**
	 * Same steps as enpt, except that 8692 pairs become bold and no trailing cleanup runs.
	 */
	public static String parseExplanation_ende(String explanation) {

		if (explanation.charAt(0) == ':' && explanation.length() > 1) {
			explanation = explanation.substring(1);
		}
		explanation = explanation.replaceFirst(String.valueOf((char) 8691)
				+ ":", String.valueOf((char) 8691));
		explanation = explanation.replaceFirst(
				String.valueOf((char) 8691), "<!--[");
		explanation = explanation.replaceFirst(
				String.valueOf((char) 8691), "]-->");

		// replace string with special character to html format
		explanation = replaceTag(explanation, (char) 8691, "[", "]");
		explanation = replaceTag(explanation, (char) 8689, "<b>", "</b>"); // bold
		explanation = replaceTag(explanation, (char) 8690, "<i>", "</i>"); // italic
		explanation = replaceTag(explanation, (char) 8688, "<b><i>",
                "</i></b>"); // bold and italic
		explanation = replaceTag(explanation, (char) 8623, "<u>", "</u>"); // underline
		explanation = replaceTag(explanation, "&&", "<strike>", "</strike>"); // strikethrough
		explanation = replaceTag(explanation, (char) 8693, "<i>", "</i>"); // language
																		// abbreviations
		explanation = replaceTag(explanation, (char) 8692, "<b>", "</b>"); // subject
																			// abbreviations
		explanation = explanation.replaceAll("\u21F6\u21F6", "<br>"); // replace
																		// to
																		// new
																		// line

		// multiple result in one word
		int items_index = explanation.indexOf("<b>1.</b>");
		String replaced_space = "</li><font size=\"1\"><br></font><li>";
		if (items_index != -1) {
			explanation = explanation.replaceFirst("<b>1.</b>",
					"<ol><li>");

			String items_end_Format = ".</b>";

			for (int items_num = 2;; items_num++) {
				String items = String.valueOf(items_num);
				items_index = explanation.indexOf(items, items_index);
				if (items_index == -1) {
					explanation = explanation
							+ "</li></ol>";
					break;
				} else {
					explanation = explanation.replaceFirst("<b>"
							+ items + items_end_Format, replaced_space);
				}
			}

		}

		return explanation;
	}

	/**
	 * Like ende, but bracket pairs end with a line break and items are marked "<b>1</b>" without
	 * the period.
	 */
	public static String parseExplanation_common(String explanation) {

		if (explanation.charAt(0) == ':' && explanation.length() > 1) {
			explanation = explanation.substring(1);
		}
		explanation = explanation.replaceFirst(String.valueOf((char) 8691)
				+ ":", String.valueOf((char) 8691));
		explanation = explanation.replaceFirst(
				String.valueOf((char) 8691), "<!--[");
		explanation = explanation.replaceFirst(
				String.valueOf((char) 8691), "]-->");

		// replace string with special character to html format
		explanation = replaceTag(explanation, (char) 8691, "[", "]<br>");
		explanation = replaceTag(explanation, (char) 8689, "<b>", "</b>"); // bold
		explanation = replaceTag(explanation, (char) 8690, "<i>", "</i>"); // italic
		explanation = replaceTag(explanation, (char) 8688, "<b><i>",
                "</i></b>"); // bold and italic
		explanation = replaceTag(explanation, (char) 8623, "<u>", "</u>"); // underline
		explanation = replaceTag(explanation, "&&", "<strike>", "</strike>"); // strikethrough
		explanation = replaceTag(explanation, (char) 8693, "<i>", "</i>"); // language
																		// abbreviations
		explanation = replaceTag(explanation, (char) 8692, "<b>", "</b>"); // subject
																			// abbreviations
		explanation = explanation.replaceAll("\u21F6\u21F6", "<br>"); // replace
																		// to
																		// new
																		// line

		// multiple result in one word
		int items_index;
		String replaced_space = "</li><font "
				+ "size=\"1\"><br></font><li>";

		items_index = explanation.indexOf("<b>1</b>");
		if (items_index != -1) {
			explanation = explanation
					.replaceFirst("<b>1</b>", "<ol><li>");
			String items_end_Format = "</b>";
			for (int items_num = 2;; items_num++) {
				String items = String.valueOf(items_num);
				items_index = explanation.indexOf(items, items_index);
				if (items_index == -1) {
					explanation = explanation
							+ "</li></ol>";
					break;
				} else {
					explanation = explanation.replaceFirst("<b>"
							+ items + items_end_Format, replaced_space);
				}
			}
		}

		return explanation;
	}

	public static String parseExplanation_esen(String explanation) {

		// same as enes
		return parseExplanation_enes(explanation);
	}

	/**
	 * Like common, but items are marked "<b> 1</b>" with a leading space.
	 */
	public static String parseExplanation_enes(String explanation) {
		
		if (explanation.charAt(0) == ':' && explanation.length() > 1) {
			explanation = explanation.substring(1);
		}
		
		
		explanation = explanation.replaceFirst(String.valueOf((char) 8691)
				+ ":", String.valueOf((char) 8691));
		explanation = explanation.replaceFirst(
				String.valueOf((char) 8691), "<!--[");
		explanation = explanation.replaceFirst(
				String.valueOf((char) 8691), "]-->");
		
		
		

		// replace string with special character to html format
		explanation = replaceTag(explanation, (char) 8691, "[", "]<br>");
		explanation = replaceTag(explanation, (char) 8689, "<b>", "</b>"); // bold
		explanation = replaceTag(explanation, (char) 8690, "<i>", "</i>"); // italic
		explanation = replaceTag(explanation, (char) 8688, "<b><i>",
                "</i></b>"); // bold and italic
		explanation = replaceTag(explanation, (char) 8623, "<u>", "</u>"); // underline
		explanation = replaceTag(explanation, "&&", "<strike>", "</strike>"); // strikethrough
		explanation = replaceTag(explanation, (char) 8693, "<i>", "</i>"); // language
																		// abbreviations
		explanation = replaceTag(explanation, (char) 8692, "<b>", "</b>"); // subject
																			// abbreviations
		explanation = explanation.replaceAll("<b>\u2666</b>", "<br>\u2666"); // multiple definitions
		explanation = explanation.replaceAll("\u21F6\u21F6", "<br>"); // replace
																		// to
																		// new
																		// line

		// multiple result in one word
		int items_index;
		String replaced_space = "</li><font "
				+ "size=\"1\"><br></font><li>";

		items_index = explanation.indexOf("<b> 1</b>");
		if (items_index != -1) {
			explanation = explanation
					.replaceFirst("<b> 1</b>", "<ol><li>");
			String items_end_Format = "</b>";
			for (int items_num = 2;; items_num++) {
				String items = String.valueOf(items_num);
				items_index = explanation.indexOf(items, items_index);
				if (items_index == -1) {
					explanation = explanation
							+ "</li></ol>";
					break;
				} else {
					explanation = explanation.replaceFirst("<b>"
							+ items + items_end_Format, replaced_space);
				}
			}
		}
		return explanation;
	}

	/**
	 * Finds the headings "*word (1)" to "*word (10)", or the same without the asterisk. Returns
	 * the text before the first heading, then each section prefixed by "<br><br>". Headings must
	 * appear in ascending order, or substring gets an end before its start and throws.
	 */
	private static List<String> parseBySpeechensc3(String strWord,
			String explanation) {
		// place to store data
		List<Integer> index_list = new ArrayList<Integer>();
		List<String> explainList = new ArrayList<String>();
		String tag;
		String tmp;
		int combined_num = 1;
		int index;

		for (int i = 0; i < 10; i++) {
			tag = "*" + strWord + " (" + combined_num + ")";
			index = explanation.indexOf(tag);
			if (index >= 0) {
				index_list.add(index); // to record index for each speech
			} else {
				tag = strWord + " (" + combined_num + ")";
				index = explanation.indexOf(tag);
				if (index >= 0) {
					index_list.add(index); // to record index for each speech
				}
			}

			combined_num += 1;// move to next one
		}
		if (index_list.size() == 0) {
			// No heading was found, so the whole text is a single part.
			tmp = explanation; // only one-part exists
			explainList.add(tmp);

		} else {
			// record first part of List
			tmp = explanation.substring(0, index_list.get(0));
			explainList.add(tmp);

			for (int i = 0; i < index_list.size(); i++) {
				// record each following part
				if (i == (index_list.size() - 1)) {// last
					// speech
					tmp = "<br><br>" + explanation.substring(index_list.get(i));
				} else {
					tmp = "<br><br>"
							+ explanation.substring(index_list.get(i),
									index_list.get(i + 1));
				}
				explainList.add(tmp);
			}

		}
		return explainList;
	}

	public static String parseExplanation_ensc3(String strWord, String explanation) {
		// first part: split by speech form different words
		List<String> result = parseBySpeechensc3(strWord, explanation);

		// convert each part to html
		List<String> sort = parseEachensc3(result);

		// Combine all result above to one string set.
		String exp = "";
		for (int i = 0; i < sort.size(); i++) {
			String each = sort.get(i);
			exp = exp + each;
		}

		return exp;
	}

	private static List<String> parseEachensc3(List<String> res) {
		// to put result
		List<String> result = new ArrayList<String>();
		// explain for different parts of speech of a word
		for (int i = 0; i < res.size(); i++) {
			String each = res.get(i);
			String code_items_Format = "\u21F1" + "1 ";
			String items_Format = "\u21F1";
			String items_end_Format = " ";
			// set "{number1}" to html format
			int items_index = each.indexOf(code_items_Format); // record the
																// first
																// [number1]'s index
			String replaced_space = "</li><font size=\"1\"><br></font><li>";
			if (items_index != -1) {
				// The marker is kept ahead of "<ol>", so the bold conversion pairs it later.
				each = each.replaceFirst(code_items_Format,
						items_Format
								+ "<ol><li>");
				// set "{number2},{number3}..." to html format
				// replace "{number+number_of_series}} " with html format
				for (int items_num = 2;; items_num++) {
					String items = String.valueOf(items_num);
					items_index = each.indexOf(
							items_Format + items + items_end_Format,
							items_index);
					if (items_index == -1) {
						// close the list before the first dash code
						String closedBeforeDash = each.replaceFirst(
								items_Format + "\u2014",
								"</li></ol>" + items_Format
										+ "\u2014");
						// no dash code: close the list at the end
						if (closedBeforeDash.length() == each.length()) {
							// The insertion always lengthens the string, so equal lengths mean no
							// dash code was found.
							each = each + "</li></ol>";
						} else {
							each = closedBeforeDash;
						}
						break;
					} else {
						each = each.replaceFirst(items_Format
								+ items + items_end_Format, replaced_space);
					}
				}
			}
			// The first pair becomes a hidden comment, and all later pairs become visible
			// brackets.
			each = each.replaceFirst(String.valueOf((char) 8691)
					+ "/", "<!--[");
			each = each.replaceFirst("/"
					+ String.valueOf((char) 8691), "]-->");
			each = each.replaceAll(String.valueOf((char) 8691)
					+ "/", "[");
			each = each.replaceAll(
					"/" + String.valueOf((char) 8691), "]");

			// replace string with special character to html format

			each = replaceTag(each, (char) 8690, "<i>", "</i>"); // italic
			each = replaceTag(each, (char) 8688, "<b><i>", "</i></b>"); // bold
																		// and
																		// italic
			each = replaceTag(each, (char) 8623, "<u>", "</u>"); // underline
			each = replaceTag(each, "&&", "<strike>", "</strike>"); // strikethrough
			each = replaceTag(each, (char) 8693, "<i>", "</i>"); // language
			each = replaceTag(each, (char) 8692, "<b>", "</b>"); // subject
			each = each.replaceAll("\u21F6\u21F6",
					"<br>"); // replace to new line
			each = replaceTag(each, (char) 8689, "<b>", "</b>"); // bold
			result.add(each);
		}
		return result;
	}

	private static String replaceTag(String definition, char tag,
			String startTag, String endTag) {
		String strTag = Character.toString(tag);
		return replaceTag(definition, strTag, startTag, endTag, true);
	}

	private static String replaceTag(String definition, String strTag,
			String startTag, String endTag) {
		return replaceTag(definition, strTag, startTag, endTag, true);
	}

	/**
	 * Swaps each occurrence of tag in turn for startTag, then endTag, and so on, starting with
	 * startTag when odd is true. For example, "xTaTy" with tag T becomes "x<b>a</b>y". An unpaired
	 * last tag leaves an unclosed start tag. tag is read as a regex and the two tags as
	 * replacement text.
	 */
	private static String replaceTag(String definition, String tag,
			String startTag, String endTag, boolean odd) {
		int index = definition.indexOf(tag);
		while (index != -1) {
			if (odd) {
				definition = definition.replaceFirst(tag, startTag);
			} else {
				definition = definition.replaceFirst(tag, endTag);
			}

			odd = !odd;

			// The search resumes at the old index because the occurrence just replaced was the
			// first one there. startTag and endTag must not contain tag, or this keeps matching
			// inserted text.
			index = definition.indexOf(tag, index);
		}

		return definition;
	}
	
	/**
	 * Splits the text at the headings "word (2)", "word (3)" and onward, and formats each
	 * section's list. The sections are rejoined with "<br><br>" before each heading. Numbering
	 * stops at the first missing heading. Headings must appear in ascending order, or substring
	 * throws.
	 */
	public static String parseExplanation_enen2(String strWord,String explanation) {
	    int combined_num = 1;
        String tmp;
        int prev_index = 0;
        while(true) { // concatenate each result
            combined_num += 1;

            int index = explanation.indexOf(strWord + " (" + combined_num + ")");
            if (index >= 0) {
                tmp = explanation.substring(prev_index, index);
            } else {
                tmp = explanation.substring(prev_index);
            }

            // check if there an abbreviation (first occurence)
            int enen_abbrv_index = tmp.indexOf((char) 8693);
            String strTag = String.valueOf((char) 8689);
            int bold_index = tmp.indexOf(strTag);
            if (bold_index != -1) {
                if (bold_index < enen_abbrv_index && enen_abbrv_index != -1) { // abbreviation occurs after first bold
                    tmp = tmp.replaceFirst(strTag, "<ol><li><!-- "); // first bold opens the list
                    // With odd false, the next bold closes with " -->". Each bold pair is
                    // therefore hidden as a comment, and the text after it becomes the item. With
                    // B for the 8689 marker, "BaB x BbB y" becomes "<ol><li><!-- a --> x
                    // </li>...<li><!-- b --> y".
                    tmp = replaceTag(tmp, strTag, "</li><font size=\"1\"><br></font><li><!-- ", " -->", false); // other bolds become items and comments
                    strTag = String.valueOf((char) 8693);
                    tmp = replaceTag(tmp, strTag, "</li></ol><p><i>", "</p></i><ol>"); // abbreviations split the list
                    tmp = tmp + "</li></ol>"; // close last li tag
                } else {
                    tmp = replaceTag(tmp.replaceFirst(strTag, "<li><!-- "), strTag, "</li><font size=\"1\"><br></font><li><!-- ", " -->", false); // bolds become items and comments
                    if (enen_abbrv_index == -1) { // if there is no abbreviation
                        tmp = "<ol>" + tmp + "</ol>";
                    } else {
                        strTag = String.valueOf((char) 8693);
                        tmp = replaceTag(tmp.replaceFirst(strTag, "<p><i>"), strTag, "</li></ol><p><i>", "</p></i><ol>", false); // first abbreviation becomes <p><i>
                        tmp = tmp + "</li></ol>"; // close last li tag
                    }
                }
            }
            explanation = explanation.substring(0, prev_index) + tmp + ((index >= 0) ? ("<br><br>" + explanation.substring(index)): (""));
            // Skips the processed section plus the 8 characters of "<br><br>" inserted before the
            // next heading.
            prev_index += tmp.length() + ((index >= 0) ? ("<br>".length() + "<br>".length()) : (0));
            if (index < 0) {
                break;
            }
        }

        // replace special characters with appropriate tags
        explanation = explanation.replaceFirst(String.valueOf((char) 8691) + "/", "<!--[");
        explanation = explanation.replaceFirst("/" + String.valueOf((char) 8691), "]-->");
        explanation = explanation.replaceAll(String.valueOf((char) 8691) + "/", "[");
        explanation = explanation.replaceAll("/" + String.valueOf((char) 8691), "]");
        explanation = replaceTag(explanation, (char) 8690, "<i>", "</i>"); // italic
        explanation = replaceTag(explanation, (char) 8688, "<b><i>", "</i></b>"); // bold and italic
        explanation = replaceTag(explanation, (char) 8623, "<u>", "</u>"); // underline
        explanation = replaceTag(explanation, "&&", "<strike>", "</strike>"); // strikethrough
        explanation = replaceTag(explanation, (char) 8692, "<b>", "</b>"); // bold
        explanation = explanation.replaceAll("\u21F6\u21F6", "<br>"); // replace to new line

        return explanation;
		
	}

	public static String parseExplanation_enja(String explanation) {
		// wrap numbered items in ordered lists
	    String TAG_HTML_END_LI = "</li>";
        String TAG_HTML_OL = "<ol>";
        String s, n, y;
        s = explanation;
        n = "1";
        y = "\u21F1"+n+"\u21F1";

        int index = s.indexOf(y); // find the first y's index
        if(index != -1) {
            // See if text immediately after existing index is italicized
            int i1 = (index + y.length());
            int i2 = i1 + 1;
            // A marker at the very end of the text makes this charAt throw.
            char ch = s.charAt(i1);
            if (i2 < s.length() && ch == '\u21F2') { // if italic exists
                i2 = s.indexOf('\u21F2', i2); // get index of next italic
                if (i2 != -1 && i2 < s.length() - 1) { // if 2nd italic wasn't the last closing one
                    // The prefix keeps the marker, which replaceFirst then removes.
                    s = s.substring(0, i1) + "<i>" + s.substring(i1 + 1, i2) + "</i><ol><li>" + s.substring(i2 + 1);
                    s = s.replaceFirst(y,"");
                } else { // rest of text is italicized
                    s = s.replaceFirst(y,"<ol><li>"); // don't italicize
                }

            } else { // If first character is not italic
                s = s.replaceFirst(y,"<ol><li>");
            }

            // remaining numbered items
            for (int j = 2; ; j++) {
                n = String.valueOf(j);
                y = "\u21F1"+n+"\u21F1";
                index = s.indexOf(y,index);

                if (index != -1) {
                    // See if text immediately after existing index is italicized
                    i1 = (index + y.length());
                    i2 = i1 + 1;
                    ch = s.charAt(i1);
                    if (i2 < s.length() && ch == '\u21F2') { // if italic exists
                        i2 = s.indexOf('\u21F2', i2); // get index of next italic
                        if (i2 != -1 && i2 < s.length() - 1) { // if 2nd italic wasn't the last closing one
                            s = s.substring(0, i1) + "</li></ol><i>" + s.substring(i1 + 1, i2) + "</i><ol><li>" + s.substring(i2 + 1);
                            s = s.replaceFirst(y,"");
                        } else { // rest of text is italicized
                            s = s.replaceFirst(y,"</li></ol><ol><li>"); // don't italicize
                        }

                    } else { // If first character is not italic
                        s = s.replaceFirst(y,"</li></ol><ol><li>");
                    }
                } else {
                    break;
                }
            }
        } else {
            s = "<ol><li>" + s;
        }

        // Every semicolon, including ones inside labels, becomes an item break.
        String nWordAfterItem = "</li><font size=\"1\"><br></font><li>";

        // split items at semicolons
        s = s.replaceAll(";", nWordAfterItem);

        int index2 = -2;
        int m;
        int m1;
        int m2;
        while (true) {
            m = s.indexOf('\u25CA');
            if (m == -1) {
                break;
            }
            // index2 records the list whose first lozenge was dropped, so only one lozenge per
            // list is dropped. The rest start new items.
            m1 = s.lastIndexOf(TAG_HTML_OL, m);
            m2 = s.lastIndexOf(TAG_HTML_END_LI, m);

            // drop the first lozenge directly inside a new list
            if(m1 >= m2 && index2 != m1) {
                s = s.replaceFirst("\u25CA", "");
                index2 = m1;
            } else { // otherwise start a new list item
                s = s.replaceFirst("\u25CA",nWordAfterItem);
            }
            m = s.indexOf('\u25CA');
        }

        // Change special character tags to HTML format
        s = replaceTag(s, (char) 8689, "<b>", "</b>"); // bold
        s = replaceTag(s, (char) 8690, "<i>", "</i>"); // italic
        s = replaceTag(s, (char) 8688, "<b><i>", "</i></b>"); // bold + italic
        s = replaceTag(s, (char) 8692, "<b>", "</b>"); // subject

        // Must follow the tag conversion, since it matches the generated "<li>" and "<i>".
        s = s.replaceAll("<li>:","<li>").replaceAll(":<i>","<i>").replaceAll("<li> </li>","");

        explanation = s + "</li></ol>";

        return explanation;
    }

}
