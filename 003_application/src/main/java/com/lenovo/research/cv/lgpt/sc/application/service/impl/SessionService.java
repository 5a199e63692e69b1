/*
 * Manages chat sessions and their link to the current user. A session row holds a name and an
 * upload flag, and a conversation row ties a user id, read from a thread-local, to a session id.
 * Creating writes the session and then the link, and listing walks the user's links to session ids
 * and loads those sessions. Deleting removes the session together with its links and sentences.
 * Two methods set or clear the upload flag by loading the row, changing it and saving it back.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.SessionAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Session;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ConversationPo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.SessionPo;
import com.lenovo.research.cv.lgpt.sc.application.repository.ConversationRepository;
import com.lenovo.research.cv.lgpt.sc.application.repository.SentenceRepository;
import com.lenovo.research.cv.lgpt.sc.application.repository.SessionRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.ISessionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

@Slf4j
@Service
public class SessionService implements ISessionService {

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private ConversationRepository conversationRepository;

    @Autowired
    private SentenceRepository sentenceRepository;

    /**
     * Holds the current user's id per thread under the "userThreadLocal" bean, and every
     * user-scoped call here reads it; on a thread where it was never set, get() yields null.
     */
    @Autowired
    @Qualifier("userThreadLocal")
    private ThreadLocal<String> tl;

    @Override
    public Long createSession(Session session) {
        // The session is saved first because its generated id is needed for the conversation link
        // written next.
        Long sessionId = sessionRepository.save(
                        SessionPo.builder()
                                .hasUploadFile(session.getHasUploadFile())
                                .name(session.getName())
                                .build())
                .getId();
        conversationRepository.save(
                ConversationPo.builder()
                        .userId(tl.get())
                        .sessionId(sessionId)
                        .build()
        );
        return sessionId;
    }

    @Override
    public List<Session> getSessionsByUserId() {
        // Each conversation row of the current user contributes one session id; with no rows the
        // id list is empty and no session query runs.
        List<ConversationPo> conversationPos = conversationRepository.findByUserId(tl.get());
        List<Long> ids = Optional.ofNullable(conversationPos)
                .map(list -> list.stream().map(ConversationPo::getSessionId).collect(Collectors.toList()))
                .orElse(null);
        // An empty or null id list skips the repository and yields an empty list, so a user with
        // no sessions gets an empty list rather than null.
        List<SessionPo> sessionPos = !ObjectUtils.isEmpty(ids)?sessionRepository.getByIds(ids):new ArrayList<>();
        return Optional.ofNullable(sessionPos)
                .map(list -> list.stream().map(SessionAssembler::assembleSessionEntityFromPersist).collect(Collectors.toList()))
                .orElse(null);
    }

    /**
     * 删除sessionId对应的session实例
     *
     * @param id sessionId
     */
    @Override
    @Transactional
    public void deleteSessionById(Long id) {
        // Checked up front so a missing id fails with SESSION_NOT_FOUND before anything is
        // deleted; the three deletes that follow share this method's transaction.
        sessionRepository.findById(id).orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.SESSION_NOT_FOUND));
        sessionRepository.deleteById(id);
        conversationRepository.deleteBySessionId(id);
        sentenceRepository.deleteBySessionId(id);
    }

    /**
     * 获取sessionId对应的session实例
     *
     * @param sessionId sessionId
     * @return sessionId对应的session实例
     */
    @Nullable
    @Override
    public Session getSessionById(Long sessionId) {
        Optional<SessionPo> sessionPo = sessionRepository.findById(sessionId);
        // A missing id passes null to the assembler, which is why the result is marked nullable.
        return SessionAssembler.assembleSessionEntityFromPersist(sessionPo.orElse(null));
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and commits the flag on its own when this
     * method returns, so a later rollback in the caller leaves it set.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public void recordUploadFile(Long sessionId) {
        SessionPo sessionPo = sessionRepository.findById(sessionId).orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.SESSION_NOT_FOUND));
        sessionPo.setHasUploadFile(true);
        sessionRepository.save(sessionPo);
    }

    @Override
    public void clearUploadFile(Long sessionId) {
        // Same load, change and save as recordUploadFile, but this method declares no transaction
        // of its own.
        SessionPo sessionPo = sessionRepository.findById(sessionId).orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.SESSION_NOT_FOUND));
        sessionPo.setHasUploadFile(false);
        sessionRepository.save(sessionPo);
    }
}
