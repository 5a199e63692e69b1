/*
 * JPA entity for the model_call_record table, holding one row per call with an identity id
 * assigned on insert. Each row stores its begin and end as LocalDateTime values. The models are
 * kept in a single string column rather than a joined table, so one row can name any number of
 * them.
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
@Table(name = "model_call_record")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ModelCallRecordPo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The names of the models of one call, joined by commas.
     */
    @Column(name = "model_names")
    private String modelNames;
    @Column(name = "begin_time")
    private LocalDateTime beginTime;
    @Column(name = "end_time")
    private LocalDateTime endTime;
}
