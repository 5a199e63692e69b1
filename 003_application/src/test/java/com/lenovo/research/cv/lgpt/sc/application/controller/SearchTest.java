/*
 * Checks each search endpoint against four documents linked before any test runs: a text file, a
 * slide deck, and a blue and a green picture. Parsing runs in the background after a link appears,
 * so each test first waits until its own document's link reports COMPLETED. It then posts a
 * question and looks for that document's text, page or name in the answer.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The search endpoints over documents that went through the whole knowledge-base path. The links
 * are made once the program watches its folder.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchTest extends ApplicationTestBase {

    /**
     * Text of the kettle document; the tests look for its opening words in the search results.
     */
    static final String KETTLE = "Copper kettles need a weekly polish with lemon and salt.";

    /**
     * PER_CLASS lets this non-static method run once for the whole class, so every test shares the
     * same four links.
     */
    @BeforeAll
    void documents() throws IOException {
        link("kettle.lnk", text("kettle.txt", KETTLE));
        link("roadmap.lnk", slides("roadmap.pptx", "Roadmap", "Lighthouse restoration milestones for spring"));
        link("lagoon.lnk", picture("lagoon.png", new Color(20, 40, 220)));
        link("forest.lnk", picture("forest.png", new Color(30, 140, 50)));
    }

    /**
     * Status is looked up by the link path under HOME/document, the folder in which the links are
     * made.
     */
    void awaitParsed(String link) {
        awaitStatus(HOME.resolve("document").resolve(link), "COMPLETED");
    }

    @Test
    void queryReturnsTheIndexedChunks() {
        awaitParsed("kettle.lnk");
        JsonNode chunks = post("/api/v1/interact/query", Map.of("question", "how often should copper kettles be polished", "topK", 3)).get("data");
        // The query answer holds one result list per search kind, and the kettle chunk must appear
        // in each one.
        for (String search : List.of("vector", "bm25", "hybrid")) {
            // The message supplier renders the whole answer only when the assertion fails.
            assertTrue(chunks.path(search).toString().contains("Copper kettles"), chunks::toString);
        }
    }

    @Test
    void relativeScoreSearchAndHybridDocumentSearchFindTheDocument() {
        awaitParsed("kettle.lnk");
        JsonNode chunks = post("/api/v1/full-text-relative-score-search", Map.of("question", "how to polish copper kettles"));
        assertTrue(chunks.toString().contains("Copper kettles"), chunks::toString);
        // with no content match, a word of the file name finds the document
        JsonNode documents = post("/api/v1/relevant-document-hybrid", Map.of("question", "kettle", "threshold", 0.99));
        // Only the kettle document may be returned, even though other documents are in the store.
        assertEquals(List.of("kettle.txt"), documents.findValuesAsText("docName"));
    }

    @Test
    void keyPageSearchFindsTheSlide() {
        awaitParsed("roadmap.lnk");
        JsonNode pages = post("/api/v1/key-page-search", Map.of("question", "which slide covers the lighthouse restoration"));
        assertEquals("Lighthouse restoration milestones for spring", pages.get(0).get("text").asText(), pages::toString);
        // The top hit must also give the slide's page number, here the second page.
        assertEquals(2, pages.get(0).get("page").asInt());
    }

    @Test
    void pictureIsFoundByItsDescription() {
        awaitParsed("lagoon.lnk");
        awaitParsed("forest.lnk");
        // The two pictures differ only in colour, so exactly one match shows that the description
        // decided the hit, not merely being a picture.
        JsonNode found = post("/api/v1/interact/query/picture", Map.of("question", "find the photos of the blue lagoon")).get("data");
        assertEquals(1, found.get("docNum").asInt(), found::toString);
        assertTrue(found.get("documentList").toString().contains("lagoon"), found::toString);
    }

    @Test
    void bm25InfoReportsTheStore() {
        awaitParsed("kettle.lnk");
        JsonNode info = get("/api/v1/bm25-info").get("data");
        // Expected to be at least one, since documents from other tests share the text store.
        assertTrue(info.get("text.docCount").asInt() >= 1, info::toString);
        // The store must report its BM25 parameters in exactly this form.
        assertEquals("BM25(k1=1.2,b=0.75)", info.get("similarity").asText());
    }
}
