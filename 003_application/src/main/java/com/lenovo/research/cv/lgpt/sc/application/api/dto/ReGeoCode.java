/*
 * Holds an AddressComponent and a formatted address string; Jackson binds the latter from the JSON
 * key formatted_address, and Lombok adds builder and accessors.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ReGeoCode {
    private AddressComponent addressComponent;
    @JsonProperty("formatted_address")
    private String formattedAddress;
}
