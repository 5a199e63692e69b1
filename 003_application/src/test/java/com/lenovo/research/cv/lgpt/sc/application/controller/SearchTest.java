package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The search endpoints over documents that went through the whole knowledge-base path. The links
 * are made once the program watches its folder.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchTest extends ApplicationTestBase {

    static final String KETTLE = "Copper kettles need a weekly polish with lemon and salt.";

    static Path store(String name) throws IOException {
        return Files.createDirectories(HOME.resolve("store")).resolve(name);
    }

    static void link(String name, Path target) throws IOException {
        Files.createSymbolicLink(HOME.resolve("document").resolve(name), target);
    }

    @BeforeAll
    void documents() throws IOException {
        link("kettle.lnk", Files.writeString(store("kettle.txt"), KETTLE, StandardCharsets.UTF_8));
        Path slides = store("roadmap.pptx");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(slides))) {
            zip.putNextEntry(new ZipEntry("ppt/slides/slide1.xml"));
            zip.write("<p:sld><a:t>Roadmap</a:t><a:t>Lighthouse restoration milestones for spring</a:t></p:sld>".getBytes(StandardCharsets.UTF_8));
        }
        link("roadmap.lnk", slides);
        BufferedImage image = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 40, 220));
        g.fillRect(0, 0, 96, 48);
        g.dispose();
        Path picture = store("lagoon.png");
        try (OutputStream out = Files.newOutputStream(picture)) {
            ImageIO.write(image, "png", out);
        }
        link("lagoon.lnk", picture);
    }

    void awaitParsed(String link) {
        await(() -> get("/api/v1/knowledge/document?path=" + HOME.resolve("document").resolve(link)).path("data").path("status").asText(),
                "COMPLETED"::equals);
    }

    @Test
    void queryReturnsTheIndexedChunks() {
        awaitParsed("kettle.lnk");
        JsonNode chunks = post("/api/v1/interact/query", Map.of("question", KETTLE, "topK", 3)).get("data");
        assertTrue(chunks.get("hybrid").toString().contains("Copper kettles"), chunks::toString);
    }

    @Test
    void relativeScoreSearchAndHybridDocumentSearchFindTheDocument() {
        awaitParsed("kettle.lnk");
        JsonNode chunks = post("/api/v1/full-text-relative-score-search", Map.of("question", "how to polish copper kettles"));
        assertTrue(chunks.toString().contains("Copper kettles"), chunks::toString);
        JsonNode documents = post("/api/v1/relevant-document-hybrid", Map.of("question", "copper kettles polish", "threshold", 0.3));
        assertTrue(documents.findValuesAsText("docName").contains("kettle.txt"), documents::toString);
    }

    @Test
    void keyPageSearchFindsTheSlide() {
        awaitParsed("roadmap.lnk");
        post("/api/v1/user-config?user.english.threshold=0.3", null);
        JsonNode pages;
        try {
            pages = post("/api/v1/key-page-search", Map.of("question", "lighthouse restoration milestones", "threshold", 0.3));
        } finally {
            post("/api/v1/user-config?user.english.threshold=0.83", null);
        }
        assertTrue(pages.toString().contains("Lighthouse restoration"), pages::toString);
        assertEquals(1, pages.get(0).get("page").asInt());
    }

    @Test
    void pictureIsFoundByItsDescription() {
        awaitParsed("lagoon.lnk");
        JsonNode found = post("/api/v1/interact/query/picture", Map.of("question", "blue lagoon landscape")).get("data");
        assertEquals(1, found.get("docNum").asInt(), found::toString);
        assertTrue(found.get("documentList").toString().contains("lagoon"), found::toString);
    }

    @Test
    void bm25InfoReportsTheStore() {
        awaitParsed("kettle.lnk");
        JsonNode info = get("/api/v1/bm25-info").get("data");
        assertTrue(info.get("text.docCount").asInt() >= 1, info::toString);
        assertEquals("BM25(k1=1.2,b=0.75)", info.get("similarity").asText());
    }
}
