/*
 * Calls ILlmService directly inside the shared context. answer builds a two-pair history whose
 * older pair has a long reply and joins the streamed pieces into one string, so a test changes
 * nothing but the token limit. At 1500 the old pair stays, at 30 it is dropped, and at 5 even the
 * bare question is refused. The last test points the model service endpoint at a local server that
 * answers token counts but fails generation with 503, and checks that the error keeps its code and
 * body after wrapping.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.impl;

import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import com.lenovo.research.cv.lgpt.sc.application.api.ILlmService;
import com.lenovo.research.cv.lgpt.sc.application.config.EndpointConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SessionConfig;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TemplateType;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.math3.util.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The prompt's history is trimmed, oldest pair first, until the prompt fits the token limit; an
 * error answer from the model service keeps its status and body.
 */
class LlmServiceTest extends ApplicationTestBase {

    private static final String QUESTION = "When do zebras cross the river?";

    @Autowired
    private ILlmService llmService;

    @Autowired
    private EndpointConfig endpointConfig;

    private String answer(int maxToken) {
        // The first pair is the oldest, so trimming removes it before the lions pair; "and graze "
        // repeated 20 times makes that pair expensive in tokens.
        LinkedList<Pair<String, String>> history = new LinkedList<>(List.of(
                new Pair<>("Zebras cross the river at dawn.", "Herds wait on the bank " + "and graze ".repeat(20)),
                new Pair<>("What do lions eat?", "Lions hunt antelope.")));
        // predictCount stays 128 in every call; only maxToken changes between tests.
        SessionConfig config = SessionConfig.builder().maxToken(maxToken).predictCount(128).build();
        // Items without an answer key add an empty string, and block waits until the stream
        // completes.
        return llmService.getStreamAnswer(config, TemplateType.BASE_HOT, TemplateType.CHAT, history, false, null, QUESTION)
                .map(item -> String.valueOf(item.getOrDefault("answer", "")))
                .collect(Collectors.joining()).block();
    }

    @Test
    void historyIsKeptWhileItFitsAndDroppedOldestFirst() {
        // At 1500 tokens the whole history fits, and the test expects its text to show up in the
        // answer.
        assertTrue(answer(1500).contains("Zebras cross the river at dawn"));
        // At 30 tokens the oldest pair can't stay; the test checks only that its text is gone.
        String trimmed = answer(30);
        assertFalse(trimmed.contains("at dawn"), trimmed);
    }

    @Test
    void questionAloneOverTheLimitIsRefused() {
        // A limit of 5 can't hold even the question, so the call fails instead of sending an empty
        // history.
        ApplicationBaseException e = assertThrows(ApplicationBaseException.class, () -> answer(5));
        assertEquals(ExceptionEnum.MAX_TOKEN_EXCEED.getValue(), e.getErrorCode());
    }

    @Test
    void modelServiceErrorKeepsItsStatusAndBody() throws IOException {
        // Binds loopback on a free port; a backlog of 0 means the system default.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", exchange -> {
            // try (exchange) closes each exchange once the reply is written.
            try (exchange) {
                // Requests for a path ending in /token get a fixed count of 8, so the prompt
                // passes the limit check; every other request gets 503 with a plain-text body.
                boolean tokenCount = exchange.getRequestURI().getPath().endsWith("/token");
                byte[] body = (tokenCount ? "{\"code\":0,\"token_num\":8}" : "model busy").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", tokenCount ? "application/json" : "text/plain");
                exchange.sendResponseHeaders(tokenCount ? 200 : 503, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        busy.start();
        // modelServiceEndpoint is a field of a bean shared by the whole context, so its value is
        // saved here and restored in finally before other tests use it.
        String modelService = endpointConfig.modelServiceEndpoint;
        endpointConfig.modelServiceEndpoint = "http://127.0.0.1:" + busy.getAddress().getPort();
        try {
            // getTargetObject unwraps any Spring proxy, so the call goes straight to the
            // implementation object.
            ILlmService service = AopTestUtils.getTargetObject(llmService);
            SessionConfig config = SessionConfig.builder().maxToken(1500).predictCount(128).build();
            ApplicationBaseException e = assertThrows(ApplicationBaseException.class,
                    () -> service.getFullAnswer(config, TemplateType.CHAT, false, null, QUESTION));
            // The thrown exception wraps the HTTP error. It is the cause that carries
            // HTTP_5XX_ERROR and a message with the 503 body.
            ApplicationBaseException cause = (ApplicationBaseException) e.getCause();
            assertEquals(ExceptionEnum.HTTP_5XX_ERROR.getValue(), cause.getErrorCode());
            assertTrue(cause.getMessage().contains("model busy"), cause.getMessage());
        } finally {
            endpointConfig.modelServiceEndpoint = modelService;
            busy.stop(0);
        }
    }
}
