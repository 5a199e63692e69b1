/*
 * Address breakdown bean with Lombok builder, accessors, both constructors and toString, nesting
 * street, business-area, building and neighborhood objects.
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
public class AddressComponent {
    /**
     * city is held as a list of strings, while province and district are single strings.
     */
    private List<String> city;
    private String province;
    private String adcode;
    private String district;
    private String towncode;
    private StreetNumber streetNumber;
    private String country;
    private String township;
    private List<BusinessAreas> businessAreas;
    private Building building;
    private Neighborhood neighborhood;
    private String citycode;
}
