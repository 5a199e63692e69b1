/*
 * Offers two checks. One is a fixed HTML liveness page. The other is a status endpoint that asks
 * every injected IHealthCheckService for its application info and returns the converted entries as
 * one list.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import static org.springframework.http.MediaType.TEXT_HTML_VALUE;

import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.ApplicationInfoAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.ApplicationInfoDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.BaseResponse;
import com.lenovo.research.cv.lgpt.sc.application.service.IHealthCheckService;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@Slf4j
public class HealthCheckController {
    private final List<IHealthCheckService> healthCheckServices;

    @GetMapping(value = "/health-check.html", produces = TEXT_HTML_VALUE)
    public String healthCheck() {
        // The same string is returned on every call, so this only shows that the server answers
        // HTTP requests.
        return "Server is running!";
    }

    @GetMapping(value = "/system/status")
    public BaseResponse<List<ApplicationInfoDto>> statusCheck() {
        BaseResponse<List<ApplicationInfoDto>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);

        // Each service's info goes through the assembler before the null filter. The filter
        // therefore removes null DTOs, not null info objects. With three services where one
        // converts to null, the data holds two entries.
        List<ApplicationInfoDto> infoDtoList = healthCheckServices.stream()
                .map(IHealthCheckService::getApplicationInfo)
                .map(ApplicationInfoAssembler::assembleApplicationInfoDtoFromEntity)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        response.setData(infoDtoList);
        return response;
    }
}
