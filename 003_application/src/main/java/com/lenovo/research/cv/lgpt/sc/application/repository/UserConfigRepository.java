package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.UserConfigPo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * The update method needs a transaction from the caller. findByUserIdAndKey expects at most one
 * row per user and key and fails if there are several.
 */
public interface UserConfigRepository extends JpaRepository<UserConfigPo, Long> {
    /**
     * 根据用户id获取数据库中的用户配置
     *
     * @param userId
     * @return
     */
    List<UserConfigPo> findByUserId(String userId);

    /**
     * 根据用户id和key更新value字段
     *
     * @param value  新的value值
     * @param userId 用户主键
     * @param key    配置key
     */
    @Modifying
    @Query("update UserConfigPo u set u.value = ?1 where u.userId = ?2 and u.key = ?3")
    void updateValueByUserIdAndKey(String value, String userId, String key);

    /**
     * 根据用户和配置项查询配置数据
     *
     * @param userId
     * @param key
     * @return
     */
    UserConfigPo findByUserIdAndKey(String userId, String key);
}
