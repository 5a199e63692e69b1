/*
 * Lombok bean for building data with a builder, accessors, both constructors and toString.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Building {
    /**
     * name and type are both string lists, not single values.
     */
    private List<String> name;

    private List<String> type;
}
