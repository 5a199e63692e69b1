/*
 * Holds a keyword's float feature vector with its group id, text, document name, id, timestamp
 * string and a fastjson attribute object, and is built through the Lombok builder.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.po;

import com.alibaba.fastjson.JSONObject;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
public class KeywordFeaturePo {
    private Float[] features;
    private String groupId;
    private String text;
    private String docName;
    private String id;
    private String timestamp;
    private JSONObject attribute;
}
