package com.lenovo.research.cv.lgpt.sc.application.api;

/**
 * Turns a coordinate pair into an address string.
 */
public interface ILocationService {


    /**
     * Latitude comes first, then longitude; swapping them still compiles.
     */
    String getAddressByLocation(double lat, double lon);
}
