/*
 * Returns one meeting tool with the same fields as MeetingToolPo: the id, the display and model
 * names, the description and the parameters.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MeetingToolResponse {

    private Long id;

    private String displayName;

    private String modelName;

    private String description;

    private String parameters;
}
