/*
 * Maps a picture parse reply to and from JSON: a status, a message, two float lists and a nested
 * PictureFeatureDto.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * @Description 图片解析响应
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PictureParseResponse {
    private Integer status;
    private String message;
    /**
     * Jackson reads and writes this field and embText under the snake_case keys emb_image and
     * emb_text, not under the Java names.
     */
    @JsonProperty("emb_image")
    private List<Float> embImage;

    @JsonProperty("emb_text")
    private List<Float> embText;
    private PictureFeatureDto pictureFeatureDto;
}
