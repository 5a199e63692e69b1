package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Map;

/**
 * On reading, the any-setter puts every property of the object into the map, since there is no
 * other field. On writing, there is no aggregations key.
 */
@Data
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AggsQuery {
    /**
     * Each entry is written as its own JSON key: the aggregation name mapped to its query.
     */
    @JsonAnyGetter
    @JsonAnySetter
    private Map<String, GroupQuery> aggregations;
}
