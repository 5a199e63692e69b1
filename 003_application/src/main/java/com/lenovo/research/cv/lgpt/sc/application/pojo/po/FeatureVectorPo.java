/*
 * Holds a float feature array with its text, id and a filter map that grows one item at a time.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.po;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

@Getter
@Setter
@Builder
@ToString
public class FeatureVectorPo {
    private Float[] features;
    private String text;
    private Map<String, Object> filterInfo;
    private Long id;

    public void addFilterItem(String key, Object value) {
        // Creates the map on first use so instances built without filterInfo can take items; an
        // existing map is kept and added to.
        filterInfo = Optional.ofNullable(filterInfo).orElse(new HashMap<>());
        filterInfo.put(key, value);
    }
}
