package com.lenovo.research.cv.lgpt.sc.application.api.impl;

import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import com.lenovo.research.cv.lgpt.sc.application.api.ILlmService;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SessionConfig;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TemplateType;
import org.apache.commons.math3.util.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The prompt's history is trimmed, oldest pair first, until the prompt fits the token limit.
 */
class LlmServiceTest extends ApplicationTestBase {

    private static final String QUESTION = "When do zebras cross the river?";

    @Autowired
    private ILlmService llmService;

    private String answer(int maxToken) {
        LinkedList<Pair<String, String>> history = new LinkedList<>(List.of(
                new Pair<>("Zebras cross the river at dawn.", "Herds wait on the bank " + "and graze ".repeat(20)),
                new Pair<>("What do lions eat?", "Lions hunt antelope.")));
        SessionConfig config = SessionConfig.builder().maxToken(maxToken).predictCount(128).build();
        return llmService.getStreamAnswer(config, TemplateType.BASE_HOT, TemplateType.CHAT, history, false, null, QUESTION)
                .map(item -> String.valueOf(item.getOrDefault("answer", "")))
                .collect(Collectors.joining()).block();
    }

    @Test
    void historyIsKeptWhileItFitsAndDroppedOldestFirst() {
        assertTrue(answer(1500).contains("Zebras cross the river at dawn"));
        String trimmed = answer(30);
        assertFalse(trimmed.contains("at dawn"), trimmed);
    }

    @Test
    void questionAloneOverTheLimitIsRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> answer(5));
        ApplicationBaseException cause = (ApplicationBaseException) e.getCause();
        assertEquals(ExceptionEnum.MAX_TOKEN_EXCEED.getValue(), cause.getErrorCode());
    }
}
