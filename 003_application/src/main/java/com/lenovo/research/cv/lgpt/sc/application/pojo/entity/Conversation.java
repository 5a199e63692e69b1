/*
 * Ties a numeric id and a user id to an ordered list of Sentence objects and a Session; every
 * field is null until set.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class Conversation {
    private Long id;
    private String userId;
    private List<Sentence> sentenceList;
    private Session session;
}
