/*
 * Groups content text with a document count and a document list; @Data makes equality depend on
 * all three fields.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class SearchDocumentResponse {
    String content;
    Integer docNum;
    List<Document> documentList;
}
