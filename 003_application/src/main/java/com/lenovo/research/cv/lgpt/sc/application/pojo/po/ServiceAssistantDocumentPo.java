/*
 * JPA entity for the service_assistant_document table. content is declared with length 32672,
 * while title keeps the default. create_time records a LocalDateTime that the domain
 * ServiceAssistantDocument does not carry, and that class has a features list with no column here.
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
@Table(name = "service_assistant_document")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ServiceAssistantDocumentPo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String title;
    @Column(length = 32672)
    private String content;
    @Column(name = "sequence_number")
    private String sequenceNumber;
    @Column(name = "create_time")
    private LocalDateTime createTime;
}
