/*
 * Holds the bucket list of a grouping result, each bucket giving a key and its document count.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

@Data
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GroupResponse {
    private List<BucketResponse> buckets;
}
