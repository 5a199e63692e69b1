/*
 * Exercises the prompt endpoints over HTTP with a signed token header. One test creates a prompt,
 * reads it back, renames it, finds it by its new name only, deletes it and then expects the
 * not-found code. The other test sends no token and expects 401.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.lenovo.research.cv.access.api.util.JWTUtil;
import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PromptTest extends ApplicationTestBase {

    /**
     * Signs a token for the anonymous user and sends it in the token header. The Apache request
     * factory is set so that PATCH can be sent. Returns the parsed body, which carries either data
     * or an error code.
     */
    private JsonNode call(HttpMethod method, String path, Object body) {
        rest.getRestTemplate().setRequestFactory(new HttpComponentsClientHttpRequestFactory());
        HttpHeaders headers = new HttpHeaders();
        headers.set("token", JWTUtil.sign("anonymous", "secret"));
        return rest.exchange("http://127.0.0.1:" + port + "/api/v1" + path, method, new HttpEntity<>(body, headers), JsonNode.class).getBody();
    }

    @Test
    void promptIsAddedReadRenamedListedAndDeleted() {
        long id = call(HttpMethod.POST, "/prompt", Map.of("name", "weekly digest")).get("data").asLong();
        assertEquals(id, call(HttpMethod.GET, "/prompt/" + id, null).get("data").get("id").asLong());

        call(HttpMethod.PATCH, "/prompt/" + id, Map.of("name", "monthly digest"));
        // findValuesAsText yields a one-element list whose toString is [id], so exactly this
        // prompt matches the new name.
        assertEquals("[" + id + "]", call(HttpMethod.GET, "/prompts?name=monthly digest", null).get("data").findValuesAsText("id").toString());
        // After the rename, the old name must match nothing.
        assertEquals(0, call(HttpMethod.GET, "/prompts?name=weekly digest", null).get("data").size());

        call(HttpMethod.DELETE, "/prompt/" + id, null);
        // A missing prompt is reported in the body's code field, which is compared with the enum's
        // value.
        assertEquals(ExceptionEnum.PROMPT_NOT_FOUND.getValue(), call(HttpMethod.GET, "/prompt/" + id, null).get("code").asInt());
    }

    @Test
    void promptsNeedAToken() {
        // getForEntity sends no token header, so the request must be refused with 401.
        assertEquals(HttpStatus.UNAUTHORIZED, rest.getForEntity("http://127.0.0.1:" + port + "/api/v1/prompts?name=x", String.class).getStatusCode());
    }
}
