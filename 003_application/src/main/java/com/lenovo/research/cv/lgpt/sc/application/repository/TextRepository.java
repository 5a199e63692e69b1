/*
 * Stores text slices as TextMessagePo rows and serves them in stable pages. The paged query
 * filters by document name only when one is given, and it orders by datetime then id, so rows with
 * equal times keep a fixed order across pages. The other methods are bulk JPQL deletes by document
 * name, by document id, or for an empty group list, plus a lookup by document id.
 */
package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.TextMessagePo;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * 文本切片的仓储接口
 */
public interface TextRepository extends JpaRepository<TextMessagePo, Long> {

    /**
     * 根据可选的文档名称分页获取数据
     *
     * @param docName  文档名称，为空时不过滤
     * @param pageable 分页参数
     * @return 分页数据
     */
    @Query("SELECT c FROM TextMessagePo c WHERE (:docName is null or c.docName = :docName) ORDER BY c.datetime, c.id")
    Page<TextMessagePo> getByDocNameAndLimit(@Param("docName") String docName, Pageable pageable);

    /**
     * 根据文档名称删除数据
     *
     * @param docName 文档名称
     */
    @Modifying
    @Query("DELETE FROM TextMessagePo c WHERE c.docName = :docName")
    void deleteByDocName(@Param("docName") String docName);

    /**
     * Matches only rows whose groupJson is exactly the string '[]'. A null groupJson, or a spaced
     * form such as '[ ]', is left in place.
     */
    @Modifying
    @Query("DELETE FROM TextMessagePo c where c.groupJson = '[]' ")
    void deleteItemsWithNoGroup();

    /**
     * Filters on docName alone, so it removes the same rows as deleteByDocName, and no text value
     * takes part in the match.
     */
    @Modifying
    @Query("DELETE FROM TextMessagePo c WHERE c.docName = :docName")
    void deleteByDocNameAndText(String docName);

    /**
     * 根据文档的id删除对应的文档切片信息
     *
     * @param documentId
     */
    @Modifying
    @Query("DELETE FROM TextMessagePo c WHERE c.documentId = :documentId")
    void deleteByDocumentId(Long documentId);

    /**
     * 根据文档的id获取对应的文档切片信息
     *
     * @param documentId
     * @return
     */
    List<TextMessagePo> getByDocumentId(Long documentId);

}
