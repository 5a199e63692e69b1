/*
 * Stores model call records and keeps, for each model name, only the newest. A substring LIKE
 * match on modelNames finds the records for a name. One query reads the record at the latest
 * matching beginTime, and the other prunes the older ones.
 */
package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ModelCallRecordPo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ModelCallRecordRepository extends JpaRepository<ModelCallRecordPo, Long> {

    /**
     * 根据modelNames查询该模型最新调用记录
     *
     * @param modelName
     * @return
     */
    @Query("SELECT e FROM ModelCallRecordPo e WHERE e.modelNames LIKE %:modelName% AND e.beginTime = (SELECT MAX(e2.beginTime) FROM ModelCallRecordPo e2 WHERE e2.modelNames LIKE %:modelName% ) ")
    ModelCallRecordPo SelectLastCallByModelName(String modelName);

    /**
     * Carries its own transaction, unlike the other bulk deletes here. With matching beginTimes 1,
     * 2 and 3, only the record at 3 survives, and every record sharing that maximum stays.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM ModelCallRecordPo e WHERE e.modelNames LIKE %:modelName% AND e.beginTime < (SELECT MAX(e2.beginTime) FROM ModelCallRecordPo e2 WHERE e2.modelNames LIKE %:modelName% )")
    void deleteRecordsBeforeMaxBeginTime(String modelName);

}
