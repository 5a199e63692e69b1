package com.lenovo.research.cv.lgpt.sc.application.api.dto;

/**
 * No accessors are declared, so these fields are reachable only inside this class.
 */
public class StreetNumber {
    /** Street number */
    private String number;

    /** Encoding location */
    private String location;

    /** Direction relative to geocode position */
    private String direction;

    /** Distance from geocode position */
    private String distance;

    /** Street name */
    private String street;


}
