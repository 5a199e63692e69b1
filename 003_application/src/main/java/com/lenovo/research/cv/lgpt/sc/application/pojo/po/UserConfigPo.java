/*
 * JPA entity for the user_config table, holding one key-value pair per row tied to a user id given
 * as a string. The entity declares no unique constraint on the user and key, so several rows may
 * share both.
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
@Table(name = "user_config")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class UserConfigPo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "user_id")
    private String userId;
    /**
     * KEY is reserved in Derby, hence the column name.
     */
    @Column(name = "config_key")
    private String key;
    private String value;
}
