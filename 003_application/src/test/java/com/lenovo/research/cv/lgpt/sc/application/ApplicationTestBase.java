package com.lenovo.research.cv.lgpt.sc.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import standin.ModelServiceStandIn;
import standin.NlpServiceStandIn;

/**
 * Starts the program's Spring context on the settings that main normally writes, under a fresh
 * lower-case folder, with the model and NLP service stand-ins running.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApplicationTestBase {

    protected static final Path HOME = newHome();

    protected static final HttpServer MODEL_SERVICE = startStandIn(ModelServiceStandIn::start);

    protected static final HttpServer NLP_SERVICE = startStandIn(NlpServiceStandIn::start);

    static {
        settings(HOME).forEach(System::setProperty);
        System.setProperty("model.service.http.port", String.valueOf(MODEL_SERVICE.getAddress().getPort()));
        System.setProperty("nlp.service.http.port", String.valueOf(NLP_SERVICE.getAddress().getPort()));
        System.setProperty("derby.stream.error.file", HOME.resolve("derby.log").toString());
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    static Path newHome() {
        try {
            return Files.createTempDirectory(Path.of("/tmp"), "assistant");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private interface StandIn {
        HttpServer start(int port, Runnable onQuit) throws IOException;
    }

    private static HttpServer startStandIn(StandIn standIn) {
        try {
            HttpServer[] server = new HttpServer[1];
            server[0] = standIn.start(0, () -> server[0].stop(0));
            return server[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * What LgptServiceCenterApplication.main sets before it starts the context.
     */
    static Map<String, String> settings(Path home) {
        try {
            Path documents = Files.createDirectories(home.resolve("document"));
            Map<String, String> settings = new LinkedHashMap<>();
            settings.put("data.home", home.toString());
            settings.put("derby.root.folder", Files.createDirectories(home.resolve("derby")).toString());
            settings.put("model.service.log.file", home.resolve("modelService.log").toString());
            settings.put("nlp.service.log.file", home.resolve("nlpService.log").toString());
            settings.put("el", "false");
            settings.put("model.service.http.port", String.valueOf(freePort()));
            settings.put("nlp.service.http.port", String.valueOf(freePort()));
            settings.put("document.root.folder", documents.toString());
            return settings;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Asks again every half second until the answer passes the check, for at most a minute.
     */
    protected static <T> T await(Supplier<T> answer, Predicate<T> check) {
        long end = System.currentTimeMillis() + 60_000;
        T last = answer.get();
        while (!check.test(last) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            last = answer.get();
        }
        return last;
    }

    protected JsonNode get(String path) {
        return rest.getForObject("http://127.0.0.1:" + port + path, JsonNode.class);
    }

    protected JsonNode post(String path, Object body) {
        return rest.postForObject("http://127.0.0.1:" + port + path, body, JsonNode.class);
    }
}
