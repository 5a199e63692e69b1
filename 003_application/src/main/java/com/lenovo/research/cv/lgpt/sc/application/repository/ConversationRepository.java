/*
 * Spring Data JPA repository for ConversationPo rows keyed by Long ids, adding a derived lookup by
 * user id and a bulk delete of every conversation in one session.
 */
package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ConversationPo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Service;

@Service
public interface ConversationRepository extends JpaRepository<ConversationPo, Long> {

    List<ConversationPo> findByUserId(String userId);

    /**
     * Bulk JPQL delete that skips loading entities; it needs an active transaction from the
     * caller, since none is declared here.
     */
    @Modifying
    @Query("DELETE FROM ConversationPo WHERE sessionId = :sessionId ")
    void deleteBySessionId(Long sessionId);
}
