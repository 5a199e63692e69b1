/*
 * Maps each feature module to the set of models it needs; Set.of makes these sets immutable, so
 * getValue callers cannot change them.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import java.util.Set;

public enum PfmModule {
    QA(Set.of(ModelName.ME5S, ModelName.LLM)),
    DOCUMENT_SEARCH(Set.of(ModelName.ME5S)),
    PICTURE_SEARCH(Set.of(ModelName.CLIP_TEXT)),
    DOCUMENT_PARSE(Set.of(ModelName.ME5S, ModelName.NLP)),
    PICTURE_PARSE(Set.of(ModelName.CLIP_IMAGE)),
    DEVICE_ASSISTANT(Set.of(ModelName.ME5S));

    private final Set<ModelName> models;

    PfmModule(Set<ModelName> models) {
        this.models = models;
    }

    public Set<ModelName> getValue() {
        return models;
    }
}
