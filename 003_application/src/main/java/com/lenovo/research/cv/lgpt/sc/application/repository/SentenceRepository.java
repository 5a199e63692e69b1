package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.SentencePo;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * 语句信息的仓储接口
 */
public interface SentenceRepository extends JpaRepository<SentencePo, Long> {

    /**
     * 根据会话id获取会话中问答历史
     *
     * @param sessionId
     * @return
     */
    List<SentencePo> getBySessionId(Long sessionId);

    /**
     * 根据会话id获取会话中的所有问题
     *
     * @param sessionId
     * @param pageable
     * @return
     */
    @Query("SELECT s FROM SentencePo s WHERE s.speaker = 'USER' and s.sessionId= ?1 ORDER BY s.createTime DESC")
    List<SentencePo> findTopQuestionsOrderByCreateTimeDesc(Long sessionId, Pageable pageable);

    /**
     * 根据时间查询大模型回复
     *
     * @param beforeTime
     * @param nextTime
     * @param pageable
     * @return
     */
    @Query("SELECT s FROM SentencePo s WHERE s.speaker = 'SYSTEM' AND s.createTime > ?1 AND (s.createTime < ?2 OR ?2 IS NULL)")
    List<SentencePo> findAnswerForQuestion(LocalDateTime beforeTime, LocalDateTime nextTime, Pageable pageable);

    /**
     * 根据会话id获取当前会话中最新的INTERVAL数据
     *
     * @param sessionId
     * @param pageable
     * @return
     */
    @Query("SELECT s FROM SentencePo s WHERE s.speaker = 'INTERVAL' AND s.sessionId = ?1 ORDER BY s.createTime DESC")
    List<SentencePo> findLatestSentenceOfInterval(Long sessionId, Pageable pageable);

    /**
     * 根据会话id获取指定范围内的语句
     *
     * @param sessionId
     * @param interval
     * @param pageable
     * @return
     */
    @Query("SELECT s FROM SentencePo s WHERE s.sessionId = ?1 AND (s.createTime > ?2 OR ?2 IS NULL) ORDER BY s.createTime DESC")
     List<SentencePo> findSentencesByLimit(Long sessionId, final LocalDateTime interval, Pageable pageable);
    /**
     * 根据会话id删除指定的语句数据
     *
     * @param sessionId
     */
    @Modifying
    @Query("DELETE FROM SentencePo WHERE sessionId = :sessionId ")
    void deleteBySessionId(Long sessionId);
}
