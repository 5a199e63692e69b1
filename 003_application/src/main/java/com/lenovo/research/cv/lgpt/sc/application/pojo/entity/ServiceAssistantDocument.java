/*
 * Domain form of ServiceAssistantDocumentPo that leaves out the create time and adds a features
 * list, which has no column in that entity.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One service-assistant article; features holds the embedding of its title.
 */
@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class ServiceAssistantDocument {
    private Long id;
    private String title;
    private String content;
    private String sequenceNumber;
    private List<Float> features;
}
