/*
 * Holds one grouping bucket, its key and its document count, read from the JSON field doc_count.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import com.fasterxml.jackson.annotation.JsonProperty;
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
public class BucketResponse {
    private String key;
    /**
     * The count is kept as a String, so numeric use needs parsing.
     */
    @JsonProperty(value = "doc_count")
    private String docCount;
}
