/*
 * Model load state counters; the defaults apply only through the no-args constructor, since the
 * builder leaves unset fields null.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class ModelStatus {
    Integer code = -1;
    Integer gpuLayers = -2;
    Integer threadNum = 0;
    Integer batchSize = 0;
}
