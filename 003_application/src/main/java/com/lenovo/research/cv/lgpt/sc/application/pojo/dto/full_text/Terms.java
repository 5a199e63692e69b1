/*
 * Settings of a terms aggregation: the field whose values are grouped and the size, which is the
 * number of groups returned.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Terms {
    private String field;
    private Integer size;
}
