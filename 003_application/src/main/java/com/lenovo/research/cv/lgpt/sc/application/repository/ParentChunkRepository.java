/*
 * JPA repository for ParentChunkPo rows keyed by Long. It adds a bulk JPQL delete that removes
 * every parent chunk of one document id without loading the entities, and that delete needs a
 * transaction opened by the caller.
 */
package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ParentChunkPo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ParentChunkRepository extends JpaRepository<ParentChunkPo, Long> {

    /**
     * 根据文档的id删除对应的父切片信息
     *
     * @param documentId
     */
    @Modifying
    @Query("DELETE FROM ParentChunkPo c WHERE c.documentId = :documentId")
    void deleteByDocumentId(Long documentId);
}
