/*
 * Groups one conversation's id and owning user id with its list of Sentence objects and its
 * Session, all as domain objects, with Lombok-generated accessors, constructors and builder.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Sentence;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Session;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConversationDto {

    private Long id;

    private String userId;

    private List<Sentence> sentenceList;

    private Session session;
}
