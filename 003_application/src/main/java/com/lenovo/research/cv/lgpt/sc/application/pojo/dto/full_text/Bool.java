/*
 * Models a boolean query as lists of must and should clauses plus a minimum_should_match count.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Data
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Bool {
    /**
     * Builder-made instances start with empty lists rather than null, so clauses can be added
     * directly; at least one should clause must match by default.
     */
    @Builder.Default
    private List<Must> must = new ArrayList<>();
    @Builder.Default
    private List<Should> should = new ArrayList<>();
    @JsonProperty("minimum_should_match")
    @Builder.Default
    private Integer minimumShouldMatch = 1;


}
