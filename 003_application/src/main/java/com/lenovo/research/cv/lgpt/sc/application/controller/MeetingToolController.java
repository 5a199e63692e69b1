/*
 * Exposes HTTP endpoints under /api/v1 to create, list and delete meeting tools, each handler
 * delegating to IMeetingToolService and wrapping the outcome in a BaseResponse that carries the
 * SUCCESS code. Creation copies request fields into a MeetingTool entity. Listing passes the
 * service's entities through MeetingToolAssembler to get response DTOs, and deletion reports true.
 * The handlers share no state besides the injected service.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.lenovo.research.cv.access.api.annotation.NoToken;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.MeetingToolAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.AddMeetingToolRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.BaseResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.MeetingToolResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.MeetingTool;
import com.lenovo.research.cv.lgpt.sc.application.service.IMeetingToolService;

import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
@AllArgsConstructor
public class MeetingToolController {

    private static final Logger log = LoggerFactory.getLogger(MeetingToolController.class);

    @Autowired
    private IMeetingToolService meetingToolService;

    /**
     * Only parameters, displayName, modelName and description are copied from the request; any
     * other entity field keeps the builder's default. The Long returned by addMeetingTool becomes
     * the response data. The success response is built first, so an exception from the service
     * propagates and that response is never returned.
     */
    @PostMapping("/meeting-tool")
    @NoToken
    public BaseResponse<Long> postMeetingToolHandler(@Validated @RequestBody AddMeetingToolRequest request) {
        BaseResponse<Long> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        MeetingTool meetingTool = MeetingTool.builder()
                .parameters(request.getParameters())
                .displayName(request.getDisplayName())
                .modelName(request.getModelName())
                .description(request.getDescription()).build();
        response.setData(meetingToolService.addMeetingTool(meetingTool));
        return response;
    }

    /**
     * Returns every tool the service lists, converted in one pass by the assembler; this handler
     * adds no filtering or ordering of its own.
     */
    @GetMapping("/meeting-tools")
    @NoToken
    public BaseResponse<List<MeetingToolResponse>> getMeetingToolsHandler() {
        BaseResponse<List<MeetingToolResponse>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        List<MeetingTool> meetingToolList = meetingToolService.getAllMeetingToolList();
        response.setData(MeetingToolAssembler.assembleDtoFromEntityList(meetingToolList));
        return response;
    }

    /**
     * Data is TRUE whenever the method returns; a failed delete can only show up as an exception
     * thrown from deleteMeetingTool.
     */
    @DeleteMapping("/meeting-tool/{id}")
    @NoToken
    public BaseResponse<Boolean> deleteMeetingToolsHandler(@PathVariable Long id) {
        BaseResponse<Boolean> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        meetingToolService.deleteMeetingTool(id);
        response.setData(Boolean.TRUE);
        return response;
    }
}
