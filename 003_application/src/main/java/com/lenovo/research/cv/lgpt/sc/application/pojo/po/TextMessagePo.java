/*
 * JPA entity stored in the text_message table, one row per text chunk holding its text, feature
 * string, group JSON, bounding box, page, chunk number and keywords, plus links to a document and
 * a parent row. Lombok supplies the accessors, constructors and builder, and clone gives a
 * field-by-field copy.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.po;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.time.LocalDateTime;

@Table(name = "text_message")
@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TextMessagePo implements Cloneable {

    /**
     * The database identity column assigns the id on insert, so it is null on a new instance until
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(length = 16384)
    private String feature;
    @Column(length = 16384)
    private String text;
    @Column(name = "group_json", length = 4096)
    private String groupJson;
    @Column(name = "date_time")
    private LocalDateTime datetime;
    @Column(name = "doc_name")
    private String docName;

    @Column(length = 4096)
    private String attribute;

    @Column(name = "vector_shard")
    private String vectorShard;
    @Column(name = "document_id")
    private Long documentId;

    @Column(name = "b_box", length = 16384)
    private String bbox;

    private Integer page;

    @Column(name = "chunk_number")
    private Integer chunkNum;
    @Column(name = "chunk_keywords", length = 2000)
    private String chunkKeywords;
    @Column(length = 2147483647)
    @Lob
    private String properties;
    private String extension;
    @Column(name="parent_id")
    private Long parentId;

    @Column(name= "language_type")
    private String languageType;

    /**
     * Object.clone copies the fields shallowly, but every field is an immutable type, so the copy
     * shares no mutable state. It does keep the same id.
     */
    @Override
    public TextMessagePo clone() throws CloneNotSupportedException {
        return (TextMessagePo) super.clone();
    }
}
