/*
 * Lombok bean for one business area, holding id, name and location strings.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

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
public class BusinessAreas {
    /**
     * location is a plain String here, not split into separate coordinates.
     */
    private String location;
    private String name;
    private String id;
}
