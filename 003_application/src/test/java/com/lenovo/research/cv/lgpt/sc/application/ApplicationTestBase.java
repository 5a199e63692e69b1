/*
 * Shared setup for the application tests. When the class loads, it creates a temporary data folder
 * and starts ModelServiceStandIn and NlpServiceStandIn on free ports. It then writes the settings
 * of settings(HOME) into system properties, which the SpringBootTest context reads when it starts.
 * The static fields and the static block run in declaration order, so the properties already hold
 * the services' real ports by then. Subclasses build test files under HOME/store, link them into
 * HOME/document, and poll the REST API with await and awaitStatus until the program's state
 * changes.
 */
package com.lenovo.research.cv.lgpt.sc.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import standin.ModelServiceStandIn;
import standin.NlpServiceStandIn;

/**
 * Starts the program's Spring context on the settings that main normally writes, under a fresh
 * lower-case folder, with the model and NLP service stand-ins running.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApplicationTestBase {

    /**
     * Created once when the class loads, so every subclass works in the same data folder.
     */
    protected static final Path HOME = newHome();

    /**
     * Port 0 lets the server choose; the port it took is read back in the static block.
     */
    protected static final HttpServer MODEL_SERVICE = startStandIn(ModelServiceStandIn::start);

    protected static final HttpServer NLP_SERVICE = startStandIn(NlpServiceStandIn::start);

    static {
        // settings(HOME) also fills in fresh free ports for the two services. The next two lines
        // overwrite them with the ports the running services actually bound, so this order
        // matters.
        settings(HOME).forEach(System::setProperty);
        System.setProperty("model.service.http.port", String.valueOf(MODEL_SERVICE.getAddress().getPort()));
        System.setProperty("nlp.service.http.port", String.valueOf(NLP_SERVICE.getAddress().getPort()));
        // Keeps Derby's log file inside the temporary folder.
        System.setProperty("derby.stream.error.file", HOME.resolve("derby.log").toString());
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    /**
     * Each call returns a new, empty folder under /tmp, which lets a test start with no stored
     * data.
     */
    static Path newHome() {
        try {
            return Files.createTempDirectory(Path.of("/tmp"), "assistant");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Both services' start methods have this shape, so they can be passed as method references.
     */
    private interface StandIn {
        HttpServer start(int port, Runnable onQuit) throws IOException;
    }

    private static HttpServer startStandIn(StandIn standIn) {
        try {
            // The quit callback has to stop a server that start hasn't returned yet, so the lambda
            // reads it from a one-element array that is filled as soon as start returns; quitting
            // stops it with no delay.
            HttpServer[] server = new HttpServer[1];
            server[0] = standIn.start(0, () -> server[0].stop(0));
            return server[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Binds port 0 to learn a port the system considers free, then closes the socket so a process
     * started later can bind that number.
     */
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
            // createDirectories also succeeds when the folder already exists, so calling settings
            // twice on one home is fine.
            Path documents = Files.createDirectories(home.resolve("document"));
            // LinkedHashMap keeps insertion order, so the arguments and system properties made
            // from it come out in this order.
            Map<String, String> settings = new LinkedHashMap<>();
            settings.put("data.home", home.toString());
            settings.put("derby.root.folder", Files.createDirectories(home.resolve("derby")).toString());
            settings.put("model.service.log.file", home.resolve("modelService.log").toString());
            settings.put("nlp.service.log.file", home.resolve("nlpService.log").toString());
            settings.put("el", "false");
            // Fresh free ports here; the static block replaces them with the ports of the services
            // it started.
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
        // The answer is fetched once before the loop, so an answer that passes at once returns
        // without sleeping. After the minute is up, the last answer is returned unchecked and the
        // caller's assertion judges it; at 500 ms per pause that is about 120 retries.
        long end = System.currentTimeMillis() + 60_000;
        T last = answer.get();
        while (!check.test(last) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before giving up, so the test runner can still see
                // it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            last = answer.get();
        }
        return last;
    }

    /**
     * A file in the folder that the test documents live in.
     */
    protected static Path file(String name) throws IOException {
        // Files live in HOME/store, outside the document folder; they reach the program only once
        // link puts a symbolic link to them there.
        return Files.createDirectories(HOME.resolve("store")).resolve(name);
    }

    protected static Path text(String name, String text) throws IOException {
        // Written as UTF-8; an existing file of that name is overwritten.
        return Files.writeString(file(name), text, StandardCharsets.UTF_8);
    }

    /**
     * A .pptx with one slide for each text, enough for the NLP stand-in to read.
     */
    protected static Path slides(String name, String... texts) throws IOException {
        Path slides = file(name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(slides))) {
            for (int i = 0; i < texts.length; i++) {
                // Slide entries are numbered from 1, so the second text becomes
                // ppt/slides/slide2.xml, which is page 2 in ChatTest's key-page search.
                zip.putNextEntry(new ZipEntry("ppt/slides/slide" + (i + 1) + ".xml"));
                // Each slide holds one a:t element with its text inside p:sld.
                zip.write(("<p:sld><a:t>" + texts[i] + "</a:t></p:sld>").getBytes(StandardCharsets.UTF_8));
            }
        }
        return slides;
    }

    /**
     * A landscape PNG of one colour.
     */
    protected static Path picture(String name, Color color) throws IOException {
        // 96 by 48 pixels, so the picture is twice as wide as it is high.
        BufferedImage image = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 96, 48);
        g.dispose();
        Path picture = file(name);
        try (OutputStream out = Files.newOutputStream(picture)) {
            ImageIO.write(image, "png", out);
        }
        return picture;
    }

    /**
     * Links the target into the monitored folder, the way documents reach the program.
     */
    protected static Path link(String name, Path target) throws IOException {
        // createSymbolicLink fails if the name already exists in the document folder, so each name
        // can be linked once per data folder.
        return Files.createSymbolicLink(HOME.resolve("document").resolve(name), target);
    }

    /**
     * The status of the document behind the link, or "" when the program doesn't hold it.
     */
    protected String status(Path link) {
        // path() yields a missing node instead of null, so a reply without data or status falls
        // back to the empty string.
        return get("/api/v1/knowledge/document?path=" + link).path("data").path("status").asText("");
    }

    protected void awaitStatus(Path link, String status) {
        // The final status is dropped, so running out of time doesn't fail the caller here; only
        // its later assertions show it.
        await(() -> status(link), status::equals);
    }

    protected JsonNode get(String path) {
        return rest.getForObject("http://127.0.0.1:" + port + path, JsonNode.class);
    }

    protected JsonNode post(String path, Object body) {
        return rest.postForObject("http://127.0.0.1:" + port + path, body, JsonNode.class);
    }
}
