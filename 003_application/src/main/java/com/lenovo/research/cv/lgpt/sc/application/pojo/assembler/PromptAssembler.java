/*
 * Converts prompts between layers. A PromptPo becomes a Prompt entity with id and name, and a
 * Prompt becomes a PromptResponse. Both methods return null when given null.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.assembler;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.PromptResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Prompt;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.PromptPo;

import java.util.Optional;

public class PromptAssembler {

    /**
     * Null prompt gives null; otherwise the response carries the prompt's id.
     */
    public static PromptResponse assemblePromptDtoFromEntity(Prompt prompt) {
        return Optional
                .ofNullable(prompt)
                .map(item -> PromptResponse
                        .builder()
                        .id(item.getId())
                        .build())
                .orElse(null);
    }

    public static Prompt assemblePromptEntityFromPersist(PromptPo promptPo) {
        // Only id and name are taken from the persistence object, so any other Prompt fields are
        // left unset by this builder.
        return Optional
                .ofNullable(promptPo)
                .map(item -> Prompt
                        .builder()
                        .id(item.getId())
                        .name(item.getName())
                        .build())
                .orElse(null);
    }
}
