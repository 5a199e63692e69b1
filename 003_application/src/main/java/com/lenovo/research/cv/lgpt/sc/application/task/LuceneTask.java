/*
 * Keeps one "hot" Lucene collection as the target for inserts. It runs at startup through run and
 * then every hour: it makes sure an inserting collection is registered, creating one named from
 * the current time if none exists. Once that collection holds more than
 * LuceneUtil.TABLE_VOLUME_SIZE rows, it rolls over to another collection. Every change to the
 * inserting collection happens while synchronized on the shared luceneService bean, so code
 * locking the same object sees each switch as one step.
 */
package com.lenovo.research.cv.lgpt.sc.application.task;

import com.lenovo.research.cv.lgpt.sc.application.api.ILuceneService;
import com.lenovo.research.cv.lgpt.sc.application.util.DateUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.LuceneUtil;

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LuceneTask implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(LuceneTask.class);

    private final ILuceneService luceneService;

    /**
     * Runs every 3,600,000 ms (one hour), with the first scheduled run an hour after start; the
     * run at startup comes from run below instead.
     */
    @Scheduled(fixedRate = 60 * 60 * 1000, initialDelay = 60 * 60 * 1000)
    public void createCollectionTask() {
        try {
            // The timestamp is formatted with DateUtil.COMPARABLE_FORMATTER before LuceneUtil
            // turns it into a name, so a collection created in this run is named after the time of
            // this run.
            String nowTime = LocalDateTime.now().format(DateUtil.COMPARABLE_FORMATTER);
            String nowName = LuceneUtil.formatDateToCollectionName(nowTime);
            log.info("nowName: {}", nowName);
            String insertingHotCollection = luceneService.getCollectionToBeInserted();
            synchronized (luceneService){
                // A null result means no collection is registered for inserts, as on first
                // startup, so one is created under the current-time name and adopted.
                if(Objects.isNull(insertingHotCollection)){
                    luceneService.createCollection(nowName);
                    insertingHotCollection = nowName;
                }
                luceneService.setInsertingCollections(insertingHotCollection);
            }
            log.info("Hot collection is " +insertingHotCollection);
            // The row count is read outside the lock, so the rollover check below uses the size at
            // this moment.
            long vectorsCount = luceneService.getCollectionSize(insertingHotCollection);
            log.info("Hot collection name: " + insertingHotCollection +", row count: " + vectorsCount);
            // Change new collection to insert
            if(vectorsCount>LuceneUtil.TABLE_VOLUME_SIZE){
                synchronized (luceneService){
                    // Clearing the inserting collection first lets getCollectionToBeInserted
                    // report whether another collection is already waiting. Only when it returns
                    // null is a new one created under the current-time name.
                    luceneService.setInsertingCollections(null);
                    String collectionToBeInserted = luceneService.getCollectionToBeInserted();
                    if(Objects.isNull(collectionToBeInserted)){
                        collectionToBeInserted = nowName;
                        luceneService.createCollection(nowName);
                        luceneService.setInsertingCollections(nowName);
                    }else{
                        luceneService.setInsertingCollections(collectionToBeInserted);
                    }
                    log.info("New hot collection name: " + collectionToBeInserted);
                }
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown to the scheduler or the startup runner.
            log.error("create table task error: " + e);
        }
    }

    @Override
    public void run(ApplicationArguments args) {
        createCollectionTask();
    }
}
