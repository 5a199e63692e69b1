/*
 * Response object describing a document for clients, including status, paths, owner, name, md5 and
 * priority. The four time fields are serialized by Jackson as strings in the pattern yyyy-MM-dd
 * HH:mm:ss, so fractional seconds are dropped, and each time field is left out of the JSON when
 * null.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.LocalDateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DocumentResponse {
    private Long id;
    private String status;
    private String errorDescription;
    private String filePath;
    private String previewPath;
    private String ownerId;
    private String docName;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalDateTime linkLastModifyTime;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalDateTime targetLastModifyTime;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalDateTime createTime;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalDateTime editTime;
    private String targetPath;
    private String md5;
    /**
     * As a primitive int, priority defaults to 0 when not set and is always present in the JSON.
     */
    private int priority;
}
