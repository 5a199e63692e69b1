/*
 * Exposes the REST endpoints for chat sessions, intent lookup, retrieval and streamed answers. A
 * streamed question goes from getAnswerHandler to processInteract, which classifies it, saves the
 * user sentence and picks a token budget. It then goes to getFluxAndStore, which routes by
 * interaction type in getResponseStreamByInteractType and saves the joined answer when the stream
 * ends. getAnswerHandler and stopResponse share stopFlagCache, keyed by the request uuid, so a
 * stop call can end a running stream. processInteract keeps the last path list per session in
 * lastTurnPathList and reads the shared session-id atomics through getHistoryConversation.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.lenovo.research.cv.access.api.annotation.NoToken;
import com.lenovo.research.cv.access.api.interceptor.CacheWithExpiry;
import com.lenovo.research.cv.lgpt.sc.application.annotation.UpdateSessionId;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.LlmRequestAuth;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelSchedulerConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.ConversationAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.SessionAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.TextFeatureAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.converter.SessionConverter;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.AddSessionRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.BaseResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.ConversationDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.InteractRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.SessionDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.TestDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.TextMessageDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Conversation;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.InteractContext;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.InteractType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.LanguageType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ScheduleModel;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SentenceType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Session;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SessionConfig;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TemplateType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TextFeature;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.UserConfig;
import com.lenovo.research.cv.lgpt.sc.application.service.IInteractService;
import com.lenovo.research.cv.lgpt.sc.application.service.ISessionService;
import com.lenovo.research.cv.lgpt.sc.application.service.ISystemInfoService;
import com.lenovo.research.cv.lgpt.sc.application.service.IUserConfigService;
import com.lenovo.research.cv.lgpt.sc.application.util.JsonUtil;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

@RestController
@RequestMapping("/api/v1")
public class InteractController {

    private static final Logger log = LoggerFactory.getLogger(InteractController.class);

    /**
     * Fixed at true and read only in getHistoryConversation, where the empty-history branch needs
     * it to be false.
     */
    private final Boolean useHistory = true;

    @Autowired
    private IInteractService interactService;

    @Autowired
    private ISessionService sessionService;

    /**
     * Shared AtomicLong beans; this class only reads the two values, in getHistoryConversation, to
     * pick the session whose history is loaded.
     */
    @Autowired
    private AtomicLong previousSessionId;

    @Autowired
    private AtomicLong currentSessionId;

    @Autowired
    private IUserConfigService userConfigService;

    @Autowired
    private ISystemInfoService systemInfoService;

    /**
     * Per-thread user name, so it has to be read on the request thread before any work moves to a
     * boundedElastic worker.
     */
    @Autowired
    private ThreadLocal<String> userNameThreadLocal;

    /**
     * Maps a request uuid to its stop flag: put as false when a stream starts, set to true by
     * stopResponse, and polled every second by the heartbeat in getAnswerHandler.
     */
    @Autowired
    private CacheWithExpiry<String, Boolean> stopFlagCache;

    /**
     * Bound from the history.enable property, defaulting to true when it is absent.
     */
    @Value("${history.enable:true}")
    private Boolean enableHistory;

    @Autowired
    private ModelSchedulerConfig modelSchedulerConfig;

    /**
     * Path list sent on each session's previous turn, keyed by session id; synchronized because
     * processInteract runs on boundedElastic threads for concurrent requests.
     */
    private final Map<Long, List<String>> lastTurnPathList = Collections.synchronizedMap(new HashMap<>());

    /**
     * Builds a session entity from the request DTO and returns the id the service assigns.
     */
    @PostMapping("/interact/session")
    @NoToken
    public BaseResponse<Long> addNewSessionHandler(@RequestBody AddSessionRequest request) {
        BaseResponse<Long> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        Long id = sessionService.createSession(SessionConverter.convertSessionEntityFromDto(request));
        response.setData(id);
        return response;
    }

    @GetMapping("/interact/sessions")
    @NoToken
    public BaseResponse<List<SessionDto>> getSessionListHandler() {
        BaseResponse<List<SessionDto>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        List<Session> sessionList = sessionService.getSessionsByUserId();
        // A null list from the service gives null data, not an empty list.
        List<SessionDto> sessionDtoList = Optional.ofNullable(sessionList).
                map(list -> list.stream().map(SessionAssembler::assembleSessionDtoFromEntity).
                        collect(Collectors.toList())).orElse(null);
        response.setData(sessionDtoList);
        return response;
    }

    @DeleteMapping("/interact/session/{sessionId}")
    @NoToken
    public BaseResponse<Boolean> deleteSessionHandler(@PathVariable Long sessionId) {
        BaseResponse<Boolean> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        // Data is set to true whenever deleteSessionById returns without throwing.
        sessionService.deleteSessionById(sessionId);
        response.setData(true);
        return response;
    }

    /**
     * Server-sent event stream: the request uuid first, then heartbeats merged with a metadata
     * event and the answer chunks.
     */
    @PostMapping(value = "/interact/session/{sessionId}", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @NoToken
    @UpdateSessionId
    public Flux<Map<String, Object>> getAnswerHandler(@PathVariable Long sessionId,
                                                      @RequestBody InteractRequest request) {
        // In IDLE scheduling mode the client gets one error event and the stream completes without
        // touching the session.
        if (modelSchedulerConfig.getScheduleModel().equals(ScheduleModel.IDLE)) {
            return Flux.just(Map.of("error", ExceptionEnum.INTERACT_NOT_SUPPORT_UNDER_IDLE_STATE.name(),
                    "message", ExceptionEnum.INTERACT_NOT_SUPPORT_UNDER_IDLE_STATE.getMessage()));
        }
        // The uuid keys the stop flag and is the first event sent, so the client can later pass it
        // to /interact/stop.
        if (request.getUuid() == null) {
            request.setUuid(UUID.randomUUID().toString());
        }
        // The entry has to exist before any stop request, because stopResponse rejects uuids it
        // cannot find; it is kept for 10 days.
        stopFlagCache.put(request.getUuid(), false, 10L, TimeUnit.DAYS);
        // Defaults regen to false because processInteract unboxes it in its if (!regen) check and
        // passes it to a boolean parameter.
        if (request.getRegen() == null) {
            request.setRegen(false);
        }

        Session session = this.sessionService.getSessionById(sessionId);
        // A missing session gives a single error event, but the stop-flag entry put above stays in
        // the cache.
        if (session == null) {
            return Flux.just(Map.of("error", ExceptionEnum.SESSION_NOT_FOUND.name(), "message", ExceptionEnum.SESSION_NOT_FOUND.getMessage()));
        }
        // The uuid set on the session is copied into the interaction context and into both saved
        // sentences.
        session.setUuid(request.getUuid());

        // Heartbeat: once a second it emits stop=true if the flag is set, otherwise
        // status=running.
        Flux<Map<String, Object>> wait = Flux.interval(Duration.ofMillis(1000)).map(i -> {
            Boolean stopFlag = stopFlagCache.get(request.getUuid());
            return stopFlag ? Map.of("stop", true) : Map.of("status", "running");
        });
        // startWith makes the uuid map the very first event, ahead of the first tick one second
        // later.
        wait = wait.startWith(Map.of("uuid", request.getUuid()));

        // User config is fetched here, on the request thread, because the deferred work below runs
        // where this ThreadLocal would not hold the user.
        UserConfig userConfig = userConfigService.getAllUserConfigByUserId(userNameThreadLocal.get());
        // The interval never completes, so the merged stream ends only when an event has stop=true
        // (a heartbeat after a stop call, an answer chunk or an error map), or on error or
        // cancellation; takeUntil passes that event through and then cancels both sources.
        return Flux.merge(wait, Flux.defer(
                        () -> processInteract(request.getType(), session, request.getQuestion(),
                                request.getPathList(), request.getRegen(), request.getUseKnowledgeBase(), userConfig, request.getAuth()))
                        .subscribeOn(Schedulers.boundedElastic())
                ).takeUntil(s -> s.getOrDefault("stop", false).equals(true));
    }

    @PostMapping("/interact/query")
    @NoToken
    @UpdateSessionId
    public BaseResponse<Map<String, List<TextFeature>>> getchunks(@RequestBody InteractRequest request) {
        BaseResponse<Map<String, List<TextFeature>>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        // The user config is looked up with an empty user id here, not the thread-local user.
        UserConfig userConfig = userConfigService.getAllUserConfigByUserId("");
        response.setData(interactService.getChunks(request, userConfig));
        return response;
    }

    @PostMapping("/interact/query/picture")
    @NoToken
    public BaseResponse<Map<String, Object>> getPicture(@RequestBody InteractRequest request) {
        BaseResponse<Map<String, Object>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        userConfigService.getAllUserConfigByUserId("");
        // blockFirst blocks the request thread until the first picture map arrives, and gives null
        // data if the stream completes empty.
        response.setData(interactService.getPicture(request.getQuestion()).blockFirst());
        return response;
    }

    @PostMapping("/interact/stop")
    @NoToken
    public BaseResponse<Boolean> stopResponse(@RequestParam("lid") String uuid) {
        // An unknown uuid, or one whose 10-day entry has expired, gets REQUEST_NOT_EXIST and
        // nothing is stopped.
        if (stopFlagCache.get(uuid) == null) {
            return new BaseResponse<>(ExceptionEnum.REQUEST_NOT_EXIST);
        }
        // The heartbeat of the matching stream sees this within about a second and emits
        // stop=true; the flag then lives for 10 minutes.
        stopFlagCache.put(uuid, true, 10L, TimeUnit.MINUTES);
        BaseResponse<Boolean> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(interactService.stopResponse());
        return response;
    }

    @GetMapping("/interact/intents")
    @NoToken
    public BaseResponse<List<String>> getAllIntent() {
        BaseResponse<List<String>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        // Names of every InteractType constant, in declaration order.
        response.setData(Arrays.stream(InteractType.values()).map(InteractType::name).toList());
        return response;
    }

    @GetMapping("/interact/session/{sessionId}")
    @NoToken
    public BaseResponse<ConversationDto> getInteractHistoryBySessionIdHandler(@PathVariable Long sessionId) {
        Conversation conversation = interactService.getInteractHistoryBySessionId(sessionId);
        ConversationDto conversationDto = ConversationAssembler.assembleConversationDtoFromEntity(conversation);
        BaseResponse<ConversationDto> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(conversationDto);
        return response;
    }

    @GetMapping("/interact/intent")
    @NoToken
    public BaseResponse<String> getInteractIntentHandler(@RequestParam String question) {
        // Classifies only the question, with no session, history or paths in the context.
        InteractContext interactContext = interactService.getInteractTypeByQuestion(InteractContext.builder().question(question).build());
        BaseResponse<String> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(interactContext.getInteractType().name());
        return response;
    }

    @GetMapping("/bm25-info")
    @NoToken
    public BaseResponse<Map<String, String>> bm25Info() throws IOException {
        BaseResponse<Map<String, String>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(interactService.bm25Info());
        return response;
    }

    @PostMapping("/interact/session/{sessionId}/interval")
    @NoToken
    public BaseResponse<Boolean> addIntervalHandler(@PathVariable Long sessionId) {
        // Returns SUCCESS without setting any data.
        BaseResponse<Boolean> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        interactService.addInterval(sessionId);
        return response;
    }

    /**
     * Builds the interaction context, settles the final type, saves the user question and sizes
     * the token budget. It returns a metadata event merged with the deferred answer stream.
     */
    private Flux<Map<String, Object>> processInteract(InteractType type,
                                                      Session session,
                                                      String question,
                                                      List<String> pathList,
                                                      Boolean regen,
                                                      Boolean useKnowledgeBase,
                                                      UserConfig userConfig,
                                                      LlmRequestAuth auth) {
        // Path-list change since the previous turn adds an interval to the session. Example:
        // previous null, now null gives no interval, but previous null, now [] does.
        if (changed(lastTurnPathList.get(session.getId()), pathList)) {
            interactService.addInterval(session.getId());
        }
        // Stored only after the comparison, so the next turn compares against this one.
        lastTurnPathList.put(session.getId(), pathList);
        log.debug("User input question: {}", question);
        InteractContext interactContext = InteractContext.builder()
                .question(question).pathList(pathList)
                .interactType(type).uuid(session.getUuid()).isRegen(regen)
                .isSpecifiedInteractType(type != null).auth(auth)
                .useKnowledgeBase(useKnowledgeBase).session(session).build();
        // History is loaded before classification so the service can use it; it comes from
        // currentSessionId, not from the session argument.
        interactContext.setHistory(getHistoryConversation(regen, userConfig.getMaxTurn()));
        // The context returned by the service replaces the local one, and from here on its type is
        // the one used for saving, truncation, token budget and routing.
        interactContext = interactService.getInteractTypeByQuestion(interactContext);
        interactContext.setMultiTurn(TemplateType.BASE_HOT);
        InteractType finalType = interactContext.getInteractType();
        // Effectively-final copy, needed because the deferred lambda below captures it.
        InteractContext finalInteractContext = interactContext;

        // On regeneration the question was already stored by the earlier turn, so it is not saved
        // again.
        if (!regen) {
            interactService.saveSentence(session, question,
                    SentenceType.USER, finalType, session.getUuid(), regen);
        }

        // Search, image, meeting and device types add an interval after the question is saved.
        if (isNeedTruncated(finalType)) {
            interactService.addInterval(session.getId());
        }

        // Token budget depends on whether GPU info is present. Example: non-empty GPU info gives
        // 3000, or 2000 for translation and polishing; no GPU info gives 1500, or 1000.
        int maxToken = (systemInfoService.getGpuInfo() != null && !systemInfoService.getGpuInfo().isEmpty()) ? 3000 : 1500;
        if (interactContext.getInteractType() == InteractType.TRANSLATION || interactContext.getInteractType() == InteractType.DOCUMENT_POLISHING) {
            maxToken = (systemInfoService.getGpuInfo() != null && !systemInfoService.getGpuInfo().isEmpty()) ? 2000 : 1000;
        }

        SessionConfig sessionConfig = SessionConfig.builder().predictCount(128)
                .maxToken(maxToken).maxTurn(userConfig.getMaxTurn())
                .thresholds(userConfig.getThresholds()).build();

        // Map.of rejects null values, so the language and the potential type list have to be
        // non-null here; type and category are sent lower-cased only in the list and category.
        return Flux.merge(Flux.just(Map.of("type", finalType.name(),
                        "category", finalType.category.name().toLowerCase(),
                        "language", interactContext.getLanguage(),
                        "potentialTypeList", interactContext.getPotentialTypeList().
                                stream().map(t -> t.name().toLowerCase()).toList())
                ), Flux.defer(() -> {
            // Only exceptions thrown while assembling the answer stream are caught here. Each
            // becomes one event with stop=true, which also ends the outer takeUntil.
            try {
                return getFluxAndStore(session, finalInteractContext, sessionConfig);
            } catch (ApplicationBaseException e) {
                log.error("Get exception when process interact.", e);
                return Flux.just(Map.of("error", e.getErrorMessage(), "errorCode", e.getErrorCode(), "stop", true));
            } catch (Exception e) {
                log.error("Get exception when process interact.", e);
                // requireNonNullElse falls back to toString because Map.of would throw on a null
                // message.
                return Flux.just(Map.of("error", Objects.requireNonNullElse(e.getMessage(), e.toString()), "stop", true));
            }
        }).subscribeOn(Schedulers.boundedElastic())
        );
    }

    /**
     * Wraps the routed answer stream so its text is gathered and saved as the system sentence
     * however the stream ends.
     */
    @NotNull
    private Flux<Map<String, Object>> getFluxAndStore(Session session, InteractContext interactContext,
                                                      SessionConfig sessionConfig) {
        InteractType.Category category = interactContext.getInteractType().category;
        // Language OTHER is rejected for every category except DEVICE and MEETING; the exception
        // surfaces through the catch in processInteract.
        if (interactContext.getLanguage() == LanguageType.OTHER && category != InteractType.Category.DEVICE
                && category != InteractType.Category.MEETING) {
            throw new ApplicationBaseException(ExceptionEnum.UNSUPPORTED_LANGUAGE_TYPE);
        }
        // Collects the answer value of each event; events without one add "". Example: chunks
        // "Hel" and "lo" are saved as "Hello".
        StringBuilder stringBuilder = new StringBuilder();
        return getResponseStreamByInteractType(interactContext, sessionConfig).
                map(this::convertReturnObjectToJson).
                doOnNext(map -> {
                    log.debug("map is:{}", JsonUtil.toJson(map));
                    stringBuilder.append(map.getOrDefault("answer", ""));
                }).doFinally(signalType -> {
                    log.debug("answer is:{}", stringBuilder);
                    log.debug("Flux ended with signal:{}", signalType);
                    interactService.saveSentence(session, stringBuilder.toString(),
                            SentenceType.SYSTEM, interactContext.getInteractType(),
                            session.getUuid(), interactContext.isRegen());
                });
    }

    /**
     * Turns a TextFeature under relevant into a JSON string of its DTO; any other value there
     * fails the cast. The map is copied first because the input may be immutable, for example one
     * built with Map.of.
     */
    @NotNull
    private Map<String, Object> convertReturnObjectToJson(Map<String, Object> input) {
        if (input.get("relevant") != null) {
            Map<String, Object> newMap = new HashMap<>(input);
            TextFeature textFeature = (TextFeature) newMap.get("relevant");
            TextMessageDto textMessageDto = TextFeatureAssembler.assembleDtoFromEntity(textFeature);
            log.debug("Get text info: {}", JsonUtil.toJson(textMessageDto));
            newMap.put("relevant", JsonUtil.toJson(textMessageDto));
            return newMap;
        }
        return input;
    }

    /**
     * Returns the last maxTurn question/answer pairs of the current session.
     */
    private LinkedList<Pair<String, String>> getHistoryConversation(boolean regen, Integer maxTurn) {
        log.debug("current session id is:{}, previous session id is:{}", currentSessionId.get(), previousSessionId.get());
        if (!useHistory && (!enableHistory || currentSessionId.get() == previousSessionId.get())) {
            log.debug("hot conversation, return empty history.");
            return null;
        }
        // On regeneration one extra pair is fetched and the final one dropped. Example: maxTurn 3
        // fetches 4 and returns 3. maxTurn must be non-null because of the + 1 unboxing.
        if (regen) {
            // remove last message
            LinkedList<Pair<String, String>> result = interactService.getLastConversation(currentSessionId.get(), maxTurn + 1);
            if (!result.isEmpty()) {
                result.removeLast();
            }
            return result;
        }
        return interactService.getLastConversation(currentSessionId.get(), maxTurn);
    }

    /**
     * Routes by category first, DEVICE, MEETING and APP, then by the exact type for the rest.
     */
    private Flux<Map<String, Object>> getResponseStreamByInteractType(InteractContext interactContext,
                                                                      SessionConfig sessionConfig) {
        switch (interactContext.getInteractType().category) {
            case DEVICE -> {
                return interactService.getAnswerForDevice(sessionConfig, interactContext);
            }
            case MEETING -> {
                return interactService.getAnswerForMeeting(interactContext.getInteractType());
            }
            case APP -> {
                return interactService.getAnswerForApp(interactContext.getInteractType());
            }
            default -> {
                return switch (interactContext.getInteractType()) {
                    case PRODUCT_INTRODUCTION_DOCUMENT_GENERATION ->
                            interactService.getProductIntroduction(sessionConfig, interactContext);
                    case DOCUMENT_POLISHING -> interactService.getPolishingDocument(sessionConfig, interactContext);
                    case DOCUMENT_SEARCH ->
                            interactService.getRelevantDocumentsHybrid(sessionConfig, interactContext.getQuestion(),
                                    5, 0.5f, 0.87f);
                    case KEY_PAGE_SEARCH -> interactService.getRelevantChunks(sessionConfig, interactContext);
                    case EMAIL_SUMMARY_GENERATION -> interactService.getEmailSummary(sessionConfig, interactContext);
                    case MEETING_INVITATION_GENERATION ->
                            interactService.getMeetingInvitation(sessionConfig, interactContext);
                    case MEETING_SUMMARY_GENERATION -> interactService.getMeetingSummary(sessionConfig, interactContext);
                    case GENERAL_GENERATION -> interactService.getChatResponse(sessionConfig, interactContext);
                    case PROJECT_STATUS_SUMMARY_GENERATION ->
                            interactService.getProjectStatus(sessionConfig, interactContext);
                    case DOCUMENT_SUMMARY -> interactService.getSummaryForDocument(sessionConfig, interactContext);
                    case TRANSLATION -> interactService.getTranslation(sessionConfig, interactContext);
                    case WEEKLY_WORK_REPORT_GENERATION ->
                            interactService.getWeeklyWorkReport(sessionConfig, interactContext);
                    case SELF_EVALUATION_REPORT_GENERATION ->
                            interactService.getSelfEvaluationReport(sessionConfig, interactContext);
                    case PRODUCT_PROPOSAL_DOCUMENT_GENERATION ->
                            interactService.getProductProposalDocument(sessionConfig, interactContext);
                    case BUSINESS_COPY_GENERATION -> interactService.getBusinessCopy(sessionConfig, interactContext);
                    case RESUME_POLISHING -> interactService.getResumePolishing(sessionConfig, interactContext);
                    case IMAGE_SEARCH -> interactService.getRelevantPictures(sessionConfig, interactContext.getQuestion());
                    case ASK_HT_TROUBLE_KNOWLEDGE -> interactService.getAnswerForService(sessionConfig, interactContext);
                    // Self-awareness ends at once with an empty answer and stop=true; types with
                    // no case get a fixed message instead.
                    case SELF_AWARENESS -> Flux.just(Map.of("stop", true, "answer", ""));
                    default -> Flux.just(Map.of("stop", true, "answer", "Unsupported type for current."));
                };
            }
        }
    }

    /**
     * Returns true when paths are given, recording an upload, or when the session had an upload
     * and has none now, clearing that mark; otherwise false.
     */
    private boolean isTruncatedHistory(List<String> pathList, Session session) {
        if (pathList != null && !pathList.isEmpty()) {
            sessionService.recordUploadFile(session.getId());
            return true;
        } else if (Boolean.TRUE.equals(session.getHasUploadFile())) {
            sessionService.clearUploadFile(session.getId());
            return true;
        }
        return false;
    }

    /**
     * Order-insensitive check by size and containment. Example: [a,b] to [b,a] is unchanged, while
     * [a,a] to [a,b] also counts as unchanged because each old path is present.
     */
    private boolean changed(List<String> lastTurnPathList, List<String> pathList) {
        if (lastTurnPathList == null && pathList == null) {
            return false;
        } else if (lastTurnPathList == null || pathList == null || lastTurnPathList.size() != pathList.size()) {
            return true;
        }
        for (String path : lastTurnPathList) {
            if (!pathList.contains(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Types for which processInteract adds an interval after saving the question; the type must be
     * non-null because its category is read.
     */
    private boolean isNeedTruncated(InteractType type) {
        return (type == InteractType.TEXT_TO_IMAGE || type.category == InteractType.Category.MEETING
                || type.category == InteractType.Category.DEVICE || type == InteractType.DOCUMENT_SEARCH
                || type == InteractType.KEY_PAGE_SEARCH || type == InteractType.IMAGE_SEARCH);
    }

    @PostMapping("/full-text-relative-score-search")
    @NoToken
    @UpdateSessionId
    public List<TextFeature> testRetrieval(@RequestBody TestDto request) {
        // Uses the thread-local user's config, unlike /interact/query, which passes an empty user
        // id.
        UserConfig userConfig = userConfigService.getAllUserConfigByUserId(userNameThreadLocal.get());
        return interactService.retrieval(request, userConfig);
    }

    @PostMapping("/relevant-document-hybrid")
    @NoToken
    @UpdateSessionId
    public List<Document> getDocs(@RequestBody TestDto request) {
        // Passes the test DTO straight to the service with no user config.
        return interactService.getDocs(request);
    }

    @PostMapping("/key-page-search")
    @NoToken
    @UpdateSessionId
    public List<TextFeature> getPages(@RequestBody TestDto request) {
        // Same user-config lookup as the retrieval test above, then key-page retrieval.
        UserConfig userConfig = userConfigService.getAllUserConfigByUserId(userNameThreadLocal.get());
        return interactService.getPages(request, userConfig);
    }

}
