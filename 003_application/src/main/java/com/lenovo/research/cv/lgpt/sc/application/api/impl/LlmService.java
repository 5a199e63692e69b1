/*
 * Client for a model service over HTTP. It covers language-model answers (streamed or whole),
 * token counts, intent queries, CLIP image and text embeddings, and ME5S sentence embeddings. Most
 * calls use the reactive WebClient and block for one result, while the sentence embeddings go
 * through RestTemplate. An LLM call builds its prompt in getLlmRequest from three templates.
 * checkMaxToken then trims the caller's history in place, asking the service for a token count
 * each round until the prompt fits. Two shared session counters decide whether the model service
 * is told to restart its session.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.impl;

import com.lenovo.research.cv.lgpt.sc.application.annotation.LoadModel;
import com.lenovo.research.cv.lgpt.sc.application.api.ILlmService;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.AnswerResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.EmbeddingModelResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.IntentQueryRequest;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.IntentQueryResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.LlmRequest;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.LlmRequestAuth;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.LlmResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.LlmStopResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.PictureFeatureDto;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.PictureInfoDto;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.PictureParseResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.TextEmbeddingModelRequest;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.TokenCountRequest;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.TokenCountResponse;
import com.lenovo.research.cv.lgpt.sc.application.config.EndpointConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.InteractPhrase;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SessionConfig;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TemplateType;
import com.lenovo.research.cv.lgpt.sc.application.util.JsonUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.PictureUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.TemplateUtil;

import java.io.File;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import static com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum.DOCUMENT_PARSE_INTERFACE_ERROR;
import static com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum.GET_ANSWER_INTERFACE_ERROR;
import static com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum.HTTP_4XX_ERROR;
import static com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum.HTTP_5XX_ERROR;
import static com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum.LLM_STREAM_INTERFACE_ERROR;
import static com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum.MAX_TOKEN_EXCEED;
import static com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum.MODEL_SERVICE_REQUEST_FAILED;
import static com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum.PARSE_FILE_RESPONSE_ERROR;

/**
 * Service bean whose only mutable inputs are the injected beans. The two session counters are read
 * here but never written, so whatever updates them lives outside this class.
 */
@Service
@Slf4j
public class LlmService implements ILlmService {
    /**
     * web client.
     */
    @Autowired
    private WebClient webClient;

    /**
     * previous session id.
     */
    @Autowired
    private AtomicLong previousSessionId;

    /**
     * current session id.
     */
    @Autowired
    private AtomicLong currentSessionId;

    /**
     * rest template.
     */
    @Autowired
    private RestTemplate restTemplate;

    /**
     * endpoint config.
     */
    @Autowired
    private EndpointConfig endpointConfig;

    /**
     * llm url.
     */
    @Value("${llm.endpoint:http://localhost}:${model.service.http.port}${llm.url:/app/v1/infer/llm}")
    private String llmEndpoint;

    /**
     * me5s url.
     */
    @Value("${llm.endpoint:http://localhost}:${model.service.http.port}${me5s.url:/app/v1/infer/me5s}")
    private String me5sEndpoint;

    /**
     * Streams an answer for the final turn, so the request carries isAnswer and isMiddle set and
     * isQuestion clear. Each chunk becomes either an answer map with "answer" and "stop" keys, or,
     * when the chunk has a non-blank cipher, a map of cipher, query and timestamp. Any error,
     * including the wrapped one, is swallowed by the last step: the subscriber gets a single
     * {"stop": true} map and the stream completes instead of failing. Map.of rejects null values,
     * so a chunk with null content also ends the stream this way.
     */
    @SuppressWarnings("unchecked")
    @Override
    @LoadModel(modelName = ModelName.LLM)
    public Flux<Map<String, Object>> getStreamAnswer(SessionConfig sessionConfig, TemplateType multiTurn,
        TemplateType promptType, LinkedList<Pair<String, String>> history, Boolean regen, LlmRequestAuth auth,
        String... questions) {
        log.debug("Get questions:\n{}", String.join("\n", questions));
        // Building the request trims the caller's history list in place when the prompt is over
        // the token limit, and makes at least one blocking token-count call before streaming
        // starts.
        final LlmRequest request = getLlmRequest(sessionConfig, multiTurn, promptType, InteractPhrase.LAST, history, regen,
            questions);
        // Auth is set after the builder call because getLlmRequest does not take it.
        request.setAuth(auth);
        log.debug("Send request: {}", JsonUtil.toJson(request));
        return getResponseSpec(request, "/chunked").bodyToFlux(AnswerResponse.class)
                .doOnError(e -> log.error("get exception during stream", e))
                .onErrorMap(e -> new ApplicationBaseException(LLM_STREAM_INTERFACE_ERROR, e))
                .doOnNext(item -> log.debug("Get response item: {}", item))
                .<Map<String, Object>>map(r -> StringUtils.isBlank(r.getCipher()) ?
                        Map.of("answer", r.getContent(), "stop", r.isStop()) :
                        Map.of("cipher", r.getCipher(), "query", r.getQuery(), "timestamp", r.getTimestamp()))
                .onErrorReturn(Map.of("stop", true));
    }

    @Override
    public Boolean stopResponse() {
        // PATCH with no body. A 4xx or 5xx reply is turned into an ApplicationBaseException
        // carrying the reply body, or "" when the body is empty.
        LlmStopResponse resp = webClient.patch()
                .uri(endpointConfig.modelServiceEndpoint + "/app/v1/infer/llm/stop")
                .retrieve()
                .onStatus(HttpStatusCode::is4xxClientError,
                    response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_4XX_ERROR, body)))
                .onStatus(HttpStatusCode::is5xxServerError,
                    response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_5XX_ERROR, body)))
                .bodyToMono(LlmStopResponse.class)
                .block();
        // Returns true only when the service answers code 0. Any other code, or a missing body,
        // throws MODEL_SERVICE_REQUEST_FAILED, so this method never returns false.
        return Optional.ofNullable(resp).filter(i -> i.getCode() == 0).map(i -> true)
                .orElseThrow(() -> new ApplicationBaseException(MODEL_SERVICE_REQUEST_FAILED,
                        resp == null ? "Unknown reason" : resp.getMessage()));
    }

    /**
     * Single blocking completion for a middle turn. It uses the BASE_HOT template and passes no
     * history, so checkMaxToken cannot trim anything and throws MAX_TOKEN_EXCEED at once if the
     * prompt alone is too long.
     */
    @Override
    @LoadModel(modelName = ModelName.LLM)
    public String getFullAnswer(SessionConfig sessionConfig, TemplateType promptType, Boolean regen, LlmRequestAuth auth,
                                String... questions) {
        log.info("begin map phase");
        final LlmRequest request =
                getLlmRequest(sessionConfig, TemplateType.BASE_HOT, promptType, InteractPhrase.MIDDLE, null, regen,
                        questions);
        request.setAuth(auth);

        // Every failure, including the HTTP status exceptions from getResponseSpec, is rewrapped
        // as GET_ANSWER_INTERFACE_ERROR. An empty body leaves block() returning null.
        LlmResponse response = getResponseSpec(request, "/completion").bodyToMono(LlmResponse.class).filter(Objects::nonNull)
                .onErrorMap(e -> new ApplicationBaseException(GET_ANSWER_INTERFACE_ERROR, e))
                .block();

        // A null response or a non-zero code throws, and the message falls back to "Unknown
        // reason" when there is no response at all.
        return Optional.ofNullable(response).filter(i -> i.getCode() == 0).map(LlmResponse::getContent)
                .orElseThrow(() -> new ApplicationBaseException(MODEL_SERVICE_REQUEST_FAILED,
                        response == null ? "Unknown reason" : response.getMessage()));
    }

    /**
     * Asks the model service how many tokens the prompt text takes. checkMaxToken calls this once
     * up front and up to twice per trimming round, so each call costs a blocking round trip.
     */
    @Override
    public Integer getTokenCount(String question) {
        TokenCountRequest request = TokenCountRequest.builder().prompt(question).build();
        TokenCountResponse resp = webClient.patch()
                .uri(endpointConfig.modelServiceEndpoint + "/app/v1/infer/llm/token")
                .contentType(MediaType.APPLICATION_JSON)
                .body(Mono.just(request), LlmRequest.class)
                .retrieve()
                .onStatus(HttpStatusCode::is4xxClientError,
                    response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_4XX_ERROR, body)))
                .onStatus(HttpStatusCode::is5xxServerError,
                    response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_5XX_ERROR, body)))
                .bodyToMono(TokenCountResponse.class)
                .block();
        // The count is returned only for code 0; otherwise MODEL_SERVICE_REQUEST_FAILED is thrown.
        return Optional.ofNullable(resp).filter(i -> i.getCode() == 0).map(TokenCountResponse::getTokenNum)
                .orElseThrow(() -> new ApplicationBaseException(MODEL_SERVICE_REQUEST_FAILED,
                        resp == null ? "Unknown reason" : resp.getMessage()));
    }

    @Override
    @LoadModel(modelName = ModelName.ME5S)
    public IntentQueryResponse getIntent(String question) {
        // The service takes a batch, so the single question is wrapped in a one-element array.
        IntentQueryRequest request = IntentQueryRequest.builder().batchTextArray(new String[]{question}).build();
        IntentQueryResponse resp = webClient.post()
                .uri(endpointConfig.modelServiceEndpoint + "/app/v1/infer/me5s/query")
                .contentType(MediaType.APPLICATION_JSON)
                .body(Mono.just(request), IntentQueryRequest.class)
                .retrieve()
                .onStatus(HttpStatusCode::is4xxClientError,
                    response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_4XX_ERROR, body)))
                .onStatus(HttpStatusCode::is5xxServerError,
                    response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_5XX_ERROR, body)))
                .bodyToMono(IntentQueryResponse.class)
                .block();
        // The Optional result is discarded; this line only throws when the response is missing or
        // its code is not 0, and the full response is then returned unchanged.
        Optional.ofNullable(resp).filter(i -> i.getCode() == 0)
                .orElseThrow(() -> new ApplicationBaseException(MODEL_SERVICE_REQUEST_FAILED,
                        resp == null ? "Unknown reason" : resp.getMessage()));
        return resp;
    }

    /**
     * Spring Retry runs this up to five times in all, with a fixed one-second pause between
     * attempts because the multiplier is 1. Local metadata is read with PictureUtil before the
     * remote call, so a retry reads the file again.
     */
    @Override
    @LoadModel(modelName = ModelName.CLIP_IMAGE)
    @Retryable(maxAttempts = 5, backoff = @Backoff(delay = 1000, multiplier = 1))
    public PictureParseResponse parsePictureFile(String filePath) {
        // The feature DTO collects the target path, the file's own metadata, and the embeddings
        // from the service, and is then attached to the returned response.
        PictureFeatureDto pictureFeatureDto = PictureFeatureDto.builder().targetPath(Path.of(filePath)).build();
        PictureInfoDto pictureInfoDto = PictureUtil.getPictureInfo(new File(filePath));
        pictureFeatureDto.setLatitude(pictureInfoDto.getLatitude());
        pictureFeatureDto.setLongitude(pictureInfoDto.getLongitude());
        pictureFeatureDto.setDocName(pictureInfoDto.getName());
        pictureFeatureDto.setDateTaken(pictureInfoDto.getDateTaken());

        HashMap<String, String> bodyBuilder = new HashMap<>();
        // Only the path string is sent under "image", not the file bytes.
        bodyBuilder.put("image", filePath);

        // An HTTP or decoding error becomes DOCUMENT_PARSE_INTERFACE_ERROR, which lets the retry
        // run. An empty body makes block() return null and throws PARSE_FILE_RESPONSE_ERROR
        // instead.
        PictureParseResponse pictureParseResponse = Optional.ofNullable(webClient.post()
                .uri(endpointConfig.modelServiceEndpoint + "/app/v1/infer/clip/image_completion")
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(bodyBuilder))
                .retrieve()
                .onStatus(HttpStatusCode::is4xxClientError,
                        response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_4XX_ERROR, body)))
                .onStatus(HttpStatusCode::is5xxServerError,
                        response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_5XX_ERROR, body)))
                .bodyToMono(PictureParseResponse.class)
                .onErrorMap(e -> new ApplicationBaseException(DOCUMENT_PARSE_INTERFACE_ERROR, e))
                .filter(Objects::nonNull)
                .block())
                .orElseThrow(() -> new ApplicationBaseException(PARSE_FILE_RESPONSE_ERROR));

        // Both the image and the text embedding from the reply are copied into the DTO before it
        // is attached, so callers can read them from either object.
        pictureFeatureDto.setEmb(pictureParseResponse.getEmbImage());
        pictureFeatureDto.setTextEmb(pictureParseResponse.getEmbText());
        pictureParseResponse.setPictureFeatureDto(pictureFeatureDto);

        return pictureParseResponse;
    }

    /**
     * Embeds free text with the CLIP text endpoint so it can be compared with image embeddings.
     * The reply uses the same response type as images, and only its text embedding is returned.
     */
    @Override
    @LoadModel(modelName = ModelName.CLIP_TEXT)
    public List<Float> embPictureText(String pictureText) {
        HashMap<String, String> bodyBuilder = new HashMap<>();
        // The text goes under the key "text", where the image endpoint uses "image".
        bodyBuilder.put("text", pictureText);
        PictureParseResponse pictureParseResponse = Optional.ofNullable(webClient.post()
                .uri(endpointConfig.modelServiceEndpoint + "/app/v1/infer/clip/text_completion")
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(bodyBuilder))
                .retrieve()
                .onStatus(HttpStatusCode::is4xxClientError,
                        response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_4XX_ERROR, body)))
                .onStatus(HttpStatusCode::is5xxServerError,
                        response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_5XX_ERROR, body)))
                .bodyToMono(PictureParseResponse.class)
                .onErrorMap(e -> new ApplicationBaseException(DOCUMENT_PARSE_INTERFACE_ERROR, e))
                .filter(Objects::nonNull)
                .block())
                .orElseThrow(() -> new ApplicationBaseException(PARSE_FILE_RESPONSE_ERROR));
        return pictureParseResponse.getEmbText();
    }


    /**
     * Synchronous call through RestTemplate that sends a one-item list and returns the first
     * vector of the reply.
     */
    @Override
    @LoadModel(modelName = ModelName.ME5S)
    public List<Float> getSentenceEmbedding(String sentence) {
        log.debug("Get embedding of sentence:{}", sentence);
        TextEmbeddingModelRequest emb = TextEmbeddingModelRequest.builder().texts(Collections.singletonList(sentence)).build();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<TextEmbeddingModelRequest> requestEntity = new HttpEntity<>(emb,headers);
        final ResponseEntity<EmbeddingModelResponse> response = restTemplate.exchange(
                endpointConfig.modelServiceEndpoint + "/app/v1/infer/me5s/completion",
                HttpMethod.POST,
                requestEntity,
                EmbeddingModelResponse.class);
        // A null body throws PARSE_FILE_RESPONSE_ERROR and a null embedding list throws
        // PARSE_FILE_RESPONSE_EMPTY. An empty list makes get(0) throw IndexOutOfBoundsException.
        return Optional.ofNullable(response.getBody()).map(item -> Optional.ofNullable(item.getEmb()).map(embList -> embList.get(0))
                        .orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.PARSE_FILE_RESPONSE_EMPTY)))
                .orElseThrow(() -> new ApplicationBaseException(PARSE_FILE_RESPONSE_ERROR));


    }

    /**
     * Batch form of getSentenceEmbedding that returns the service's list of vectors as received.
     * It uses the same null handling but does not index into the list.
     */
    @Override
    @LoadModel(modelName = ModelName.ME5S)
    public List<List<Float>> getAllSentenceEmbedding(List<String> sentences) {
        log.debug("Get embedding of sentence:{}", sentences);
        TextEmbeddingModelRequest emb = TextEmbeddingModelRequest.builder().texts(sentences).build();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<TextEmbeddingModelRequest> requestEntity = new HttpEntity<>(emb,headers);
        final ResponseEntity<EmbeddingModelResponse> response = restTemplate.exchange(
                endpointConfig.modelServiceEndpoint + "/app/v1/infer/me5s/completion",
                HttpMethod.POST,
                requestEntity,
                EmbeddingModelResponse.class);
        return Optional.ofNullable(response.getBody()).map(item -> Optional.ofNullable(item.getEmb())
                        .orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.PARSE_FILE_RESPONSE_EMPTY)))
                .orElseThrow(() -> new ApplicationBaseException(PARSE_FILE_RESPONSE_ERROR));


    }

    /**
     * Builds the prompt text and the request flags. Phrase START sets only isQuestion, MIDDLE sets
     * only isMiddle, and LAST sets isAnswer and isMiddle. The history list passed in may be
     * shortened in place by checkMaxToken.
     */
    private LlmRequest getLlmRequest(SessionConfig sessionConfig, TemplateType multiTurn, TemplateType promptType,
                                     InteractPhrase phrase, LinkedList<Pair<String, String>> history, Boolean regen,
                                     String... questions) {
        String coldTemplate = TemplateUtil.getPromptTemplateByType(TemplateType.BASE_COLD);
        String prompt = TemplateUtil.getPromptTemplateByType(promptType);
        String hotTemplate = TemplateUtil.getPromptTemplateByType(multiTurn);
        // For the two general generation templates, ${history} is replaced by a newline before
        // history is filled in. History pairs therefore never reach the prompt, and trimming them
        // cannot lower the token count.
        if (promptType == TemplateType.GENERAL_GENERATION_PROMPT_TEMPLATE_CN ||
                promptType == TemplateType.GENERAL_GENERATION_PROMPT_TEMPLATE_EN
        ) {
            // history 和question 之间是\n
            hotTemplate = hotTemplate.replace("${history}", "\n");
        }
        String finalQuestion = getFinalQuestion(coldTemplate, hotTemplate, prompt, history, questions);
        // The returned prompt is the one that fits the limit, or MAX_TOKEN_EXCEED is thrown.
        finalQuestion = checkMaxToken(sessionConfig, history, questions, finalQuestion, coldTemplate, hotTemplate, prompt);

        log.debug("send request to llm with question:{}.",finalQuestion);
        boolean useCache = false;
        // With a kv-cache index, everything before the first occurrence of questions[0] is cut
        // off. For example, "System...User: hi" with question "hi" becomes "hi". If the question
        // is not found, the prompt stays whole but useCache is still set. questions must then have
        // at least one element.
        if (promptType.kvCacheIndex != -1){
            finalQuestion = removePrefix(finalQuestion, questions[0]);
            useCache = true;
        }

        // On regeneration a random seed and temperature 0.8 are sent; otherwise both stay null.
        Integer seed = regen ? new Random().nextInt() : null;
        Float temperature = regen ? 0.8F : null;
        log.debug("Send request with seed:{}", seed);
        return LlmRequest.builder()
                .prompt(finalQuestion)
                .userKvCache(useCache)
                .kvCacheIndex(promptType.kvCacheIndex)
                .isAnswer(phrase == InteractPhrase.LAST)
                .isMiddle(phrase != InteractPhrase.START)
                .isQuestion(phrase == InteractPhrase.START)
                .seed(seed)
                .restartSession(previousSessionId.get() != currentSessionId.get())
                .temperature(temperature)
                .build();
    }

    /**
     * Keeps the match itself: str "abcXYZ" with input "XYZ" gives "XYZ", and no match returns str
     * unchanged.
     */
    private String removePrefix(String str, String input) {
        int index = str.indexOf(input);
        if (index != -1) {
            return str.substring(index);
        } else {
            return str;
        }
    }
    /**
     * Each history pair fills the cold template, with the question as {0} and the answer as {1}.
     * The question strings become the arguments of the prompt template, and the result replaces
     * ${question} in the hot template. The question is substituted before ${history}, so a
     * question containing "${history}" would also be replaced. MessageFormat treats single quotes
     * in a template as quoting, so apostrophes in templates must be doubled.
     */
    @NotNull
    private static String getFinalQuestion(String coldTemplate, String hotTemplate, String prompt, List<Pair<String, String>> history, String[] questions) {
        // replace ${history} in hotTemplate
        StringBuilder historyListWithPrompt = new StringBuilder();
        if (history != null) {
            for (Pair<String, String> questionAndAnswer : history) {
                historyListWithPrompt.append(MessageFormat.format(coldTemplate, questionAndAnswer.getFirst(), questionAndAnswer.getSecond()));
            }
        }
        Object[] params = Stream.of(questions).toArray();
        String result = MessageFormat.format(prompt, params);
        String finalQuestion = hotTemplate.replace("${question}", result);

        finalQuestion = finalQuestion.replace("${history}", historyListWithPrompt.toString());
        return finalQuestion;
    }

    /**
     * Trims history from the oldest pair until the prompt fits sessionConfig's maxToken. Each
     * round first blanks the oldest answer, and only if that is not enough drops the whole pair.
     * Example with max 100: 130 tokens, blanking gives 110, dropping gives 90, and the loop ends.
     * Each round ends under the limit or removes one pair, so the loop stops. The caller's list is
     * modified.
     */
    private String checkMaxToken(SessionConfig sessionConfig, LinkedList<Pair<String, String>> history, String[] questions, String finalQuestion, String coldTemplate, String hotTemplate, String prompt) {
        Integer tokenCount = getTokenCount(finalQuestion);
        while (true) {
            // if history is empty, or token count is not more than max token, break
            if (history == null || history.isEmpty() || tokenCount <= sessionConfig.getMaxToken()) {
                break;
            }

            // After removing the answer from the first question/answer pair, if the token count is still
            // more than max token, remove the first question/answer pair.
            history = removeFirstElementAnswer(history);
            finalQuestion = getFinalQuestion(coldTemplate, hotTemplate, prompt, history, questions);
            tokenCount = getTokenCount(finalQuestion);

            if (tokenCount > sessionConfig.getMaxToken()) {
                history = removeFirstElement(history);
                finalQuestion = getFinalQuestion(coldTemplate, hotTemplate, prompt, history, questions);
                tokenCount = getTokenCount(finalQuestion);
            }
        }
        // Reached when history ran out while the prompt is still over the limit, or when it was
        // empty or null from the start.
        if (tokenCount > sessionConfig.getMaxToken()) {
            throw new ApplicationBaseException(MAX_TOKEN_EXCEED);
        }
        return finalQuestion;
    }


    /**
     * Replaces the oldest pair with a new pair holding the same question and an empty answer. The
     * same list instance is returned, so the caller's history changes too.
     */
    private LinkedList<Pair<String, String>> removeFirstElementAnswer(LinkedList<Pair<String, String>> list) {
        if (list.isEmpty()) {
            return list;
        }
        Pair<String, String> firstQA = list.getFirst();
        list.removeFirst();
        list.addFirst(new Pair<>(firstQA.getFirst(), ""));
        return list;
    }

    /**
     * Drops the oldest pair in place; an empty list is returned untouched.
     */
    private LinkedList<Pair<String, String>> removeFirstElement(LinkedList<Pair<String, String>> list) {
        if (list.isEmpty()) {
            return list;
        }
        list.removeFirst();
        return list;
    }

    /**
     * Returns a lazy response spec: nothing is sent until the caller subscribes or blocks on the
     * body.
     */
    @NotNull
    private WebClient.ResponseSpec getResponseSpec(LlmRequest request, String url) {
        // The suffix is appended to the LLM base path, for example "/chunked" gives
        // "/app/v1/infer/llm/chunked". A 4xx or 5xx answer becomes an ApplicationBaseException
        // whose message is the error body.
        return webClient.post()
            .uri(endpointConfig.modelServiceEndpoint + "/app/v1/infer/llm" + url)
            .contentType(MediaType.APPLICATION_JSON)
            .body(Mono.just(request), LlmRequest.class)
            .retrieve()
            .onStatus(HttpStatusCode::is4xxClientError,
                response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_4XX_ERROR, body)))
            .onStatus(HttpStatusCode::is5xxServerError,
                response -> response.bodyToMono(String.class).defaultIfEmpty("").map(body -> new ApplicationBaseException(HTTP_5XX_ERROR, body)));
    }
}
