package com.lenovo.research.cv.lgpt.sc.application.api;

/**
 * Turns a coordinate pair into an address string.
 */
public interface ILocationService {


    /**
     * Longitude comes first, then latitude; swapping them still compiles.
     */
    String getAddressByLocation(double longitude, double latitude);
}
