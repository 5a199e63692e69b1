/*
 * Drives the model scheduler through its HTTP API and through its controller bean. A PATCH
 * switches the schedule mode, and a GET reports the mode and each model's GPU layer count. The
 * locking test calls the controller directly while it holds the controller's operator write lock.
 * The mode test puts back ENERGY_SAVING in finally, and the lock test puts back the unload
 * interval before it releases the lock, so later tests start from the same settings.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelLock;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelSchedulerConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.ModelScheduleDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ScheduleModel;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelScheduleTest extends ApplicationTestBase {

    @Autowired
    private ModelSchedulerController controller;

    @Autowired
    private ModelLock modelLock;

    @Autowired
    private ModelSchedulerConfig modelSchedulerConfig;

    /**
     * Installs the Apache HttpClient request factory before each call because the JDK's default
     * HttpURLConnection cannot send PATCH. The response is ignored, so a failed switch only shows
     * up in the assertions that follow.
     */
    private void patchSchedule(String mode) {
        rest.getRestTemplate().setRequestFactory(new HttpComponentsClientHttpRequestFactory());
        rest.exchange("http://127.0.0.1:" + port + "/api/v1/schedule", HttpMethod.PATCH,
                new HttpEntity<>(Map.of("scheduleModel", mode)), JsonNode.class);
    }

    /**
     * Scans modelStatuses in the schedule GET for the entry whose modelName matches and returns
     * its gpuLayers. Integer.MIN_VALUE marks a model that is not listed, so an assertion against
     * it fails rather than matching a real count.
     */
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
        // findValuesAsText gathers every status field beneath data, so the list must hold exactly
        // two entries and both must be RUNNING.
        assertEquals(List.of("RUNNING", "RUNNING"), get("/system/status").get("data").findValuesAsText("status"));
    }

    @Test
    void highPerformanceLoadsTheModelsAndEnergySavingKeepsTheMode() {
        // The switch is undone in finally, so a failed assertion still leaves the service in
        // ENERGY_SAVING for other tests.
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

    /**
     * While one update holds the lock and applies its values, another gives up waiting for it
     * (interrupted here instead of after the minute's wait) and must leave those values alone.
     */
    @Test
    void anUpdateThatGetsNoLockKeepsTheOtherUpdatesSettings() throws InterruptedException {
        // This is the same lock object the controller uses, so holding its write lock makes the
        // controller's update block.
        ReentrantReadWriteLock lock = modelLock.getOperatorLock();
        Integer unloadInterval = modelSchedulerConfig.getUnloadInterval();
        ModelScheduleDto request = ModelScheduleDto.builder().scheduleModel(ScheduleModel.IDLE).redo(false).build();
        // Locked before the thread starts, so the update can never get the lock first.
        lock.writeLock().lock();
        try {
            Thread waiting = new Thread(() -> {
                try {
                    controller.updateSchedulerHandler(request);
                } catch (ApplicationBaseException e) {
                    // the update fails; only the settings matter here
                }
            });
            waiting.start();
            // Waits until the thread is queued on the lock, so the interrupt below reaches it
            // while it waits and not before it gets to the lock.
            assertTrue(await(() -> lock.hasQueuedThread(waiting), queued -> queued));
            // Acts as the update that holds the lock, changing a setting while the other one
            // waits.
            modelSchedulerConfig.setUnloadInterval(unloadInterval + 1);
            waiting.interrupt();
            waiting.join();
            // The interrupted update must not have written its own values over the changed
            // interval.
            assertEquals(unloadInterval + 1, modelSchedulerConfig.getUnloadInterval());
        } finally {
            // Restored while the write lock is still held and unlocked only afterwards, so no
            // other update sees the changed interval.
            modelSchedulerConfig.setUnloadInterval(unloadInterval);
            lock.writeLock().unlock();
        }
    }
}
