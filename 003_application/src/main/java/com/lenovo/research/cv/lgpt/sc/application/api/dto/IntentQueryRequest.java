/*
 * Wraps an array of strings that Jackson maps to and from the JSON key batch_text.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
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
public class IntentQueryRequest {
    /**
     * The generated getter hands back the array itself, so changes made by a caller show up in
     * this request.
     */
    @JsonProperty("batch_text")
    private String[] batchTextArray;
}
