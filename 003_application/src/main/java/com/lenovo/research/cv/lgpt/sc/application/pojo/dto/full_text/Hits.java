/*
 * One search hit: its index, document id, score and stored source as a map.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

@Getter
@Setter
public class Hits {
    private String _index;
    private String _id;
    private double _score;
    private Map<String, Object> _source;
}
