package com.lenovo.research.cv.lgpt.sc.application.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EndpointConfig {
    @Value("${model.service.url:http://127.0.0.1:}${model.service.http.port}")
    public String modelServiceEndpoint;

    @Value("${nlp.service.url:http://127.0.0.1:}${nlp.service.http.port}")
    public String nlpServiceEndpoint;

}
