package com.lenovo.research.cv.lgpt.sc.application.util;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * String and array helpers for stored chunks and search input.
 */
public class FormatUtil {

    /**
     * The characters with a meaning in the classic Lucene query syntax.
     */
    private static final String QUERY_SYNTAX_CHARACTERS = "\\+-!():^[]\"{}~*?|&/";

    private FormatUtil() {
    }

    /**
     * Null gives null.
     */
    public static Float[] toObjectFloatArray(List<Float> list) {
        return list == null ? null : list.toArray(new Float[0]);
    }

    /**
     * A chunk without any letter or digit, such as one holding only blanks or punctuation, is not
     * worth storing.
     */
    public static boolean ignoreChunk(String text) {
        return !hasLetterOrDigit(text);
    }

    /**
     * The elements as a bracketed, comma-separated list; a null element is written as null, so
     * [null] for a single null and [] only for an empty or null list.
     */
    public static String addBrackets(List<?> list) {
        if (list == null) {
            return "[]";
        }
        return list.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * The lower-case extension of the file name at the end of the path, without the dot; empty when
     * the name has none.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        // Cuts at the last slash of either kind, so "C:\docs\a.b.PDF" gives "pdf". A trailing
        // slash gives an empty name and so "".
        String fileName = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        // Only the last dot counts and a leading dot is a dot too, so ".env" gives "env". For
        // "dir.d/file" the result is "", since only the name is searched.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Whether the question can be searched in the knowledge base: it has to hold at least one
     * letter or digit.
     */
    public static boolean useKBQA(String question) {
        return hasLetterOrDigit(question);
    }

    /**
     * Escapes every query-syntax character with a backslash, so the text is searched literally.
     */
    public static String escapeSymbols(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        // Backslash is in the set, so "a+b" becomes "a\+b" and "\" becomes "\\". Each & of "&&"
        // gets its own backslash.
        for (char c : text.toCharArray()) {
            if (QUERY_SYNTAX_CHARACTERS.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static boolean hasLetterOrDigit(String text) {
        // Code points rather than chars, so letters and digits outside the BMP count too.
        return text != null && text.codePoints().anyMatch(Character::isLetterOrDigit);
    }
}
