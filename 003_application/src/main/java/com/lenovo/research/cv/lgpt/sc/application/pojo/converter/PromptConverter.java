package com.lenovo.research.cv.lgpt.sc.application.pojo.converter;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.AddPromptRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Prompt;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.PromptPo;

import java.util.Optional;

public class PromptConverter {

    public static Prompt convertPromptEntityFromDto(AddPromptRequest request) {
        Prompt result = null;

        result = Optional.ofNullable(request).map(item -> Prompt.builder()
                .name(item.getName())
                .build()).orElse(null);
        return result;
    }

    public static PromptPo convertPromptPersistObjectFromEntity(Prompt prompt) {
        PromptPo result = null;

        result = Optional.ofNullable(prompt).map(item -> PromptPo.builder()
                .id(item.getId())
                .name(item.getName())
                .build()).orElse(null);
        return result;
    }

}
