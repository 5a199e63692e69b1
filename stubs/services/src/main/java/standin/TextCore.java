/*
 * Shared text core of the stand-ins for the model service and the NLP service that the program
 * starts on Windows (see ModelServiceStandIn and NlpServiceStandIn). Everything here is computed
 * from the input text, the same way in every JVM:
 * - tokenizer T: each CJK ideograph, kana or hangul character is one token; each run of other
 *   letters or digits is one token, lower-cased; each other non-space character is one token;
 * - embedding E(text, dim, shared): the distinct content words of T (common words and request words
 *   such as "find" or "photos" left out; the word tokens, or all tokens, when nothing else remains),
 *   each hashed with a +/-1 sign into 4 of the buckets 1..dim-1, L2-normalised, with the weight
 *   "shared" on bucket 0, normalised again. So cos = (shared² + c) / (shared² + 1), c being the
 *   cosine of the word parts, which keeps scores in the real models' ranges: ME5S (384 dims,
 *   shared² 4, or 5 for Chinese text) 0.8 with no word in common, above 0.87 for texts on one
 *   subject; CLIP (512 dims, shared² 0.16) about 0.14 unrelated, 0.3 and more for a match. The
 *   hash is built on String.hashCode, which Java fixes for all JVMs;
 * - language: "zh" when CJK characters are at least 30 % of the letters, "en" when Latin letters
 *   make up 70 %, otherwise "other";
 * - sentences and keyword counts, used by the LLM answer and the document parse.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TextCore {
    /** Dimension of ME5S text vectors. */
    public static final int ME5S_DIM = 384;
    /** Dimension of CLIP vectors, image and text in one space. */
    public static final int CLIP_DIM = 512;
    /**
     * Weight shared by every ME5S vector: English texts with no content word in common have the
     * cosine 0.8, below the program's thresholds (0.83 English, 0.87 Chinese and the chat's
     * searches), and texts on one subject lie above them, as with the real model. Chinese texts sit
     * closer together (0.83 with nothing in common), which the 0.87 Chinese threshold allows for.
     */
    private static final double ME5S_SHARED = 2;
    private static final double ME5S_SHARED_ZH = Math.sqrt(5);
    /**
     * Weight shared by every CLIP vector: about 0.14 with nothing in common, 0.3 and more for a
     * match (the program's threshold is 0.28).
     */
    private static final double CLIP_SHARED = 0.4;
    /** Buckets each word is hashed into, so that unrelated texts stay near the shared cosine. */
    private static final int SPREAD = 4;

    /**
     * Common words, and the words a request uses to name what it looks for, left out of keywords,
     * vectors and the words a question shares with a sentence.
     */
    private static final Set<String> STOP_WORDS = Set.of(
            "a", "an", "the", "is", "are", "was", "were", "be", "been", "of", "to", "in", "on", "at", "for",
            "and", "or", "not", "with", "by", "as", "it", "its", "this", "that", "these", "those", "from",
            "do", "does", "did", "what", "which", "who", "how", "why", "when", "where", "i", "you", "he",
            "she", "we", "they", "me", "my", "your", "please", "can", "could", "would", "should", "will",
            "about", "there", "has", "have", "had", "if", "so", "than", "then", "into", "s",
            "find", "search", "look", "show", "give", "tell", "list", "get", "document", "documents", "file",
            "files", "picture", "pictures", "photo", "photos", "image", "images", "slide", "slides", "page", "pages",
            "的", "了", "是", "在", "和", "与", "及", "或", "有", "我", "你", "他", "她", "它", "们", "这",
            "那", "吗", "呢", "吧", "啊", "么", "什", "请", "一", "个", "也", "就", "都", "而", "之", "把",
            "被", "给", "对", "中", "上", "下", "为", "以", "于", "其", "该", "哪", "怎", "如", "何");

    private TextCore() {
    }

    public static boolean isCjk(int cp) {
        Character.UnicodeScript s = Character.UnicodeScript.of(cp);
        return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
                || s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL;
    }

    /** Token spans of T as {start, end} character offsets, in text order. */
    public static List<int[]> spans(String text) {
        List<int[]> out = new ArrayList<>();
        int i = 0;
        int n = text == null ? 0 : text.length();
        while (i < n) {
            int cp = text.codePointAt(i);
            int len = Character.charCount(cp);
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp) || Character.isISOControl(cp)) {
                i += len;
            } else if (isCjk(cp) || !Character.isLetterOrDigit(cp)) {
                out.add(new int[] {i, i + len});
                i += len;
            } else {
                int j = i + len;
                while (j < n) {
                    int c = text.codePointAt(j);
                    if (!Character.isLetterOrDigit(c) || isCjk(c)) {
                        break;
                    }
                    j += Character.charCount(c);
                }
                out.add(new int[] {i, j});
                i = j;
            }
        }
        return out;
    }

    /** Tokenizer T. */
    public static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        for (int[] s : spans(text)) {
            out.add(text.substring(s[0], s[1]).toLowerCase());
        }
        return out;
    }

    /** True for a token made of a letter, digit or CJK character, false for a symbol. */
    public static boolean isWord(String token) {
        return !token.isEmpty() && Character.isLetterOrDigit(token.codePointAt(0));
    }

    /** Word tokens of T that are not common stop words. */
    public static List<String> contentWords(String text) {
        List<String> out = new ArrayList<>();
        for (String t : tokens(text)) {
            if (isWord(t) && !STOP_WORDS.contains(t)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Embedding E with the weight shared on bucket 0 (see the file comment). */
    private static float[] embed(String text, int dim, double shared) {
        List<String> all = tokens(text);
        List<String> words = all.stream().filter(TextCore::isWord).toList();
        List<String> content = contentWords(text);
        Set<String> use = new LinkedHashSet<>(
                !content.isEmpty() ? content : !words.isEmpty() ? words : !all.isEmpty() ? all : List.of(""));
        double[] v = new double[dim];
        for (String t : use) {
            int h = t.hashCode();
            for (int k = 0; k < SPREAD; k++) {
                h = mix(h + 0x9e3779b9);
                v[1 + Math.floorMod(h, dim - 1)] += (mix(h ^ 0x5bd1e995) & 1) == 0 ? 1 : -1;
            }
        }
        double norm = 0;
        for (double x : v) {
            norm += x * x;
        }
        // Words whose signs cancel exactly leave no word part; the shared weight alone remains.
        double scale = norm == 0 ? 0 : 1 / Math.sqrt(norm);
        double length = Math.sqrt(shared * shared + (norm == 0 ? 0 : 1));
        float[] out = new float[dim];
        out[0] = (float) (shared / length);
        for (int i = 1; i < dim; i++) {
            out[i] = (float) (v[i] * scale / length);
        }
        return out;
    }

    /** ME5S text vector: E in 384 dimensions, with the shared weight of the text's language. */
    public static float[] me5s(String text) {
        return embed(text, ME5S_DIM, "zh".equals(language(text)) ? ME5S_SHARED_ZH : ME5S_SHARED);
    }

    /** CLIP vector of a text or of the words that describe a picture: E in 512 dimensions. */
    public static float[] clip(String text) {
        return embed(text, CLIP_DIM, CLIP_SHARED);
    }

    /** Integer finaliser (MurmurHash3 fmix32), so nearby String hashes spread over the buckets. */
    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        return h ^ (h >>> 16);
    }

    /** "zh" when CJK characters make up at least 30 % of the letters, "en" when Latin letters make up 70 %, otherwise "other". */
    public static String language(String text) {
        int cjk = 0;
        int latin = 0;
        int letters = 0;
        for (int i = 0; text != null && i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            int cp = text.codePointAt(i);
            if (isCjk(cp)) {
                cjk++;
                letters++;
            } else if (Character.isLetter(cp)) {
                letters++;
                latin += Character.UnicodeScript.of(cp) == Character.UnicodeScript.LATIN ? 1 : 0;
            }
        }
        if (letters > 0 && cjk * 10 >= letters * 3) {
            return "zh";
        }
        return letters == 0 || latin * 10 >= letters * 7 ? "en" : "other";
    }

    /**
     * Sentence spans {start, end}: a sentence ends after 。！？；!?; or a '.' followed by a space or
     * the end, and at every line break. Surrounding whitespace is trimmed; empty ones are dropped.
     */
    public static List<int[]> sentences(String text) {
        List<int[]> out = new ArrayList<>();
        int start = 0;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            boolean end = c == '\n' || c == '\r' || "。！？；!?;".indexOf(c) >= 0
                    || (c == '.' && (i + 1 == n || Character.isWhitespace(text.charAt(i + 1))));
            if (end || i + 1 == n) {
                addTrimmed(text, start, i + 1, out);
                start = i + 1;
            }
        }
        return out;
    }

    private static void addTrimmed(String text, int s, int e, List<int[]> out) {
        while (s < e && Character.isWhitespace(text.charAt(s))) {
            s++;
        }
        while (e > s && Character.isWhitespace(text.charAt(e - 1))) {
            e--;
        }
        if (e > s) {
            out.add(new int[] {s, e});
        }
    }

    /** The n most frequent content words, ties in order of first appearance. */
    public static List<String> topWords(String text, int n) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String t : contentWords(text)) {
            counts.merge(t, 1, Integer::sum);
        }
        return counts.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .limit(n)
                .map(Map.Entry::getKey)
                .toList();
    }

    /** Joins words or sentences, with a space only between two ends that are not CJK. */
    public static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0 && !p.isEmpty() && sb.charAt(sb.length() - 1) < 0x2E80 && p.charAt(0) < 0x2E80) {
                sb.append(' ');
            }
            sb.append(p);
        }
        return sb.toString();
    }
}
