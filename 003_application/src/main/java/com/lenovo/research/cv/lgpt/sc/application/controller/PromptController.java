/*
 * Provides create, update, delete, fetch-by-id and search-by-name endpoints for prompts, all
 * passing through IPromptService. For both create and update, incoming AddPromptRequest bodies
 * become Prompt entities through PromptConverter. Outgoing entities become PromptResponse DTOs
 * through PromptAssembler. Each handler calls the service first and only then builds the SUCCESS
 * response, so a service exception takes the place of the reply.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.PromptAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.converter.PromptConverter;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.AddPromptRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.BaseResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.PromptResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Prompt;
import com.lenovo.research.cv.lgpt.sc.application.service.IPromptService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
@AllArgsConstructor
public class PromptController {

    private static final Logger log = LoggerFactory.getLogger(PromptController.class);

    private final IPromptService promptService;

    /**
     * The Long returned by addPrompt becomes the response data unchanged.
     */
    @PostMapping("/prompt")
    public BaseResponse<Long> postPromptHandler(@Validated @RequestBody AddPromptRequest request) {
        Prompt prompt = PromptConverter.convertPromptEntityFromDto(request);
        Long id = promptService.addPrompt(prompt);
        BaseResponse<Long> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(id);
        return response;
    }

    /**
     * Uses the same request type as creation. The id from the path is set after conversion, so it
     * overrides any id the converter produced and decides which prompt updatePrompt targets.
     */
    @PatchMapping("/prompt/{promptId}")
    public BaseResponse<Boolean> patchPromptHandler(@Validated @RequestBody AddPromptRequest request,
                                                    @PathVariable Long promptId) {
        Prompt prompt = PromptConverter.convertPromptEntityFromDto(request);
        prompt.setId(promptId);
        promptService.updatePrompt(prompt);
        BaseResponse<Boolean> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(true);
        return response;
    }

    /**
     * Data is true whenever the service call returns without throwing; this handler does not check
     * that the prompt existed.
     */
    @DeleteMapping("/prompt/{promptId}")
    public BaseResponse<Boolean> deletePromptByIdHandler(@PathVariable Long promptId) {
        promptService.deletePromptById(promptId);
        BaseResponse<Boolean> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(true);
        return response;
    }

    @GetMapping("/prompt/{promptId}")
    public BaseResponse<PromptResponse> getPromptByIdHandler(@PathVariable Long promptId) {
        // A null result from getPromptById becomes PROMPT_NOT_FOUND rather than a SUCCESS response
        // with empty data.
        PromptResponse promptResponse = Optional.ofNullable(promptService.getPromptById(promptId))
                .map(PromptAssembler::assemblePromptDtoFromEntity)
                .orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.PROMPT_NOT_FOUND));

        BaseResponse<PromptResponse> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(promptResponse);
        return response;
    }


    /**
     * name is a required query parameter, so Spring rejects a request without it before this runs.
     * A null list from the service yields null data rather than an empty list, and null elements
     * are dropped: a service result of three entries with one null gives two DTOs.
     */
    @GetMapping("/prompts")
    public BaseResponse<List<PromptResponse>> getPromptListByCriteriaHandler(@RequestParam String name) {
        List<PromptResponse> promptDtoList = Optional.ofNullable(promptService.getPromptListByCriteria(name))
                .map(promptList -> promptList.stream().filter(Objects::nonNull)
                                .map(PromptAssembler::assemblePromptDtoFromEntity)
                                .collect(Collectors.toList())
                ).orElse(null);
        BaseResponse<List<PromptResponse>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(promptDtoList);
        return response;
    }

}
