package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.SessionPo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Service;

/**
 * 会话信息的仓储接口
 */
@Service
public interface SessionRepository extends JpaRepository<SessionPo, Long> {

    /**
     * 根据id获取会话列表
     *
     * @param ids
     * @return
     */
    @Query("SELECT s FROM SessionPo s WHERE id IN :ids")
    List<SessionPo> getByIds(List<Long> ids);
}
