/*
 * Drives background document parsing on a schedule, using the settings stored for the user id
 * "anonymous". Each run first checks the collect time window, then repeatedly takes the
 * highest-priority document in ADDED status, marks it RUNNING and parses it on its own
 * single-thread executor. While the parse runs, the collect flag is polled every 500 ms. Turning
 * the flag off cancels the parse, calls stopParse and returns the document to ADDED, while a
 * finished or failed parse stores the result or a FAILED status. A run ends when no document is
 * waiting or collecting is switched off.
 */
package com.lenovo.research.cv.lgpt.sc.application.task;

import com.lenovo.research.cv.lgpt.sc.application.api.IEmbeddingService;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TaskStatus;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.UserConfig;
import com.lenovo.research.cv.lgpt.sc.application.service.IDocumentService;
import com.lenovo.research.cv.lgpt.sc.application.service.IUserConfigService;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

/**
 * 文档解析定时任务
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DocumentParseTask {

    private final IDocumentService documentService;

    private final IUserConfigService userConfigService;

    private final IEmbeddingService embeddingService;

    /**
     * 在允许的时间段内依次解析待处理的文档
     */
    @Scheduled(fixedDelay = 5000)
    public void performParseDocument() {
        // fixedDelay counts from the end of the previous run, and a run returns only once the
        // queue is empty or collecting is stopped, so runs of this method do not overlap.
        UserConfig userConfig = userConfigService.getAllUserConfigByUserId("anonymous");
        LocalTime now = LocalTime.now();
        log.debug("parse document only works from: {} to: {}", userConfig.getCollectStart(), userConfig.getCollectEnd());
        LocalTime start = userConfig.getCollectStart();
        LocalTime end = userConfig.getCollectEnd();
        // A null bound puts no limit on that side. For start 22:00 and end 06:00 at 23:00,
        // beforeStart is false and afterEnd is true, so the wrapped test, which needs both, fails
        // and parsing goes on; at 12:00 both are true and the run stops. For start 08:00 and end
        // 18:00, 07:00 is before the start, so the run stops.
        boolean beforeStart = start != null && now.isBefore(start);
        boolean afterEnd = end != null && now.isAfter(end);
        // A start later than the end makes a window across midnight, e.g. 22:00 to 06:00.
        if (start != null && end != null && start.isAfter(end) ? beforeStart && afterEnd : beforeStart || afterEnd) {
            log.debug("Outside the collecting hours");
            return;
        }
        while (true) {
            // userConfig is re-read in the inner loop, so this check sees the latest flag after
            // each document; a stop raised there also ends this loop.
            if (!userConfig.getCollect()) {
                log.debug("User stop parsing manually.");
                break;
            }
            Document parseTask = documentService.getHighestPriorityByStatus(TaskStatus.ADDED);
            // A null result means no document is waiting.
            if (ObjectUtils.isEmpty(parseTask)) {
                break;
            }
            log.info("Begin parse document, id:{}", parseTask.getId());
            log.info("Collect highest priority:{} task. Start to process now.", parseTask.getPriority());
            // 将任务状态修改为正在运行
            parseTask.setStatus(TaskStatus.RUNNING);
            // 设置修改时间
            parseTask.setEditTime(LocalDateTime.now());
            // 更新任务状态
            documentService.updateDocument(parseTask);
            // 处理任务
            try {
                // A new executor per document lets shutdownNow interrupt only this parse.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                CompletableFuture<Document> future = CompletableFuture.supplyAsync(() -> documentService.parseDocument(parseTask), executorService);
                while (true) {
                    userConfig = userConfigService.getAllUserConfigByUserId("anonymous");
                    if (!userConfig.getCollect()) {
                        // Interrupts the parse thread and asks the embedding service to stop; the
                        // document goes back to ADDED so that a later run picks it up again.
                        executorService.shutdownNow();
                        embeddingService.stopParse();
                        // 将任务状态修改为待处理
                        parseTask.setStatus(TaskStatus.ADDED);
                        // 更新任务状态
                        documentService.updateDocument(parseTask);
                        log.debug("Stop parsing with stop flag.");
                        break;
                    }
                    if (future.isDone()) {
                        executorService.shutdown();
                        // future.get() returns the parsed document, or throws ExecutionException
                        // if parseDocument threw; that exception lands in the catch below and
                        // marks the document FAILED.
                        documentService.updateDocument(future.get());
                        break;
                    }
                    // The flag is re-read from storage every half second, so a stop takes effect
                    // within about that long plus one config read.
                    Thread.sleep(500);
                }
                log.info("End parse document, id:{}", parseTask.getId());
            } catch (Exception e) {
                log.error("failed to parse document with exception", e);
                // 将任务状态修改为处理失败
                parseTask.setStatus(TaskStatus.FAILED);
                // Some exceptions carry no message, in which case null is stored as the
                // description.
                parseTask.setErrorDescription(e.getMessage());
                // 更新任务状态
                documentService.updateDocument(parseTask);
            }
        }
        log.info("Parse task finished.");
    }

}
