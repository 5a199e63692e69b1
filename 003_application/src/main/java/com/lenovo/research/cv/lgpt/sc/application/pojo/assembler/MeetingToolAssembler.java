/*
 * Maps meeting tools across layers. A persisted MeetingToolPo becomes a MeetingTool entity, and a
 * list of entities becomes a list of MeetingToolResponse objects. Both directions copy the same
 * five fields (id, model name, display name, parameters, description), and each method returns
 * null when given null.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.assembler;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.MeetingToolResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.MeetingTool;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.MeetingToolPo;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class MeetingToolAssembler {
    public static List<MeetingToolResponse> assembleDtoFromEntityList(List<MeetingTool> meetingToolList) {
        // A null list gives null rather than an empty list. Null elements are turned into null by
        // the per-item step and then filtered out, so [m1, null] yields a single response, and the
        // output can be shorter than the input.
        return Optional
                .ofNullable(meetingToolList)
                .map(lst -> lst
                        .stream()
                        .map(MeetingToolAssembler::assembleDtoFromEntity)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList())
                )
                .orElse(null);
    }

    private static MeetingToolResponse assembleDtoFromEntity(MeetingTool meetingTool) {
        // This is the per-element step of the list method; a null tool becomes null so the
        // caller's nonNull filter can drop it.
        return Optional.ofNullable(meetingTool).map(item -> MeetingToolResponse.builder()
                .id(item.getId())
                .modelName(item.getModelName())
                .displayName(item.getDisplayName())
                .parameters(item.getParameters())
                .description(item.getDescription())
                .build()).orElse(null);
    }

    public static MeetingTool assembleEntityFromPersist(MeetingToolPo meetingToolPo) {
        // A null persistence object yields a null entity; otherwise the fields are copied one to
        // one.
        return Optional
                .ofNullable(meetingToolPo)
                .map(item -> MeetingTool
                        .builder()
                        .id(item.getId())
                        .displayName(item.getDisplayName())
                        .modelName(item.getModelName())
                        .parameters(item.getParameters())
                        .description(item.getDescription()).build()
                )
                .orElse(null);
    }
}
