/*
 * Describes a host device tool by id, display name, model name, description and a parameters
 * string, built with the Lombok builder.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * @description: 主机设备工具
 **/
@Builder
@Setter
@Getter
@ToString
public class DeviceTool {
    private Long id;
    private String displayName;
    private String modelName;
    private String description;
    private String parameters;
}
