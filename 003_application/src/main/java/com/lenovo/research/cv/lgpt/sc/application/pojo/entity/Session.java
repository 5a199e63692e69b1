package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The uuid is set per request and is not stored with the session.
 */
@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class Session {
    private Long id;
    private String name;
    /**
     * Boxed, so it is null when unset rather than false.
     */
    private Boolean hasUploadFile;
    private String uuid;
}
