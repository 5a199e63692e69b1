/*
 * Turns a Conversation entity into a ConversationDto that carries its id, session, sentence list
 * and user id. A null conversation gives a null DTO.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.assembler;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.ConversationDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Conversation;

import java.util.Optional;

public class ConversationAssembler {

    public static ConversationDto assembleConversationDtoFromEntity(Conversation conversation) {
        // The lambda's item is the same object as conversation, so session and sentenceList read
        // the same values through either reference; for each field, the last builder call is what
        // the DTO holds.
        return Optional
                .ofNullable(conversation)
                .map(item -> ConversationDto
                        .builder()
                        .sentenceList(conversation.getSentenceList())
                        .session(conversation.getSession())
                        .id(item.getId())
                        .session(item.getSession())
                        .sentenceList(item.getSentenceList())
                        .userId(item.getUserId())
                        .build()
                )
                .orElse(null);
    }
}
