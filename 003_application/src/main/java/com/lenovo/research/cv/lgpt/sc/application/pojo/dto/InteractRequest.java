/*
 * Carries one question plus optional filters by paths, document ids and extensions, a rerank count
 * and auth; Jackson binds it from JSON, and Bean Validation rejects a blank question.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.LlmRequestAuth;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.InteractType;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class InteractRequest {
    @NotBlank
    private String question;

    private InteractType type;

    private List<String> pathList;
    /**
     * Read and written under the JSON key "lid", not "uuid".
     */
    @JsonProperty("lid")
    private String uuid;

    private Boolean regen;

    //特定文档
    private List<Long> docIds;

    private List<String> extensions;

    // 重排序数量
    private Integer topK;

    private LlmRequestAuth auth;

    /**
     * The builder sets this to true unless the caller sets it.
     */
    @Builder.Default
    private Boolean useKnowledgeBase = true;
}
