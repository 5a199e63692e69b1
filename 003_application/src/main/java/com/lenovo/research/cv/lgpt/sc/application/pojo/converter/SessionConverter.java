/*
 * Creates a Session entity from an AddSessionRequest, or null when the request is null.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.converter;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.AddSessionRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Session;

import java.util.Optional;

public class SessionConverter {

    public static Session convertSessionEntityFromDto(AddSessionRequest request) {
        return Optional.ofNullable(request).map(item -> Session.builder()
                .name(item.getName())
                .hasUploadFile(false)
                .build()).orElse(null);
    }

}
