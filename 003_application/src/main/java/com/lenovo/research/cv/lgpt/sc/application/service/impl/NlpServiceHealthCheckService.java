/*
 * Reports the embedding service as RUNNING or STOPPED based on its health check, logging
 * timestamps around the probe and turning any exception from the probe into a STOPPED result.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.api.IEmbeddingService;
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
public class NlpServiceHealthCheckService implements IHealthCheckService {
    private static final Logger log = LoggerFactory.getLogger(NlpServiceHealthCheckService.class);

    @Autowired
    private IEmbeddingService embeddingService;

    @Override
    public ApplicationInfo getApplicationInfo() {
        // STOPPED is the default, so both a false result and a failure leave it unchanged.
        ApplicationInfo applicationInfo= ApplicationInfo.builder()
                .status(ProcessStatusEnum.STOPPED.toString())
                .name("nlp service")
                .build();
        Date startTime = new Date();
        // 定义日期格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 格式化日期
        String formattedStartTime = dateFormat.format(startTime);
        log.info("start health check for emb: {}",formattedStartTime);
        try {
            if (embeddingService.heathCheck()){
                applicationInfo.setStatus(ProcessStatusEnum.RUNNING.toString());
            }}catch (Exception e){
            // Any exception from heathCheck is logged and the STOPPED info is returned early, so
            // callers never see the error; the end timestamp is still logged on this path.
            Date endTime = new Date();
            String formattedEndTime = dateFormat.format(endTime);
            log.info("end health check for emb: {}",formattedEndTime);
            log.error(e.toString());
            return applicationInfo;
        }
        // 获取当前日期和时间
        Date endTime = new Date();
        // 格式化日期
        String formattedEndTime = dateFormat.format(endTime);
        log.info("end health check for emb: {}",formattedEndTime);
        return applicationInfo;
    }
}
