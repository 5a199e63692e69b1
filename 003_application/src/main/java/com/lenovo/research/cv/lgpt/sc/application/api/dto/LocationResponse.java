/*
 * Holds a reverse geocoding reply: status, info, an info code and the nested regeocode result,
 * which Jackson maps from the keys regeocode and infocode onto camel-case fields.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor
public class LocationResponse {
    private String status;

    @JsonProperty(value = "regeocode")
    private ReGeoCode reGeoCode;

    private String info;

    @JsonProperty(value = "infocode")
    private String infoCode;

    /**
     * Needed because the all-arguments constructor removes Java's default one; it gives an empty
     * object whose fields are then filled through the setters.
     */
    public LocationResponse() {

    }

    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty(value = "regeocode")
    public void setReGeoCode(ReGeoCode reGeoCode) {
        this.reGeoCode = reGeoCode;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @JsonProperty(value = "infocode")
    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    public String getStatus() {
        return status;
    }

    public ReGeoCode getReGeoCode() {
        return reGeoCode;
    }

    public String getInfo() {
        return info;
    }

    public String getInfoCode() {
        return infoCode;
    }

}
