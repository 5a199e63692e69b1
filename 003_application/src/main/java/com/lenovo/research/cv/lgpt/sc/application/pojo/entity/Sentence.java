/*
 * One sentence of a conversation: its content, SentenceType, regen flag and time; regen is a
 * primitive boolean, so it defaults to false.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import java.time.LocalDateTime;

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
public class Sentence {
    private String content;
    private SentenceType type;
    private boolean regen;
    private LocalDateTime time;
}
