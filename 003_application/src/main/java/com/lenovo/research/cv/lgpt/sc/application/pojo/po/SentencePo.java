/*
 * Maps one row of the sentence table through JPA: conversation content with its speaker,
 * interaction type, uuid, regeneration flag, session id and creation time.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.po;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.time.LocalDateTime;

@Entity
@Table(name = "sentence")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class SentencePo {
    /**
     * Left null for new sentences; the identity column assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(length = 32672)
    private String content;
    private String speaker;

    @Column(name = "interact_type")
    private String interactType;
    private String uuid;
    /**
     * Primitive, so it is false whenever the builder leaves it unset.
     */
    private boolean regen;
    /**
     * A plain id with no JPA relation, so loading a sentence does not load its session.
     */
    private Long sessionId;

    private LocalDateTime createTime;
}
