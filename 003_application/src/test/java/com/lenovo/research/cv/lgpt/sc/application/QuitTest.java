/*
 * Runs the program and both services as separate JVM processes from this test's own class path. It
 * waits until the health page answers, calls the quit endpoint, and expects each of the three
 * processes to exit within 30 seconds. Ports come from freePort and are passed on the command
 * line. The finally block kills any process still running, whatever the outcome.
 */
package com.lenovo.research.cv.lgpt.sc.application;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program started through main, as the README starts it, with both stand-ins in processes of
 * their own: GET /api/v1/quit ends all three.
 */
class QuitTest {

    private static Process java(Path home, String... args) throws IOException {
        // Each process gets its own user.home and preferences root inside the temporary folder, so
        // nothing is stored in the real user's home.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home.resolve("home"), "-Djava.util.prefs.userRoot=" + home.resolve("prefs"),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        // Output and errors go to one log named after the main class, e.g.
        // standin.ModelServiceStandIn.log.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve(args[0] + ".log").toFile()).start();
    }

    @Test
    void quitEndsTheProgramAndBothServices() throws Exception {
        Path home = ApplicationTestBase.newHome();
        String server = String.valueOf(ApplicationTestBase.freePort());
        String model = String.valueOf(ApplicationTestBase.freePort());
        String nlp = String.valueOf(ApplicationTestBase.freePort());
        Process modelService = java(home, "standin.ModelServiceStandIn", model);
        Process nlpService = java(home, "standin.NlpServiceStandIn", nlp);
        // Only the server port, document folder and service ports are passed; the remaining
        // settings are left to what main sets up.
        Process program = java(home, LgptServiceCenterApplication.class.getName(), "--server.port=" + server,
                "--document.root.folder=" + Files.createDirectories(home.resolve("document")),
                "--model.service.http.port=" + model, "--nlp.service.http.port=" + nlp);
        try {
            RestTemplate client = new RestTemplate();
            String base = "http://127.0.0.1:" + server;
            // While the program is still starting, connection errors count as an empty answer, so
            // await keeps polling for up to a minute.
            String health = ApplicationTestBase.await(() -> {
                try {
                    return client.getForObject(base + "/health-check.html", String.class);
                } catch (RuntimeException notYet) {
                    return "";
                }
            }, "Server is running!"::equals);
            assertEquals("Server is running!", health);

            // The reply body is ignored; what counts is that all three processes end.
            client.getForObject(base + "/api/v1/quit", String.class);

            // waitFor returns false if the process is still alive after 30 seconds.
            assertTrue(modelService.waitFor(30, TimeUnit.SECONDS));
            assertTrue(nlpService.waitFor(30, TimeUnit.SECONDS));
            assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        } finally {
            modelService.destroyForcibly();
            nlpService.destroyForcibly();
            program.destroyForcibly();
        }
    }
}
