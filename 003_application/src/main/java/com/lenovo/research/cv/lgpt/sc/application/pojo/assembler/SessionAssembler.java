/*
 * Converts sessions in two steps. assembleSessionEntityFromPersist turns a SessionPo into a
 * Session entity, and assembleSessionDtoFromEntity turns that entity into a SessionDto. Null input
 * yields null at each step.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.assembler;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.SessionDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Session;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.SessionPo;

import java.util.Optional;

public class SessionAssembler {

    public static Session assembleSessionEntityFromPersist(SessionPo sessionPo) {
        // The hasUploadFile flag is carried into the entity along with id and name.
        return Optional
                .ofNullable(sessionPo)
                .map(item -> Session
                        .builder()
                        .id(item.getId())
                        .name(item.getName())
                        .hasUploadFile(item.getHasUploadFile())
                        .build()
                )
                .orElse(null);
    }

    public static SessionDto assembleSessionDtoFromEntity(Session session) {
        // The DTO exposes only id and name, so the hasUploadFile flag stops at the entity layer
        // and is not sent on.
        return Optional
                .ofNullable(session)
                .map(item -> SessionDto
                        .builder()
                        .id(item.getId())
                        .name(item.getName())
                        .build()
                )
                .orElse(null);
    }
}
