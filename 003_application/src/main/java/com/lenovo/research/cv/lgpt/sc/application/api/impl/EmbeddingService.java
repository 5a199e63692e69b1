/*
 * Client for a remote NLP service at a configured endpoint: it fetches the embedding of one
 * sentence, asks the service to split a document into parent and child chunks, checks the
 * service's health and cancels a running parse. The embedding, health and cancel calls go through
 * RestTemplate. The parse call goes through WebClient and blocks until the result arrives. The
 * embedding and parse methods carry annotations naming the ME5S and NLP models. The only state
 * shared between calls is the injected clients and endpoint config.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.impl;

import com.lenovo.research.cv.lgpt.sc.application.annotation.LoadModel;
import com.lenovo.research.cv.lgpt.sc.application.annotation.LoadModels;
import com.lenovo.research.cv.lgpt.sc.application.api.IEmbeddingService;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.EmbeddingResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.FileParseResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.NlpServiceHealthCheckResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.StopParseResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.TextEmbeddingRequest;
import com.lenovo.research.cv.lgpt.sc.application.config.EndpointConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;


@Service
@RequiredArgsConstructor
@Slf4j
public class EmbeddingService implements IEmbeddingService {

    /**
     * Sent as the "chunk_size" form field of the parse request; the parent size below is sent as
     * "parent_chunk_size" and is twice this value.
     */
    private static final int CHILD_CHUNK_SIZE = 128;
    private static final int PARENT_CHUNK_SIZE = 256;
    private final RestTemplate restTemplate;
    private final WebClient webClient;

    /**
     * Reads the channel with a single read call into a buffer sized to the channel, and returns
     * the buffer's backing array; an IOException becomes DOCUMENT_READ_FAILED.
     */
    private static byte[] readBytesByChannel(FileChannel channel) {
        try {
            ByteBuffer allocate = ByteBuffer.allocate((int) channel.size());
            channel.read(allocate);
            return allocate.array();
        } catch (IOException e) {
            throw new ApplicationBaseException(ExceptionEnum.DOCUMENT_READ_FAILED, e);
        }
    }

    @Autowired
    private LocationService locationService;
    @Autowired
    private EndpointConfig endpointConfig;

    @Override
    @LoadModels(value = {@LoadModel(modelName = ModelName.ME5S), @LoadModel(modelName = ModelName.NLP)})
    public List<Float> getSentenceEmbedding(String sentence) {
        log.debug("Get embedding of sentence:{}", sentence);
        // Wraps the sentence as a one-element text list; every other field is an empty string or
        // empty list, except docName set to "def".
        TextEmbeddingRequest emb = TextEmbeddingRequest.builder()
                .texts(Collections.singletonList(sentence))
                .splitMethod("")
                .separator("")
                .separators(new ArrayList<>())
                .docName("def").model("")
                .build();
        //构建请求头，指定为 JSON 格式
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        //定义请求实体
        HttpEntity requestEntity = new HttpEntity(emb, headers);
        //exchange 方法允许以指定方式调度请求并处理响应，适用于支持多种 HTTP 方法的通用场景
        ResponseEntity<EmbeddingResponse> response = restTemplate.exchange(endpointConfig.nlpServiceEndpoint + "/embedding",
                HttpMethod.POST, requestEntity, EmbeddingResponse.class);
        // A null response body raises PARSE_FILE_RESPONSE_ERROR and a null emb list raises
        // PARSE_FILE_RESPONSE_EMPTY; otherwise the first vector is returned, matching the single
        // text sent.
        return Optional.ofNullable(response.getBody())
                .map(item -> Optional.ofNullable(item.getEmb()).map(embList -> embList.get(0))
                        .orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.PARSE_FILE_RESPONSE_EMPTY)))
                .orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.PARSE_FILE_RESPONSE_ERROR));
    }


    //每1秒重试一次，最大重试次数为5
    @Retryable(maxAttempts = 5, backoff = @Backoff(delay = 1000, multiplier = 1))
    @Override
    @LoadModels(value = {@LoadModel(modelName = ModelName.ME5S), @LoadModel(modelName = ModelName.NLP)})
    public FileParseResponse parsePdfFile(String targetFilePath) {
        // The path string itself is sent as the "file" form field, so the service must be able to
        // resolve that path. A 4xx or 5xx status reads the body, defaulting to "" when it is
        // absent, into an HTTP_4XX_ERROR or HTTP_5XX_ERROR exception. onErrorMap then wraps every
        // error, including those two, as DOCUMENT_PARSE_INTERFACE_ERROR with the original as its
        // cause. block() waits for the result and returns null if the body is empty.
        return webClient.post()
                .uri(endpointConfig.nlpServiceEndpoint + "/api/v1/knowledge/parse")
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters
                        .fromFormData("file", targetFilePath)
                        .with("parent_chunk_size", String.valueOf(PARENT_CHUNK_SIZE))
                        .with("chunk_size", String.valueOf(CHILD_CHUNK_SIZE))
                )
                .retrieve()
                .onStatus(HttpStatusCode::is4xxClientError, response ->
                        response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(ExceptionEnum.HTTP_4XX_ERROR, body))
                )
                .onStatus(HttpStatusCode::is5xxServerError, response ->
                        response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(ExceptionEnum.HTTP_5XX_ERROR, body))
                )
                .bodyToMono(FileParseResponse.class)
                .onErrorMap(e -> new ApplicationBaseException(ExceptionEnum.DOCUMENT_PARSE_INTERFACE_ERROR, e))
                .filter(Objects::nonNull)
                .block();
    }



    @Override
    public boolean heathCheck() {
        // Kept outside the try so that only the request itself is guarded.
        ResponseEntity<NlpServiceHealthCheckResponse> response;
        try {
            response = restTemplate.exchange(endpointConfig.nlpServiceEndpoint + "/api/v1/heath-check",
                    HttpMethod.GET, HttpEntity.EMPTY, NlpServiceHealthCheckResponse.class);
        } catch (Exception e) {
            log.error("nlp service heath check failed:{}", e.toString());
            return false;
        }
        // Healthy only when the body's status field equals 200. A null body throws
        // NullPointerException here, because this line is outside the try.
        return Objects.requireNonNull(response.getBody()).getStatus()==200;
    }


    @Override
    public void stopParse() {
        //构建请求头，指定为 JSON 格式
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        //定义请求实体
        HttpEntity requestEntity = new HttpEntity(headers);
        //exchange 方法允许以指定方式调度请求并处理响应，适用于支持多种 HTTP 方法的通用场景
        ResponseEntity<StopParseResponse> response = restTemplate.exchange(endpointConfig.nlpServiceEndpoint + "/api/v1/cancel",
                HttpMethod.GET, requestEntity, StopParseResponse.class);
        // Success needs both a 2xx HTTP status and a body whose status field is 0. For example, a
        // 200 response with status 1, or with no body, still raises STOP_PARSING_FAILED, and so
        // does any non-2xx status.
        if (response.getStatusCode().is2xxSuccessful()) {
            Optional.ofNullable(response.getBody())
                    .map(StopParseResponse::getStatus)
                    .filter(i -> i == 0).orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.STOP_PARSING_FAILED));
        } else {
            throw new ApplicationBaseException(ExceptionEnum.STOP_PARSING_FAILED);
        }
    }
}
