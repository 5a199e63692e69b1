package com.lenovo.research.cv.lgpt.sc.application.service;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.UserConfig;

import java.util.Map;

/**
 * user config service interface
 */
public interface IUserConfigService {
    /**
     * Get information based on user ID
     *
     * @param userId user id
     * @return user config entity
     */
    UserConfig getAllUserConfigByUserId(String userId);

    /**
     * update info by user id
     *
     * @param userId  id
     * @param configs user config
     */
    void updateUserConfigByUserId(String userId, Map<String, String> configs);
}
