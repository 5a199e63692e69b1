/*
 * JPA repository for PicturePo rows tied to documents. A derived query lists the pictures of one
 * document id, and a bulk JPQL delete removes them all in one statement. That delete needs a
 * transaction opened by the caller, since none is declared here.
 */
package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.PicturePo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface PictureRepository extends JpaRepository<PicturePo, Long> {

    /**
     * 根据文档的id获取对应的图片信息
     *
     * @param documentId
     * @return
     */
    List<PicturePo> getByDocumentId(Long documentId);

    /**
     * 根据文档的id删除对应的图片信息
     *
     * @param documentId
     */
    @Modifying
    @Query("DELETE FROM PicturePo c WHERE c.documentId = :documentId")
    void deleteByDocumentId(Long documentId);
}
