/*
 * JPA entity for the document_group table. parent_id holds another group's id as a plain Long, not
 * a mapped relation, so nothing in the entity loads the parent or checks that it exists.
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

@Entity
@Table(name = "document_group")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class GroupPo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    @Column(name = "parent_id")
    private Long parentId;
}
