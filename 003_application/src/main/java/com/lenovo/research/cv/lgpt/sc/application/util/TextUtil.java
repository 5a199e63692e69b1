/*
 * Splits mixed Chinese and English text into tokens and packs them into chunks of at most
 * chunkSize tokens, cutting at separators in priority order. splitWords tokenizes and records, per
 * separator, the token index just after each occurrence. splitTextWithSeparator turns these into
 * ascending cut points, falling back to lower-priority separators where gaps exceed chunkSize.
 * splitText then cuts each chunk at the last point within reach. The same tokenizer drives
 * language detection and word counting.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.LanguageType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    // 匹配正则 英文和连续数字除外
    public static final String CHINESE_PATTERN = "[\u4e00-\u9fa5]";  // 匹配中文字符
    /**
     * Each alternative matches one character: Chinese or ASCII punctuation, a backslash, slash or
     * hyphen, or any whitespace.
     */
    public static final String PUNCTUATION = "[，。！？、（）“”‘’]|[,.!?()'\"\\\\/\\-:;]|\\s"; // 匹配标点和空格
    public static final String NON_ENGLISH_CHARACTER = CHINESE_PATTERN + "|" + PUNCTUATION; // 匹配中文、标点和空格
    /**
     * 分词或短语
     * @param text (String): 需要切分的文本
     * @param chunkSize (int): 单个分割文本区块的长度(tokens)
     * @param separators (String[]): 分割符，分割优先级从前至后
     * @return List<String>
     */
    public static List<String> splitText(String text, int chunkSize, String[] separators) {
        // 分割词
        TextMiddleObject textMiddleObject = splitWords(text, separators);
        List<String> words = textMiddleObject.getWord(); // 分割词列表
        List<List<Integer>> separatorsPointers = textMiddleObject.getSeparatorsPointers();
        // 切点下标 初始化
        List<Integer> splitIdxList = new ArrayList<>();
        splitIdxList.add(0);
        // 初始分割下标
        int separatorsIdx = 0;
        // Collects cut points after the initial 0; words.size() is appended afterwards so the last
        // chunk can close there.
        splitIdxList =  splitTextWithSeparator(chunkSize, separatorsPointers, separatorsIdx, splitIdxList, 0, words.size());
        splitIdxList.add(words.size());
        // 进行分割
        List<String> subWords = new ArrayList<>();
        // Each chunk ends at the last cut point within chunkSize words of its start, or after
        // chunkSize words when there is none.
        int start = 0;
        // chunkSize must be positive for start to advance. With chunkSize 3, 7 words and cuts 0,
        // 2, 5, 7 the chunks are words 0..2 and 2..5, then 5..7 after the loop.
        while (words.size() - start > chunkSize) {
            int end = start + chunkSize;
            for (Integer idx : splitIdxList) {
                if (start < idx && idx <= start + chunkSize) {
                    end = idx;
                }
            }
            // Tokens are joined directly because spaces already sit at the front of their words.
            subWords.add(String.join("", words.subList(start, end)));
            start = end;
        }
        if (start < words.size()) {
            subWords.add(String.join("", words.subList(start, words.size())));
        }
        return subWords;
    }

    // 分词
    private static TextMiddleObject splitWords(String text, String[] separators) {
        // 正则表达匹配
        Pattern pattern = Pattern.compile(NON_ENGLISH_CHARACTER);
        List<String> words = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        List<List<Integer>> separatorsPointers = new ArrayList<>();
        for (int i = 0; i < separators.length; i++) {
            separatorsPointers.add(new ArrayList<>());
        }
        // Any character not in NON_ENGLISH_CHARACTER, such as Latin letters and digits, collects
        // in buffer as part of one word. "ab cd。" with separators {"。"} gives "ab", " cd", "。" and
        // pointer 3.
        for (char ch : text.toCharArray()) {
            Matcher matcher = pattern.matcher(String.valueOf(ch));
            if(matcher.matches()) {
                // 前面有英文字符，合并成单个词
                if(buffer.length() != 0) {
                    words.add(buffer.toString());
                    buffer.setLength(0);
                }
                // 空格并入后一个词，其他单独作为一个词
                if(ch == ' ') {
                    buffer.append(ch);
                }
                else {
                    words.add(String.valueOf(ch));
                }
                // 记录分割点，最后添加index，所以要在添加后，否则会产生0
                if(contains(separators, ch)) {
                    // A character is filed under the first separator string containing it, so with
                    // {"\n\n", "\n", ...} every newline counts for index 0. A space separator
                    // records a cut before the word it begins, which is still in buffer.
                    separatorsPointers.get(indexOf(separators, ch)).add(words.size());
                }
            }
            else{
                // 是英文
                buffer.append(ch);
            }
        }
        // 处理末尾可能剩下的英文
        if(buffer.length() != 0) {
            words.add(buffer.toString());
        }
        return TextMiddleObject.builder().word(words).separatorsPointers(separatorsPointers).build();
    }

    // 优先级分割，递归求切分点
    private static List<Integer> splitTextWithSeparator(int chunkSize, List<List<Integer>> separatorsPointers, int separatorsIdx, List<Integer> splitIdxList, int idxH, int idxT) {
        // 已无分割符，即分割结束
        if(separatorsIdx >= separatorsPointers.size()) {
            return splitIdxList;
        }
        // 子分割数组，区分在上下界之间的
        List<Integer> subSeparatorsPointersList = getSublistBetweenValues(separatorsPointers.get(separatorsIdx), idxH, idxT);
        // 有子分割，才递归
        if(!subSeparatorsPointersList.isEmpty()) {
            for (Integer idx : subSeparatorsPointersList) {
                // A pointer more than chunkSize tokens past the last cut first gets cuts from the
                // next separator level inside that gap. Every pointer of this level is added in
                // either case, so the list stays ascending.
                if (idx - splitIdxList.get(splitIdxList.size() - 1) > chunkSize) {
                    splitIdxList = splitTextWithSeparator(chunkSize, separatorsPointers, separatorsIdx + 1, splitIdxList, splitIdxList.get(splitIdxList.size() - 1), idx);
                    splitIdxList.add(idx);
                }
                else {
                    splitIdxList.add(idx);
                }
            }
        }
        else {
            // 分割符没有则继续用低一级的
            splitIdxList = splitTextWithSeparator(chunkSize, separatorsPointers, separatorsIdx+1, splitIdxList, idxH, idxT);
        }
        return splitIdxList;
    }

    // 查询List范围内的值
    private static List<Integer> getSublistBetweenValues(List<Integer> inputList, int lower, int upper) {
        List<Integer> result = new ArrayList<>();
        for (Integer x : inputList) {
            // Both bounds are exclusive, so a cut at the current start or end is not added twice.
            if (lower < x && x < upper) {
                result.add(x);
            }
        }
        return result;
    }
    private static boolean contains(String[] array, char value) {
        for (String s : array) {
            if (s.indexOf(value) != -1) {
                return true;
            }
        }
        return false;
    }
    private static int indexOf(String[] array, char value) {
        for (int i=0; i < array.length; ++i) {
            if (array[i].indexOf(value) != -1) {
                return i;
            }
        }
        return -1;
    }

    public static LanguageType analyzeLanguage(String content) {
        Pattern punctuation = Pattern.compile(PUNCTUATION);
        Pattern chinese = Pattern.compile(CHINESE_PATTERN);
        List<String> words = splitWords(content, new String[]{"\n\n", "\n", "。", "."}).getWord();
        // Drops tokens that are exactly one punctuation or whitespace character; a space-led word
        // like " cd" stays.
        words = words.stream().filter(e -> !punctuation.matcher(e).matches()).toList();
        long chineseCharacter = words.stream().filter(e -> chinese.matcher(e).matches()).count();
        // CN when at least half of the remaining tokens are single Chinese characters: 3 of them
        // plus 2 English words give 6 ≥ 5. Empty content gives 0 ≥ 0, also CN.
        if (chineseCharacter << 1 >= words.size()) return LanguageType.CN;
        return LanguageType.EN;
    }

    public static int processedChunkNumEveryRound(int size){
        // Example: 7 gives 4 and 11 gives 4; 3 or less, including 0, comes back unchanged.
        if (size <= 3) return size;
        if (size <= 10) return (int)Math.ceil(size / 2.0);
        return (int)Math.ceil(size / 3.0);
    }

    public static int wordNum(String s){
        // Counts every token, including single punctuation and newline tokens; the separators
        // affect only pointers, not the count.
        return splitWords(s, new String[]{"\n\n", "\n", "。", "."}).getWord().size();
    }

}
