package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModelScheduleTest extends ApplicationTestBase {

    private void patchSchedule(String mode) {
        rest.getRestTemplate().setRequestFactory(new HttpComponentsClientHttpRequestFactory());
        rest.exchange("http://127.0.0.1:" + port + "/api/v1/schedule", HttpMethod.PATCH,
                new HttpEntity<>(Map.of("scheduleModel", mode)), JsonNode.class);
    }

    private int gpuLayers(String model) {
        for (JsonNode status : get("/api/v1/schedule").get("data").get("modelStatuses")) {
            if (model.equals(status.get("modelName").asText())) {
                return status.get("gpuLayers").asInt();
            }
        }
        return Integer.MIN_VALUE;
    }

    @Test
    void systemStatusShowsBothServicesRunning() {
        assertEquals(List.of("RUNNING", "RUNNING"), get("/system/status").get("data").findValuesAsText("status"));
    }

    @Test
    void highPerformanceLoadsTheModelsAndEnergySavingKeepsTheMode() {
        patchSchedule("HIGH_PERFORMANCE");
        try {
            assertEquals("HIGH_PERFORMANCE", get("/api/v1/schedule").get("data").get("scheduleModel").asText());
            assertEquals(-1, gpuLayers("ME5S"));
            assertEquals(35, gpuLayers("LLM"));
        } finally {
            patchSchedule("ENERGY_SAVING");
        }
        assertEquals("ENERGY_SAVING", get("/api/v1/schedule").get("data").get("scheduleModel").asText());
    }
}
