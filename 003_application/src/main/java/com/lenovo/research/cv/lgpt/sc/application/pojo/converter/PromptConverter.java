package com.lenovo.research.cv.lgpt.sc.application.pojo.converter;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.AddPromptRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Prompt;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.PromptPo;

public class PromptConverter {

    /**
     * Returns null for every request, so callers must handle a null Prompt.
     */
    public static Prompt convertPromptEntityFromDto(AddPromptRequest request) {
        Prompt result = null;

        return result;
    }

    /**
     * Returns null for every prompt.
     */
    public static PromptPo convertPromptPersistObjectFromEntity(Prompt prompt) {
        PromptPo result = null;

        return result;
    }

}
