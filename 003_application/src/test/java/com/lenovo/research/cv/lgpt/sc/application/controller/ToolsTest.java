/*
 * Runs the same add, list and delete sequence against two tool kinds, device tools and meeting
 * tools, whose singular and plural paths are passed in.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ToolsTest extends ApplicationTestBase {

    /**
     * Creates a tool with fixed fields and takes its id from data. Checks that the tool is listed,
     * deletes it by id, and checks that it is gone.
     */
    private void addListDelete(String tool, String tools) {
        long id = post("/api/v1/" + tool, Map.of("displayName", "Projector", "modelName", "projector-x",
                "description", "Turns the meeting room projector on or off", "parameters", "{\"power\":\"on|off\"}")).get("data").asLong();
        assertTrue(listed(tools, id));

        rest.delete("http://127.0.0.1:" + port + "/api/v1/" + tool + "/" + id);
        assertFalse(listed(tools, id));
    }

    /**
     * Returns true only when an entry with this id is listed and carries the description sent on
     * creation; an id that is not listed gives false.
     */
    private boolean listed(String tools, long id) {
        for (JsonNode tool : get("/api/v1/" + tools).get("data")) {
            if (tool.get("id").asLong() == id) {
                return "Turns the meeting room projector on or off".equals(tool.get("description").asText());
            }
        }
        return false;
    }

    @Test
    void deviceToolIsAddedListedAndDeleted() {
        addListDelete("device-tool", "device-tools");
    }

    @Test
    void meetingToolIsAddedListedAndDeleted() {
        addListDelete("meeting-tool", "meeting-tools");
    }
}
