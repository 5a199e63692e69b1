/*
 * Wraps one Bool, so it serializes as an object with a single bool field.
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
public class Query {
    private Bool bool;
}
