package com.lenovo.research.cv.lgpt.sc.application.service;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Session;

import java.util.List;

/**
 * session service interface
 */
public interface ISessionService {
    /**
     * Create session, interact based on session ID
     *
     * @param session Session
     * @return ID of the created session
     */
    Long createSession(Session session);

    /**
     * Get a list of sessions for a user
     *
     * @return Session List
     */
    List<Session> getSessionsByUserId();

    /**
     * delete session
     *
     * @param id sessionId
     */
    void deleteSessionById(Long id);

    /**
     * query session by id
     *
     * @param id sessionId
     */
    Session getSessionById(Long id);

    /**
     * 新增当前chat记忆中文件地址列表
     *
     * @param sessionId sessionId
     */
    public void recordUploadFile(Long sessionId);

    /**
     * 清空chat的文件列表
     * @param sessionId sessionId
     */
    public void clearUploadFile(Long sessionId);
}
