/*
 * Checks that TextUtil.splitText breaks text at a blank line and keeps the separator at the end of
 * the first chunk.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TextUtilTest {

    @Test
    void splitTextCutsAtTheParagraphBreak() {
        // Each paragraph is 300 words and 1500 characters, and both together make 600 words, yet
        // the expected result is exactly one chunk per paragraph.
        String first = "word" + " word".repeat(299) + ".";
        String second = "line" + " line".repeat(299) + ".";
        List<String> chunks = TextUtil.splitText(first + "\n\n" + second, 500, new String[]{"\n\n", "\n", "。", "."});
        assertEquals(List.of(first + "\n\n", second), chunks);
    }
}
