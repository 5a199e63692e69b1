/*
 * Pairs a text chunk with its float score, its own id and the id of its document.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ReRankItem {
    private String chunk;
    private Float score;
    private Long id;
    private Long documentId;
}
