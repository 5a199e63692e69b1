/*
 * JPA entity mapped to the document table, with Lombok supplying constructors, builder, accessors,
 * equals, hashCode and toString over every field. Each row stores a file's location, derived
 * paths, labels, keywords, status, timestamps, checksum and error text.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.po;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.time.LocalDateTime;

/**
 * The unique key on folder and file_name lets one file name appear in several folders but only
 * once per folder; saving a second row with the same pair fails at the database.
 */
@Entity
@Table(name = "document",
        uniqueConstraints = @UniqueConstraint(
                name = "uk_folder_fileName",
                columnNames = {"folder", "file_name"}
        ))
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ToString
public class DocumentPo {
    // The database assigns the id on insert, so it stays null until the entity is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String folder;
    @Column(name = "file_name")
    private String fileName;
    @Column(name = "target_path")
    private String targetPath;
    @Column(name = "preview_path")
    private String previewPath;
    private String labels;
    private String owner;
    @Column(name = "doc_name", length = 2000)
    private String docName;
    @Column(length = 1024)
    private String keywords;
    // Widened column lengths let long keyword features be stored without truncation.
    @Column(name = "keywords_feature", length = 16384)
    private String keywordFeature;
    private String status;
    @Column(name = "link_last_edit_time")
    private LocalDateTime linkLastEditTime;
    @Column(name = "target_last_edit_time")
    private LocalDateTime targetLastEditTime;
    @Column(name = "create_time")
    private LocalDateTime createTime;
    @Column(name = "edit_time")
    private LocalDateTime editTime;
    @Column(name = "file_md5")
    private String fileMd5;
    // Primitive int, so a row built without a priority gets 0, never null.
    private int priority;
    @Column(name = "error_description")
    private String errorDescription;
}
