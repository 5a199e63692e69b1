/*
 * Search request options; the builder ignores the 0.8 threshold and true limit initializers,
 * giving null and false, while the no-args constructor keeps them.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SearchDocumentInfo {
    private String content;

    private Float threshold = 0.8f;

    private boolean limit = true;

    private boolean withChunk;

    private Integer count;

    private List<String> extensionList;

    private JSONObject filter;
}
