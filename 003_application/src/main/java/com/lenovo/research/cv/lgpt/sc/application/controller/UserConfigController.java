/*
 * Reads and updates the configuration of the current user, whose id each handler takes from an
 * injected ThreadLocal rather than from the request. The value held on the handling thread decides
 * whose config IUserConfigService loads or changes.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.lenovo.research.cv.access.api.annotation.NoToken;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.BaseResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.UserConfig;
import com.lenovo.research.cv.lgpt.sc.application.service.IUserConfigService;

import java.util.Map;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
@AllArgsConstructor
public class UserConfigController {

  private static final Logger log = LoggerFactory.getLogger(UserConfigController.class);

  private final IUserConfigService userConfigService;

  private final ThreadLocal<String> userThreadLocal;

  /**
   * Returns whatever the service gives for that user id with no null check, so a null result is
   * sent as SUCCESS with null data.
   */
  @GetMapping("/user-config")
  @NoToken
  public BaseResponse<UserConfig> getAllUserConfigByUserIdHandler() {
    log.debug("try to get user: {}'s config", userThreadLocal.get());
    UserConfig userConfig = userConfigService.getAllUserConfigByUserId(userThreadLocal.get());
    BaseResponse<UserConfig> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
    response.setData(userConfig);
    return response;
  }

  /**
   * Every request parameter, in the query string or form body, is collected into paramMap and
   * handed whole to the service. This handler neither filters keys nor checks values, and answers
   * true whenever the service does not throw.
   */
  @PostMapping("/user-config")
  @NoToken
  public BaseResponse<Boolean> patchUserConfigHandler(@RequestParam Map<String, String> paramMap) {
    log.debug("try to update user: {}'s config", userThreadLocal.get());
    userConfigService.updateUserConfigByUserId(userThreadLocal.get(), paramMap);
    BaseResponse<Boolean> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
    response.setData(true);
    return response;
  }

}
