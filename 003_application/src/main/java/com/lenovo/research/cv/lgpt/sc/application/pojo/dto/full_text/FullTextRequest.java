/*
 * Top-level request body pairing a query with a result size.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class FullTextRequest {
    private RequestQuery query;
    private int size;

    /**
     * Package-private, so code outside this package builds requests through the builder.
     */
    FullTextRequest(RequestQuery query, int size) {
        this.query = query;
        this.size = size;
    }
}
