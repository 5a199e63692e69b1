/*
 * Maps one row of the picture table through JPA: a picture's document id and name, coordinates,
 * capture time and feature string.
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
@Table(name = "picture")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PicturePo {
    /**
     * Left null for new pictures; the identity column fills it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long documentId;
    private Double longitude;
    private Double latitude;
    /**
     * Features are kept as one string of up to 16384 characters.
     */
    @Column(length = 16384)
    private String feature;
    private LocalDateTime dateTaken;
    @Column(name = "doc_name")
    private String docName;
}
