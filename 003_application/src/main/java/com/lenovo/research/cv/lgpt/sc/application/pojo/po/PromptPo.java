/*
 * JPA entity for the prompt table, holding only an identity id and a name. The name column takes
 * its default name and length from JPA, and Prompt is the domain form of this entity.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.po;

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
@Table(name = "prompt")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PromptPo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
}
