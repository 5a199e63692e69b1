/*
 * Holds one model's status code and run settings; Lombok's @Data bases equals, hashCode and
 * toString on all five fields.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ModelStatusDto {

    Integer code;

    ModelName modelName;

    Integer gpuLayers;

    Integer threadNum;

    Integer batchSize;

}
