/*
 * Mutable tool record built through the Lombok builder; parameters is kept as one unparsed string.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Setter
@Getter
public class MeetingTool {
    private Long id;
    private String displayName;
    private String modelName;
    private String description;
    private String parameters;
}
