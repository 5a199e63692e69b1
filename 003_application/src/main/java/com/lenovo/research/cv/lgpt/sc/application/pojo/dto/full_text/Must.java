/*
 * Holds one match clause as a map of string keys to string values, collected by Bool's must list.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Map;

@Data
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Must {
    private Map<String, String> match;
}
