/*
 * Bean naming a document and a group id alongside two int values, k and calcSize, which stay zero
 * when left unset.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * @description: 聊天中心
 **/
@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class ChatCentroid {
    private String docName;
    private String groupId;
    private int k;
    private int calcSize;
}
