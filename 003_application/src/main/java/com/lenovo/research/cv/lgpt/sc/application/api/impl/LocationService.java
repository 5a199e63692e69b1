/*
 * Turns a longitude/latitude pair into a formatted address by calling a reverse-geocoding web API
 * through an injected WebClient and blocking for the reply. HTTP 4xx and 5xx replies become
 * application exceptions carrying the response body. The final error mapping then wraps any
 * failure, including those, as a location-interface error.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.impl;

import com.lenovo.research.cv.lgpt.sc.application.api.ILocationService;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.LocationResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.ReGeoCode;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;


@Service
public class LocationService implements ILocationService {

    private static final Logger log = LoggerFactory.getLogger(LocationService.class);

    @Autowired
    private WebClient webClient;
    /**
     * Base URL for the geocoding API; the property overrides the built-in default.
     */
    @Value("${location.endpoint:https://restapi.amap.com/v3}")
    private String locationServiceEndpoint;

    /**
     * API key appended as a query parameter to every request; the default applies when the
     * property is unset.
     */
    @Value("${location.service.key:YOUR_AMAP_API_KEY}")
    private String key;
    /**
     * 使用高德地图web api，对经纬度地址转换
     * */
    @Override
    public String getAddressByLocation(double longitude, double latitude) {

        // The URI is concatenated unencoded, longitude before latitude: 116.48 and 39.99 give
        // location=116.48,39.99. block() holds the calling thread until the reply or an error
        // arrives. An empty reply, or a missing regeocode or address field, yields "".
        LocationResponse response = webClient.get()
                .uri(locationServiceEndpoint + "/geocode/regeo?key=" + key + "&location=" + longitude + "," + latitude)
                .retrieve()
                .onStatus(
                        HttpStatusCode::is4xxClientError,
                        res -> res.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(ExceptionEnum.HTTP_4XX_ERROR, body))
                )
                .onStatus(
                        HttpStatusCode::is5xxServerError,
                        res -> res.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(ExceptionEnum.HTTP_5XX_ERROR, body))
                )
                .bodyToMono(LocationResponse.class)
                .onErrorMap(e -> new ApplicationBaseException(ExceptionEnum.GPS_LOCATION_INTERFACE_ERROR, e))
                .block();
        //解析请求响应结果
        return Optional.ofNullable(response)
                .map(LocationResponse::getReGeoCode)
                .map(ReGeoCode::getFormattedAddress)
                .orElse("");

    }
}
