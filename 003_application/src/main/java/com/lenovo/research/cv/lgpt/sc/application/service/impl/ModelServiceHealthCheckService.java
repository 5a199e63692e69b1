/*
 * Reports the model service as RUNNING or STOPPED based on the repository health check, logging a
 * timestamp before and after the probe.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.api.IModelSchedulerRepository;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ApplicationInfo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ProcessStatusEnum;
import com.lenovo.research.cv.lgpt.sc.application.service.IHealthCheckService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelServiceHealthCheckService implements IHealthCheckService {
    private static final Logger log = LoggerFactory.getLogger(ModelServiceHealthCheckService.class);

    @Autowired
    private IModelSchedulerRepository modelSchedulerRepository;

    @Override
    public ApplicationInfo getApplicationInfo() {
        // The info starts as STOPPED and becomes RUNNING only when heathCheck returns true. An
        // exception from the probe is not caught here and propagates to the caller.
        ApplicationInfo applicationInfo= ApplicationInfo.builder()
                .status(ProcessStatusEnum.STOPPED.toString())
                .name("model service")
                .build();
        // A new SimpleDateFormat is created on every call, so this formatter, which is not
        // thread-safe, is never shared between concurrent checks.
        Date startTime = new Date();
        // 定义日期格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 格式化日期
        String formattedStartTime = dateFormat.format(startTime);
        log.info("start health check for model service: {}",formattedStartTime);
        if (modelSchedulerRepository.heathCheck()){
            applicationInfo.setStatus(ProcessStatusEnum.RUNNING.toString());
        }
        // 获取当前日期和时间
        Date endTime = new Date();
        // 格式化日期
        String formattedEndTime = dateFormat.format(endTime);
        log.info("end health check for model service: {}",formattedEndTime);
        return applicationInfo;
    }
}
