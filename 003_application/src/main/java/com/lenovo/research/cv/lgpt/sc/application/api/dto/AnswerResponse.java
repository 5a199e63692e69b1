/*
 * Answer payload bean with Lombok builder, accessors, both constructors and toString.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@ToString
public class AnswerResponse {
    private Integer code;
    private String content;
    /**
     * stop is a primitive boolean, so a builder call that never sets it yields false, not null.
     */
    private boolean stop;
    private String cipher;
    private String query;
    private String timestamp;
}
