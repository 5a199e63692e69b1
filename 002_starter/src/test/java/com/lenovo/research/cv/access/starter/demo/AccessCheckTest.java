/*
 * Boots DemoApplication with MockMvc and points spring.cloud.sso.url at a JDK HttpServer on a free
 * local port. The server's answer to an access check depends only on the action, the resources and
 * whether a token header came along, and its user-name endpoint always answers carol. MockMvc
 * rethrows a refused check wrapped in another exception, so the tests assert on its cause; a
 * granted check lets the handler answer 200.
 */
package com.lenovo.research.cv.access.starter.demo;

import com.lenovo.research.cv.access.api.exception.NoAccessRightException;
import com.lenovo.research.cv.access.api.util.JWTUtil;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The AccessCheck aspect with AccessCenterClient as the authorizer, against an access center on this machine
 * that grants "read" on every resource ("*") and on the folder "R&D", and refuses every other action.
 */
@SpringBootTest(classes = DemoApplication.class,
        properties = "spring.cloud.sso.controller-scan=com.lenovo.research.cv.access.starter.demo")
@AutoConfigureMockMvc
class AccessCheckTest {

    /**
     * Started in the static initializer, so its port is known before Spring reads the dynamic
     * property below; it is stopped once, after all the tests.
     */
    private static final HttpServer ACCESS_CENTER = startAccessCenter();

    @DynamicPropertySource
    static void accessCenterUrl(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.sso.url", () -> "http://127.0.0.1:" + ACCESS_CENTER.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        ACCESS_CENTER.stop(0);
    }

    private static HttpServer startAccessCenter() {
        try {
            // Port 0 lets the system pick a free port, which is read back through getAddress.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/v1/access-check", exchange -> {
                Map<String, String> query = new HashMap<>();
                // The raw query is split before any value is decoded, so an encoded ampersand such
                // as R%26D survives as R&D instead of breaking the pair apart.
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] field = pair.split("=", 2);
                    query.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
                }
                // Grants only when action is read, resources is exactly * or R&D, and a token
                // header is present; for /checked/all the write check therefore yields false.
                boolean granted = "read".equals(query.get("action")) && Set.of("*", "R&D").contains(query.get("resources"))
                        && exchange.getRequestHeaders().getFirst("token") != null;
                reply(exchange, "{\"data\":" + granted + "}");
            });
            // Every token maps to carol.
            server.createContext("/api/v1/user/name", exchange -> reply(exchange, "{\"data\":{\"username\":\"carol\"}}"));
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact byte length is announced up front, and closing the body stream ends the
        // exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void allRightsNeededAndOneRefused() {
        // Both read and write are required and the server refuses write, so the request fails with
        // the refusal as its cause.
        Exception e = assertThrows(Exception.class,
                () -> mvc.perform(get("/checked/all").header("token", JWTUtil.sign("carol", "s"))));
        assertInstanceOf(NoAccessRightException.class, e.getCause());
    }

    @Test
    void oneGrantedRightIsEnough() throws Exception {
        // Logical OR: the refused write does not matter once read is granted.
        mvc.perform(get("/checked/any").header("token", JWTUtil.sign("carol", "s"))).andExpect(status().isOk());
    }

    @Test
    void folderFromTheRequestIsCheckedAsNamed() throws Exception {
        // FolderExtractor turns the name parameter into the resource, and the server grants read
        // on R&D.
        mvc.perform(get("/checked/folder").param("name", "R&D").header("token", JWTUtil.sign("carol", "s")))
                .andExpect(status().isOk());
    }

    @Test
    void requestWithoutTokenIsRefused() {
        // Without a token header the server refuses even the read check.
        Exception e = assertThrows(Exception.class, () -> mvc.perform(get("/checked/any")));
        assertInstanceOf(NoAccessRightException.class, e.getCause());
    }
}
