/*
 * Exposes one query that returns the application's configuration details as an ApplicationInfo.
 */
package com.lenovo.research.cv.lgpt.sc.application.service;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ApplicationInfo;

public interface IHealthCheckService {
    /**
     * 获取应用配置信息
     *
     * @return 健康信息
     */
    ApplicationInfo getApplicationInfo();
}
