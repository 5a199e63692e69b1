/*
 * Boots the whole application and checks it end to end over HTTP. The health page must answer, and
 * a session must be created, listed and deleted. A user setting written through the REST API must
 * still be there after the context is closed and a second one is started on the same data folder.
 * The first two tests use the shared context and random port from ApplicationTestBase. The restart
 * test builds its own contexts with start, passing the base settings as command-line arguments.
 */
package com.lenovo.research.cv.lgpt.sc.application;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApplicationStartTest extends ApplicationTestBase {

    @Test
    void healthCheckAnswers() {
        String body = rest.getForObject("http://127.0.0.1:" + port + "/health-check.html", String.class);
        assertEquals("Server is running!", body);
    }

    @Test
    void sessionIsCreatedListedAndDeleted() {
        // The create call answers with the new id under data; matching on name:id ties the check
        // to this very session.
        long id = post("/api/v1/interact/session", Map.of("name", "planning")).get("data").asLong();
        assertTrue(sessionNames().contains("planning:" + id));

        rest.delete("http://127.0.0.1:" + port + "/api/v1/interact/session/" + id);
        assertFalse(sessionNames().contains("planning:" + id));
    }

    /**
     * Flattens the session list into one string of name:id entries separated by spaces, e.g.
     * session 12 named planning gives "planning:12 ", so contains can look for one session.
     */
    private String sessionNames() {
        StringBuilder names = new StringBuilder();
        get("/api/v1/interact/sessions").get("data").forEach(s -> names.append(s.get("name").asText()).append(':').append(s.get("id").asLong()).append(' '));
        return names.toString();
    }

    @Test
    void userConfigChangeSurvivesARestart() {
        // A fresh data folder, apart from the shared HOME, so whatever the second context reads
        // can only come from the first one.
        Path home = newHome();
        // Each setting becomes a --key=value argument, e.g. --el=false; both contexts start with
        // this same array and so share the data folder and database.
        String[] args = settings(home).entrySet().stream().map(e -> "--" + e.getKey() + "=" + e.getValue()).toArray(String[]::new);
        try (ConfigurableApplicationContext first = start(args)) {
            TestRestTemplate client = new TestRestTemplate();
            String base = "http://127.0.0.1:" + ((WebServerApplicationContext) first).getWebServer().getPort();
            assertEquals(1, client.getForObject(base + "/api/v1/user-config", JsonNode.class).get("data").get("maxTurn").asInt());
            // The new value travels as a request parameter with an empty body.
            client.postForObject(base + "/api/v1/user-config?user.max.turn=7", null, JsonNode.class);
            assertEquals(7, client.getForObject(base + "/api/v1/user-config", JsonNode.class).get("data").get("maxTurn").asInt());
        }
        // try-with-resources has closed the first context before this one starts, so the 7 can
        // only come from what was stored on disk.
        try (ConfigurableApplicationContext second = start(args)) {
            String base = "http://127.0.0.1:" + ((WebServerApplicationContext) second).getWebServer().getPort();
            assertEquals(7, new TestRestTemplate().getForObject(base + "/api/v1/user-config", JsonNode.class).get("data").get("maxTurn").asInt());
        }
    }

    /**
     * --server.port=0 is appended after the caller's arguments so each context takes a free port
     * of its own.
     */
    private static ConfigurableApplicationContext start(String[] args) {
        return new SpringApplicationBuilder(LgptServiceCenterApplication.class)
                .run(Stream.concat(Arrays.stream(args), Stream.of("--server.port=0")).toArray(String[]::new));
    }
}
