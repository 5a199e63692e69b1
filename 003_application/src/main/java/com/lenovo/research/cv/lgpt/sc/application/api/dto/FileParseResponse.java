/*
 * Holds a parse result made of a status code, a message and a list of document features, built
 * through Lombok's builder or set field by field.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class FileParseResponse {
    private Integer status;
    private String message;
    /**
     * Jackson reads and writes this list under the JSON key object instead of the field name.
     */
    @JsonProperty("object")
    private List<DocumentFeatureDto> documentFeatureDtoList;
}
