/*
 * Mutable carrier for one interaction: the question, its chosen and candidate types, language,
 * paths, prior turns as string pairs, session, regeneration flag and request auth. Lombok
 * generates accessors, both constructors and a builder.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import com.lenovo.research.cv.lgpt.sc.application.api.dto.LlmRequestAuth;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.math3.util.Pair;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class InteractContext {
    String question;
    InteractType interactType;
    /**
     * Builder calls that skip this field still get an empty HashSet rather than null.
     */
    @Builder.Default
    Set<InteractType> potentialTypeList = new HashSet<>();
    LanguageType language;
    List<String> pathList;
    LinkedList<Pair<String, String>> history;
    TemplateType multiTurn;
    String uuid;
    Session session;
    boolean isRegen;
    /**
     * These two flags are boxed and may be null when unset, unlike isRegen, which defaults to
     * false.
     */
    Boolean useKnowledgeBase;
    Boolean isSpecifiedInteractType;
    LlmRequestAuth auth;
}
