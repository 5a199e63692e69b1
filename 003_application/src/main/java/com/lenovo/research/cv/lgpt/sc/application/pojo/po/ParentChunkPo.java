/*
 * Maps one row of the parent_chunk table through JPA: a chunk of text with its document id, chunk
 * number, bounding-box string and timestamp.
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

@Data
@Builder
@Entity
@Table(name = "parent_chunk")
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ParentChunkPo {
    /**
     * Left null when building a new chunk; the database identity column assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The length sets the column size in a schema generated from this mapping; bbox uses the same
     * limit.
     */
    @Column(length = 16384)
    private String text;

    @Column(name = "date_time")
    private LocalDateTime datetime;

    /**
     * Stored as a plain id rather than a JPA relation, so no join or cascade reaches the document.
     */
    @Column(name = "document_id")
    private Long documentId;

    @Column(name = "chunk_number")
    private Integer chunkNum;

    @Column(name = "b_box", length = 16384)
    private String bbox;
}
