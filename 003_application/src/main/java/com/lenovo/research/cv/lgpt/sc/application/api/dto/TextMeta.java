/*
 * Metadata for one text chunk; Jackson maps the three camelCase fields to snake_case keys, and the
 * other fields keep their Java names.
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
@Getter
@Setter
public class TextMeta{

    private List<List<Float>> bbox; //边界框
    private String source; //数据来源
    /**
     * The Integer fields are boxed, so they stay null when their key is absent rather than turning
     * into zero.
     */
    private Integer page; //页码
    @JsonProperty("child_token_num")
    private Integer childTokenNum; //子chunk的token数量
    @JsonProperty("chunk_num")
    private Integer chunkNum; //父chunk序号
    @JsonProperty("chunk_keywords")
    private List<String> chunkKeywords; //chunk关键字
    private String language; //内容语言

}
