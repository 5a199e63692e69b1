/*
 * Plain lookup contract, with no Spring Data base type, returning the SessionConfig for a session
 * id.
 */
package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SessionConfig;

public interface ISessionRepository {

    /**
     * 根据会话id获取会话的配置信息
     *
     * @param sessionId
     * @return
     */
    SessionConfig getSessionConfigById(Long sessionId);

}
