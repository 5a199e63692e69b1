/*
 * JPA entity for the device_tool table, whose id the database assigns on insert. Display and model
 * names map to snake_case columns. Description and parameters are declared with length 16384
 * instead of the JPA default of 255, and a schema generated from this entity uses that length.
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
@Table(name = "device_tool")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DeviceToolPo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "display_name")
    private String displayName;
    @Column(name = "model_name")
    private String modelName;
    @Column(length = 16384)
    private String description;
    @Column(length = 16384)
    private String parameters;
}
