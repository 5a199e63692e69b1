/*
 * Drives the chat endpoint over HTTP as a client would. Before any test runs, documents writes two
 * text files, a mail, a two-slide deck and a picture, links each into the document folder, and
 * waits until the program reports each one COMPLETED. ask posts a question and turns the data:
 * lines of the event-stream reply into JSON items. Helpers pick items by field, join the answer
 * pieces, and check that the stream ended with stop and no error. Tests cover history and
 * regeneration, document tasks, intent detection and refusals.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelSchedulerConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ScheduleModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Streamed answers of POST /api/v1/interact/session/{id}, with the type given in the request or
 * found by the intent stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatTest extends ApplicationTestBase {

    /**
     * NOTES holds the words the assertions look for: weather for document tasks, and repaired in
     * March for related-chunk search.
     */
    static final String NOTES = "The lighthouse keeper logs the weather every evening. "
            + "The lighthouse lamp was repaired in March by the harbour team.";
    /**
     * PIER is the exact text of the deck's second slide, which key-page search must return with
     * page 2.
     */
    static final String PIER = "Harbour pier repairs finish in June";
    static final String LANTERN = "Brass lanterns are cleaned with vinegar before winter.";

    private final ObjectMapper json = new ObjectMapper();

    @Autowired
    private ModelSchedulerConfig modelSchedulerConfig;

    @BeforeAll
    void documents() throws IOException {
        link("lighthouse.lnk", text("lighthouse.txt", NOTES));
        link("lanterns.lnk", text("lanterns.txt", LANTERN));
        // Its Subject and its From and To headers are what the meeting invitation test expects
        // back.
        link("storm.lnk", text("storm.eml", "From: keeper@example.com\r\nTo: harbour@example.com\r\n"
                + "Subject: Storm watch\r\n\r\nThe lighthouse crew meets on Monday to plan the storm watch.\r\n"));
        link("pier.lnk", slides("pier.pptx", "Harbour works for the coming year", PIER));
        link("sunset.lnk", picture("sunset.png", new Color(230, 30, 30)));
        // Waits for each link in turn; resolving the name under HOME/document gives the same path
        // that link created.
        for (String name : List.of("lighthouse.lnk", "lanterns.lnk", "storm.lnk", "pier.lnk", "sunset.lnk")) {
            awaitStatus(HOME.resolve("document").resolve(name), "COMPLETED");
        }
    }

    long session() {
        // Each call creates a new session, so tests built on ask(type, ...) never share history.
        return post("/api/v1/interact/session", Map.of("name", "chat")).get("data").asLong();
    }

    List<JsonNode> ask(long session, Map<String, Object> request) {
        // The whole reply comes back as one string. Only lines starting with data: carry items,
        // and what follows those five characters is parsed as JSON; e.g. data:{"answer":"hi"}
        // becomes an item whose answer is hi.
        String body = rest.postForObject("http://127.0.0.1:" + port + "/api/v1/interact/session/" + session, request, String.class);
        List<JsonNode> items = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (line.startsWith("data:")) {
                try {
                    items.add(json.readTree(line.substring(5)));
                } catch (IOException e) {
                    throw new IllegalStateException(line, e);
                }
            }
        }
        return items;
    }

    List<JsonNode> ask(String type, String question, String... paths) {
        Map<String, Object> request = new HashMap<>(Map.of("question", question));
        // A null type leaves the field out, so the program has to detect the intent itself.
        if (type != null) {
            request.put("type", type);
        }
        if (paths.length > 0) {
            // Names are resolved into full paths under the document folder, e.g. lighthouse.lnk
            // becomes HOME/document/lighthouse.lnk.
            request.put("pathList", List.of(paths).stream().map(p -> HOME.resolve("document").resolve(p).toString()).toList());
        }
        return ask(session(), request);
    }

    static String answer(List<JsonNode> items) {
        StringBuilder answer = new StringBuilder();
        items.forEach(item -> answer.append(item.path("answer").asText("")));
        return answer.toString();
    }

    static JsonNode item(List<JsonNode> items, String field) {
        // Returns the first item that has the field, or null when none does.
        return items(items, field).stream().findFirst().orElse(null);
    }

    static List<JsonNode> items(List<JsonNode> items, String field) {
        return items.stream().filter(item -> item.has(field)).toList();
    }

    static void assertAnswered(List<JsonNode> items) {
        // An answered stream has no error item and ends with an item whose stop is true.
        assertNull(item(items, "error"), items::toString);
        assertTrue(items.get(items.size() - 1).path("stop").asBoolean(), items::toString);
    }

    @Test
    void generalChatKeepsItsHistoryAndRegenerates() {
        // All three questions go to one session, so the second one has the first in its history.
        long session = session();
        ask(session, Map.of("question", "Zebras cross the river at dawn."));
        List<JsonNode> second = ask(session, Map.of("question", "When do zebras cross the river?", "lid", "zebra-1"));
        assertEquals("GENERAL_GENERATION", item(second, "type").get("type").asText());
        assertAnswered(second);
        assertTrue(answer(second).contains("zebras cross river"), second::toString);

        // The same lid with regen true is expected to add one SYSTEM sentence and no USER
        // sentence.
        List<JsonNode> again = ask(session, Map.of("question", "When do zebras cross the river?", "lid", "zebra-1", "regen", true));
        assertAnswered(again);
        JsonNode sentences = get("/api/v1/interact/session/" + session).get("data").get("sentenceList");
        // findValuesAsText collects every type in order: two question-and-answer pairs, then the
        // regenerated answer.
        assertEquals("[USER, SYSTEM, USER, SYSTEM, SYSTEM]", sentences.findValuesAsText("type").toString());
        assertTrue(sentences.get(4).get("regen").asBoolean(), sentences::toString);
    }

    @ParameterizedTest
    @ValueSource(strings = {"TRANSLATION", "DOCUMENT_POLISHING", "DOCUMENT_SUMMARY", "EMAIL_SUMMARY_GENERATION",
            "MEETING_SUMMARY_GENERATION", "WEEKLY_WORK_REPORT_GENERATION", "SELF_EVALUATION_REPORT_GENERATION",
            "PRODUCT_INTRODUCTION_DOCUMENT_GENERATION", "PRODUCT_PROPOSAL_DOCUMENT_GENERATION", "BUSINESS_COPY_GENERATION",
            "RESUME_POLISHING", "PROJECT_STATUS_SUMMARY_GENERATION"})
    void documentTaskAnswersFromTheSelectedDocument(String type) {
        // weather appears in the lighthouse note and not in the question, so finding it in the
        // answer shows the selected document was used.
        List<JsonNode> items = ask(type, "Write about the lighthouse keeper and the lamp", "lighthouse.lnk");
        assertEquals(type, item(items, "type").get("type").asText());
        assertAnswered(items);
        assertTrue(answer(items).contains("weather"), items::toString);
    }

    @Test
    void meetingInvitationCarriesTheMailHeader() {
        List<JsonNode> items = ask("MEETING_INVITATION_GENERATION", "Invite the crew to the storm watch", "storm.lnk");
        assertAnswered(items);
        assertEquals("Storm watch", item(items, "subject").get("subject").asText());
        // mail_list is expected to list the From address first, then the To address.
        assertEquals("[\"keeper@example.com\",\"harbour@example.com\"]", item(items, "mail_list").get("mail_list").toString());
    }

    @Test
    void generalQuestionGetsOnlyRelatedChunks() {
        // No type is sent, so the program detects the intent; relevant items carry the matched
        // chunks.
        List<JsonNode> related = ask(null, "When was the lighthouse lamp repaired?");
        assertTrue(items(related, "relevant").stream().anyMatch(item -> item.path("relevant").toString().contains("repaired in March")),
                related::toString);
        // A question that none of the documents relates to must still end normally and return no
        // relevant items.
        List<JsonNode> unrelated = ask(null, "What time does the bakery open on Sunday?");
        assertAnswered(unrelated);
        assertTrue(items(unrelated, "relevant").isEmpty(), unrelated::toString);
    }

    @Test
    void documentSearchFindsTheDocument() {
        List<JsonNode> items = ask("DOCUMENT_SEARCH", "find the documents about cleaning brass with vinegar");
        assertTrue(item(items, "documentList").get("documentList").toString().contains("lanterns.txt"), items::toString);
    }

    @Test
    void keyPageSearchFindsTheSlide() {
        // Takes the first chunk of the first chunkList item; it should be page 2 because PIER is
        // the second slide.
        JsonNode chunk = item(ask("KEY_PAGE_SEARCH", "which slide says when the pier repairs finish"), "chunkList").get("chunkList").get(0);
        assertEquals(PIER, chunk.get("text").asText());
        assertEquals(2, chunk.get("page").asInt());
    }

    @Test
    void imageSearchFindsThePicture() {
        List<JsonNode> items = ask("IMAGE_SEARCH", "show me pictures of the sunset");
        assertTrue(item(items, "documentList").get("documentList").toString().contains("sunset"), items::toString);
    }

    @Test
    void faultQuestionReachesTheServiceAssistant() {
        // Only the question is sent, so the intent comes from detection; the answer must contain
        // part of the question's wording.
        List<JsonNode> items = ask(null, "电脑无法开机怎么办");
        assertEquals("ASK_HT_TROUBLE_KNOWLEDGE", item(items, "type").get("type").asText());
        assertAnswered(items);
        assertEquals("1", item(items, "referenceId").get("referenceId").asText());
        assertTrue(answer(items).contains("开机"), items::toString);
    }

    @Test
    void deviceMeetingAppAndSelfAwarenessIntents() {
        // No type is sent here either, so the action comes from intent detection alone.
        List<JsonNode> device = ask(null, "打开蓝牙");
        assertEquals("windows_setting_bluetooth", item(device, "action").get("action").asText());
        assertEquals("meeting", item(ask("OPEN_SMART_SCREEN_FUSION", "打开智慧屏融合"), "category").get("category").asText());
        assertEquals("app", item(ask("LENOVO_SMART_MEETING", "open smart meeting"), "category").get("category").asText());
        // SELF_AWARENESS must end normally with no answer text at all.
        List<JsonNode> self = ask("SELF_AWARENESS", "who are you");
        assertAnswered(self);
        assertEquals("", answer(self));
    }

    @Test
    void historyIntervalStopAndIntents() {
        long session = session();
        ask(session, Map.of("question", "Tell me about tides", "lid", "tides-1"));
        // The interval call has no body and appends an INTERVAL sentence after the last answer.
        post("/api/v1/interact/session/" + session + "/interval", null);
        String types = get("/api/v1/interact/session/" + session).get("data").get("sentenceList").findValuesAsText("type").toString();
        assertEquals("[USER, SYSTEM, INTERVAL]", types);

        // Stopping the lid of an answer that has already finished still returns true, while an
        // unknown lid comes back with REQUEST_NOT_EXIST in the body's code.
        assertTrue(post("/api/v1/interact/stop?lid=tides-1", null).get("data").asBoolean());
        assertEquals(ExceptionEnum.REQUEST_NOT_EXIST.getValue(), post("/api/v1/interact/stop?lid=unknown", null).get("code").asInt());

        assertEquals("WINDOWS_SETTING_BLUETOOTH", get("/api/v1/interact/intent?question=打开蓝牙").get("data").asText());
        assertTrue(get("/api/v1/interact/intents").get("data").toString().contains("\"TRANSLATION\""));
    }

    @Test
    void unsupportedLanguageMissingSessionAndIdleModeAreRefused() {
        // Text in Cyrillic script is refused with an errorCode item inside the stream, not with an
        // HTTP error.
        assertEquals(ExceptionEnum.UNSUPPORTED_LANGUAGE_TYPE.getValue(),
                item(ask(null, "Привет, как дела?"), "errorCode").get("errorCode").asInt());
        assertEquals(ExceptionEnum.SESSION_NOT_FOUND.name(),
                ask(987654, Map.of("question", "hello")).get(0).get("error").asText());
        // The schedule mode is state of a shared bean, so the old mode is put back in finally, or
        // later tests would be refused too.
        ScheduleModel mode = modelSchedulerConfig.getScheduleModel();
        modelSchedulerConfig.setScheduleModel(ScheduleModel.IDLE);
        try {
            assertEquals(ExceptionEnum.INTERACT_NOT_SUPPORT_UNDER_IDLE_STATE.name(),
                    ask(session(), Map.of("question", "hello")).get(0).get("error").asText());
        } finally {
            modelSchedulerConfig.setScheduleModel(mode);
        }
        // Once the mode is restored, the same request must no longer be refused for being idle.
        assertFalse(ask(session(), Map.of("question", "hello")).toString().contains("IDLE"));
    }
}
