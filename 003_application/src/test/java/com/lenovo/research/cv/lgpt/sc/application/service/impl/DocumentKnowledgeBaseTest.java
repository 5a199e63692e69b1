/*
 * Follows documents from the moment a symbolic link to them lands in the monitored folder. Most
 * tests make links or folders of links, wait until the link's status reaches COMPLETED or FAILED,
 * and then check the document through the knowledge and search endpoints. Reparsing goes through a
 * PUT on the document id, and pausing goes through the collect flag. The target check and
 * housekeeping jobs are called directly on the injected task. Folder moves are checked by looking
 * documents up by their new paths and comparing ids.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import com.lenovo.research.cv.lgpt.sc.application.task.FileLinkMonitorTask;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import standin.NlpServiceStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Documents reach the program as links in the monitored folder; the NLP stand-in parses them and
 * the model stand-in embeds their chunks.
 */
class DocumentKnowledgeBaseTest extends ApplicationTestBase {

    /**
     * The monitored folder; status and document lookups take link paths under it.
     */
    static final Path DOCUMENTS = HOME.resolve("document");

    /**
     * Injected so the target check and housekeeping run at once instead of waiting for their
     * schedule.
     */
    @Autowired
    private FileLinkMonitorTask fileLinkMonitorTask;

    JsonNode document(Path link) {
        return get("/api/v1/knowledge/document?path=" + link).get("data");
    }

    /**
     * Collects every id field anywhere in the search response, so the list stands for the chunks
     * that were hit.
     */
    private List<Long> fullTextHits(String question) {
        JsonNode hits = post("/api/v1/full-text-relative-score-search", Map.of("question", question));
        return hits.findValues("id").stream().map(JsonNode::asLong).toList();
    }

    @Test
    void linkedDocumentIsParsedIndexedListedAndRemovedWithItsLink() throws IOException {
        // Two paragraphs, one in English and one in Chinese, separated by a blank line.
        Path link = link("harbour.lnk", text("harbour.txt",
                "The harbour ferry timetable changes in October. Ferries leave every forty minutes.\n\n"
                        + "港口渡轮十月更换时刻表。"));
        awaitStatus(link, "COMPLETED");
        JsonNode document = document(link);
        long id = document.get("id").asLong();
        assertEquals("harbour.txt", document.get("docName").asText());

        assertTrue(get("/api/v1/knowledge/documents?folder=" + DOCUMENTS).get("data").findValues("id").stream().anyMatch(n -> n.asLong() == id));
        // The batch lookup takes a list of paths joined with a backslash and must return the same
        // document as its first element.
        assertEquals(id, post("/api/v1/knowledge/documents", List.of(DOCUMENTS + "\\harbour.lnk")).get("data").get(0).get("id").asLong());
        List<Long> chunks = fullTextHits("ferry timetable October");
        assertFalse(chunks.isEmpty());

        // Reparse by id. The assertion follows with no wait, so the reparse must be finished by
        // the time the PUT returns.
        rest.put("http://127.0.0.1:" + port + "/api/v1/knowledge/document/" + id, null);
        assertEquals("COMPLETED", status(link));
        List<Long> reparsed = fullTextHits("ferry timetable October");
        // The same number of hits after reparsing shows that the old chunks were replaced rather
        // than added to.
        assertEquals(chunks.size(), reparsed.size());

        // Deleting the link must drop the document, whose status then reads empty, along with all
        // its chunks.
        Files.delete(link);
        await(() -> status(link), ""::equals);
        assertEquals("", status(link));
        assertTrue(fullTextHits("ferry timetable October").isEmpty());
    }

    /**
     * Puts a front on the NLP service's port that answers the first parse of a file named so with
     * 503 and hands every other request to a new NLP stand-in.
     */
    static void failFirstParseOf(String fileName) throws IOException {
        // The port is kept so the front can take it over once the current server stops.
        int nlpPort = NLP_SERVICE.getAddress().getPort();
        // Port 0 lets the system pick a free port for a second NLP server, which receives every
        // forwarded request.
        String nlp = "http://127.0.0.1:" + NlpServiceStandIn.start(0, () -> { }).getAddress().getPort();
        HttpClient client = HttpClient.newHttpClient();
        AtomicBoolean failed = new AtomicBoolean();
        // Stopped before the front binds, since two servers cannot hold the same port.
        NLP_SERVICE.stop(0);
        HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nlpPort), 0);
        front.createContext("/", exchange -> {
            try (exchange) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                // compareAndSet flips only once, so only the first request whose body names the
                // file gets a 503, even when requests arrive at the same time.
                if (new String(body, StandardCharsets.UTF_8).contains(fileName) && failed.compareAndSet(false, true)) {
                    exchange.sendResponseHeaders(503, -1);
                    return;
                }
                // Forwards the method, path, query and body unchanged. The content type defaults
                // to JSON when the request has none.
                HttpResponse<byte[]> answer = client.send(HttpRequest.newBuilder(URI.create(nlp + exchange.getRequestURI()))
                        .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(body))
                        .header("Content-Type", Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("Content-Type"), "application/json"))
                        .build(), HttpResponse.BodyHandlers.ofByteArray());
                exchange.getResponseHeaders().set("Content-Type", answer.headers().firstValue("Content-Type").orElse("application/json"));
                // HttpServer reads a length of 0 as chunked and -1 as no body, so an empty answer
                // is sent with -1.
                exchange.sendResponseHeaders(answer.statusCode(), answer.body().length == 0 ? -1 : answer.body().length);
                exchange.getResponseBody().write(answer.body());
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the try-with-resources still closes the exchange.
                Thread.currentThread().interrupt();
            }
        });
        front.start();
    }

    @Test
    void parseThatFailsOnceIsTriedAgain() throws IOException {
        Path link = link("tides.lnk", text("tides.txt", "Spring tides come twice a month."));
        awaitStatus(link, "COMPLETED");
        long id = document(link).get("id").asLong();
        // Installed after the first parse, so only the reparse below meets the 503.
        failFirstParseOf("tides.txt");
        rest.put("http://127.0.0.1:" + port + "/api/v1/knowledge/document/" + id, null);
        // There is no wait before this check, so the retry must happen within the PUT.
        assertEquals("COMPLETED", status(link));
    }

    @Test
    void collectingPausesAndResumes() throws IOException {
        // Pauses collecting. It is resumed in finally so that a failed check cannot leave
        // collecting paused for other tests.
        rest.put("http://127.0.0.1:" + port + "/api/v1/knowledge/document/collect?flag=false", null);
        try {
            Path link = link("orchard.lnk", text("orchard.txt", "The orchard harvest starts with the early apples."));
            // While paused, the new link shows in the status list in state ADDED and is not yet
            // parsed.
            JsonNode waiting = await(() -> get("/api/v1/knowledge/documents/status").get("data"), list -> list.toString().contains("orchard.lnk"));
            assertTrue(waiting.toString().contains("orchard.lnk"));
            assertEquals("ADDED", status(link));
        } finally {
            rest.put("http://127.0.0.1:" + port + "/api/v1/knowledge/document/collect?flag=true", null);
        }
        // After resuming, the waiting link gets parsed.
        awaitStatus(DOCUMENTS.resolve("orchard.lnk"), "COMPLETED");
        assertEquals("COMPLETED", status(DOCUMENTS.resolve("orchard.lnk")));
    }

    @Test
    void documentThatCannotBeParsedIsMarkedFailed() throws IOException {
        // The file has a .docx name but holds plain text, so parsing fails.
        Path link = link("minutes.lnk", text("minutes.docx", "not a document the parser reads"));
        awaitStatus(link, "FAILED");
        JsonNode document = document(link);
        assertEquals("FAILED", document.get("status").asText());
        assertFalse(document.get("errorDescription").asText().isEmpty());
    }

    @Test
    void linkWhoseTargetIsGoneIsRemoved() throws IOException {
        Path link = link("glacier.lnk", text("glacier.txt", "Glacier measurements from the northern valley."));
        awaitStatus(link, "COMPLETED");
        // Removes the target and leaves the link pointing at nothing.
        Files.delete(file("glacier.txt"));

        // Runs the target check now rather than on its schedule.
        fileLinkMonitorTask.targetFileMonitor();

        // NOFOLLOW_LINKS checks the link itself, which the task must have deleted.
        assertFalse(Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS));
        assertEquals("", await(() -> status(link), ""::equals));
    }

    /**
     * The id of the document behind the link, or 0 when the program doesn't hold it.
     */
    long id(Path link) {
        // path() gives a missing node instead of null when data or id is absent, and a missing
        // node's asLong is 0.
        return get("/api/v1/knowledge/document?path=" + link).path("data").path("id").asLong();
    }

    /**
     * Moves a new folder holding one link to the target into the monitored folder, and gives the
     * id of the document once it is parsed.
     */
    long linkedFolder(String folder, String name, Path target) throws IOException {
        // Built under staging, outside the monitored folder, so the folder enters with its link
        // already inside in a single move.
        Path staged = Files.createDirectories(HOME.resolve("staging").resolve(folder));
        Files.createSymbolicLink(staged.resolve(name), target);
        // Files.move returns the new folder path, and the link is resolved under it.
        Path link = Files.move(staged, DOCUMENTS.resolve(folder)).resolve(name);
        awaitStatus(link, "COMPLETED");
        return id(link);
    }

    @Test
    void renamedFolderKeepsItsDocumentsBesideOtherFiles() throws IOException {
        long budget = linkedFolder("plans", "budget.lnk", text("budget.txt", "The budget for the new library wing."));
        // A plain file and a nested folder with its own link sit beside the first link, so the
        // rename moves a mixed tree.
        Files.writeString(DOCUMENTS.resolve("plans").resolve("readme.txt"), "Not a link.");
        Files.createSymbolicLink(Files.createDirectories(DOCUMENTS.resolve("plans").resolve("old")).resolve("loans.lnk"),
                text("loans.txt", "Loans of the reading room, last year."));
        awaitStatus(DOCUMENTS.resolve("plans/old/loans.lnk"), "COMPLETED");
        long loans = id(DOCUMENTS.resolve("plans/old/loans.lnk"));

        // Renaming plans to projects must keep both documents, the nested one included, under the
        // new prefix with unchanged ids.
        Files.move(DOCUMENTS.resolve("plans"), DOCUMENTS.resolve("projects"));

        assertEquals(budget, await(() -> id(DOCUMENTS.resolve("projects/budget.lnk")), found -> found == budget));
        assertEquals(loans, await(() -> id(DOCUMENTS.resolve("projects/old/loans.lnk")), found -> found == loans));
    }

    @Test
    void renamedFolderChangesOnlyItsOwnPathPrefix() throws IOException {
        // The name atlas2 begins with atlas, so renaming atlas must leave atlas2's paths alone
        // even though they share that prefix.
        long sea = linkedFolder("atlas2", "sea.lnk", text("sea.txt", "Sea charts of the eastern coast."));
        long atlas = linkedFolder("atlas", "atlas.lnk", text("atlas.txt", "An atlas of the mountain passes."));

        Files.move(DOCUMENTS.resolve("atlas"), DOCUMENTS.resolve("charts"));

        assertEquals(atlas, await(() -> id(DOCUMENTS.resolve("charts/atlas.lnk")), found -> found == atlas));
        // Events are handled one after another, so once this link is in, the rename is done.
        Path compass = link("compass.lnk", text("compass.txt", "The compass points north."));
        // Waits until the compass link is known.
        await(() -> status(compass), s -> !s.isEmpty());
        // atlas2's document must still be found at its old path.
        assertEquals(sea, id(DOCUMENTS.resolve("atlas2/sea.lnk")));
    }

    @Test
    void removedFolderLeavesTheDocumentsOfASiblingFolder() throws IOException {
        // reef2 shares the prefix reef, as in the atlas case.
        long coral = linkedFolder("reef2", "coral.lnk", text("coral.txt", "Coral grows slowly in cold water."));
        linkedFolder("reef", "reef.lnk", text("reef.txt", "The reef is mapped every spring."));

        // Moving reef out of the monitored folder counts as removing it.
        Files.move(DOCUMENTS.resolve("reef"), Files.createDirectories(HOME.resolve("removed")).resolve("reef"));

        assertEquals("", await(() -> status(DOCUMENTS.resolve("reef/reef.lnk")), ""::equals));
        // The sibling folder with the shared prefix keeps its document.
        assertEquals(coral, id(DOCUMENTS.resolve("reef2/coral.lnk")));
    }

    @Test
    void housekeepingDeletesOnlyOldPreviewsThatNoDocumentUses() throws IOException {
        Path previews = Files.createDirectories(HOME.resolve("PdfFile"));
        Path orphan = Files.writeString(previews.resolve("orphan.pdf"), "%PDF-1.4");
        // Backdated two hours so that it counts as old, while the second file, just written,
        // counts as new.
        Files.setLastModifiedTime(orphan, FileTime.from(Instant.now().minus(Duration.ofHours(2))));
        Path recent = Files.writeString(previews.resolve("recent.pdf"), "%PDF-1.4");

        // Runs housekeeping at once; no document uses either of these previews.
        fileLinkMonitorTask.housekeeping();

        assertFalse(Files.exists(orphan));
        assertTrue(Files.exists(recent));
    }
}
