/*
 * Lombok data bean for a should clause, holding field-to-value match pairs in a string map.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description: should 匹配条件
 **/
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Should {

    private Map<String, String> match;

}
