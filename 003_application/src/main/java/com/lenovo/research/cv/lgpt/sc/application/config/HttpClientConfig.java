/*
 * Provides two independent HTTP client beans: a blocking RestTemplate on Apache HttpComponents and
 * a reactive WebClient on Reactor Netty, each with its own limits.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

@Configuration
public class HttpClientConfig {
    private static final Logger log = LoggerFactory.getLogger(HttpClientConfig.class);

    @Bean
    public RestTemplate restTemplate() {
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        // Only the connect timeout is set, to 5000 ms; the read timeout stays at the factory
        // default.
        factory.setConnectTimeout(5000);
        return new RestTemplate(factory);
    }

    @Bean
    public WebClient webClient() {
        HttpClient httpClient = HttpClient.create()
                .responseTimeout(Duration.ofSeconds(300));

        ReactorClientHttpConnector connector = new ReactorClientHttpConnector(httpClient);

        // 16 * 1024 * 1024 = 16,777,216 bytes. Bodies that the default codecs buffer in memory
        // fail with an error once they exceed this size.
        int size = 16 * 1024 * 1024;
        ExchangeStrategies strategies = ExchangeStrategies.builder()
                .codecs(codecs -> codecs.defaultCodecs().maxInMemorySize(size))
                .build();
        return WebClient.builder()
                .clientConnector(connector)
                .exchangeStrategies(strategies)
                .build();
    }
}
