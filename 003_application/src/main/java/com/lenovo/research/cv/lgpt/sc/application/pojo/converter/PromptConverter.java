/*
 * Converts prompts from request DTO to entity and from entity to persistence object; a null input
 * gives a null result at each step.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.converter;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.AddPromptRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Prompt;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.PromptPo;

import java.util.Optional;

public class PromptConverter {

    /**
     * Only the name is taken from the request, so the id stays unset until it is assigned
     * elsewhere.
     */
    public static Prompt convertPromptEntityFromDto(AddPromptRequest request) {
        return Optional.ofNullable(request).map(item -> Prompt.builder()
                .name(item.getName())
                .build()).orElse(null);
    }

    public static PromptPo convertPromptPersistObjectFromEntity(Prompt prompt) {
        // Copies both the id and the name.
        return Optional.ofNullable(prompt).map(item -> PromptPo.builder()
                .id(item.getId())
                .name(item.getName())
                .build()).orElse(null);
    }

}
