/*
 * Manages the local services that host the models, over HTTP. It starts the model-service or
 * NLP-service process when its health check fails, reads each model's load state, unloads and
 * reloads models onto GPU or CPU, and asks a service to quit or kills its process. LLM, ME5S,
 * CLIP_TEXT and CLIP_IMAGE all live in one model-service process, while NLP has its own service.
 * The main path is loadModelToDevice: under the model's lock it calls reStartProcess, reads the
 * current state through getModelStatus, stops if hasSameStatus matches, unloads the old placement
 * and then sends the load request. The base URLs sit in the shared EndpointConfig, which
 * reStartProcess rewrites after starting a process, so later requests go to the new port.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.impl;

import com.lenovo.research.cv.lgpt.sc.application.api.IModelSchedulerRepository;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.ModelLoadResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.ModelServiceHealthCheckResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.ModelStatusResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.NlpServiceUpdateRequest;
import com.lenovo.research.cv.lgpt.sc.application.config.EndpointConfig;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelLock;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelSchedulerConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelStatus;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TaskStatus;
import com.lenovo.research.cv.lgpt.sc.application.repository.DocumentRepository;
import com.lenovo.research.cv.lgpt.sc.application.util.ModelServiceUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.NlpServiceUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.RegisterUtil;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Spring service bean. The load, unload and quit requests go through the blocking WebClient, while
 * status, health and task checks go through RestTemplate.
 */
@Service
public class ModelSchedulerRepository implements IModelSchedulerRepository {
    private static final Logger log = LoggerFactory.getLogger(ModelSchedulerRepository.class);

    /**
     * Holds the model-service and NLP-service base URLs that every request here is built from.
     * reStartProcess overwrites a field with a localhost address on the newly chosen port, and
     * every later call from any thread reads the new value.
     */
    @Autowired
    private EndpointConfig endpointConfig;

    /**
     * Used only for the NLP service health check in reStartProcess; the model service is checked
     * by this class's own heathCheck.
     */
    @Autowired
    private EmbeddingService embeddingService;

    @Autowired
    private ModelSchedulerConfig modelSchedulerConfig;

    private final RestTemplate restTemplate;

    /**
     * Log file path handed to ModelServiceUtil.startModelService when reStartProcess launches the
     * model-service process.
     */
    @Value("${model.service.log.file}")
    private String modelServiceLogFile;

    /**
     * Log file path handed to NlpServiceUtil.startNlpService when reStartProcess launches the NLP
     * service.
     */
    @Value("${nlp.service.log.file}")
    private String nlpServiceLogFile;

    /**
     * Passed unchanged to both service start utilities.
     */
    @Value("${el}")
    private String enableLog;

    /**
     * Supplies one ReentrantLock per ModelName. Because the lock is reentrant, loadModelToDevice
     * can call reStartProcess and unloadModel, which take the same lock again, without blocking
     * itself.
     */
    @Autowired
    private ModelLock modelLock;

    /**
     * Each request built on this client ends in block(), so the calling thread waits for the HTTP
     * reply, and a failed reply surfaces as an exception in that thread.
     */
    @Autowired
    private WebClient webClient;

    /**
     * Read only when killProcess logs a refused kill, to report whether any document is in RUNNING
     * status.
     */
    @Autowired
    private DocumentRepository documentRepository;

    /**
     * Paths on the NLP service, appended to endpointConfig.nlpServiceEndpoint.
     */
    private static final String UPDATE_NLP_SERVICE_PATH = "/api/v1/keyword-controller";
    private static final String GET_NLP_SERVICE_STATUS_PATH = "/api/v1/keyword-params";
    /**
     * Paths on the model service shared by LLM, ME5S and both CLIP models, appended to
     * endpointConfig.modelServiceEndpoint.
     */
    private final String GET_LLM_MODEL_STATUS_PATH = "/app/v1/model/llm/status";
    private final String LOAD_LLM_MODEL_TO_GPU_PATH = "/app/v1/model/llm/loadTogpu";
    private final String LOAD_LLM_MODEL_TO_CPU_PATH = "/app/v1/model/llm/unloadTocpu";
    private final String UNLOAD_LLM_MODEL_PATH = "/app/v1/model/llm/unloadModel";
    private final String LLM_WARM_UP_PATH = "/app/v1/model/llm/warmup";
    private final String HEALTH_CHECK_PATH = "/app/v1/health";
    /**
     * The listen and nlp-quit paths go to the NLP service; the checkTask and quit paths go to the
     * model service.
     */
    private final String NLP_CHECK_TASK_PATH = "/api/v1/listen";
    private final String MODEL_CHECK_TASK_PATH = "/app/v1/checkTask";
    private final String NLP_QUIT_PROCESS_PATH = "/api/v1/nlp-quit";
    private final String MODEL_QUIT_PROCESS_PATH = "/app/v1/quit";

    private final String GET_ME5S_MODEL_STATUS_PATH = "/app/v1/model/me5s/status";
    private final String LOAD_ME5S_MODEL_TO_CPU_PATH = "/app/v1/model/me5s/loadTocpu";
    private final String UNLOAD_ME5S_MODEL_FROM_CPU_PATH = "/app/v1/model/me5s/unloadFromcpu";

    private final String GET_CLIP_TEXT_MODEL_STATUS_PATH = "/app/v1/model/clip/statusTextModel";
    private final String LOAD_CLIP_TEXT_MODEL_TO_CPU_PATH = "/app/v1/model/clip/loadTextTocpu";
    private final String UNLOAD_CLIP_TEXT_MODEL_FROM_CPU_PATH = "/app/v1/model/clip/unloadTextModel";

    private final String GET_CLIP_IMAGE_MODEL_STATUS_PATH = "/app/v1/model/clip/statusImageModel";
    private final String LOAD_CLIP_IMAGE_MODEL_TO_CPU_PATH = "/app/v1/model/clip/loadImageTocpu";
    private final String UNLOAD_CLIP_IMAGE_MODEL_FROM_CPU_PATH = "/app/v1/model/clip/unloadImageModel";


    /**
     * RestTemplate comes in through the constructor so the final field is set before any method
     * runs; the other collaborators are field-injected.
     */
    @Autowired
    public ModelSchedulerRepository(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public void loadModelToDevice(ModelName modelName, ModelStatus modelStatus) {
        ReentrantLock lock = modelLock.getModelLock(modelName);
        lock.lock();
        try {
            log.info("Get lock for {}", modelName);
            log.info("Start load model {} to {}", modelName, modelStatus);
            // A target gpuLayers of -2 or below is the not-loaded state, so nothing is sent. The
            // finally block still releases the lock on this early return.
            if (modelStatus.getGpuLayers() <= -2) return;
            // Makes sure the service hosting the model is running before its state is read; this
            // reenters the lock already held.
            reStartProcess(modelName);
            ModelStatus currModelStatus = getModelStatus(modelName);
            // Example: LLM currently at gpuLayers 20 and threadNum 4, requested at 20 and 4,
            // returns with no request. Requested at 20 and 8, it goes on to unload and reload.
            if (hasSameStatus(modelName, currModelStatus, modelStatus)) {
                return;
            }
            ModelLoadResponse response = new ModelLoadResponse();
            // Any model other than NLP that is loaded now (gpuLayers -1 or higher) is unloaded
            // first, so the load below starts from the unloaded state. NLP is reconfigured in
            // place instead. The state is fetched again here rather than reusing currModelStatus.
            if (!modelName.equals(ModelName.NLP) && getModelStatus(modelName).getGpuLayers() > -2) {
                unloadModel(modelName);
            }
            switch (modelName) {
                case LLM:
                    // gpuLayers 0 or more picks the GPU load, with the layer and thread counts in
                    // the query string; for example gpuLayers 32 and threadNum 8 give
                    // "?gpu_layers=32&thread_num=8". A value of -1 picks the CPU load, which takes
                    // no parameters.
                    if (modelStatus.getGpuLayers() >= 0) {
                        response = webClient.patch()
                                .uri(endpointConfig.modelServiceEndpoint + LOAD_LLM_MODEL_TO_GPU_PATH + "?gpu_layers=" + modelStatus.getGpuLayers() + "&thread_num=" + modelStatus.getThreadNum())
                                .retrieve()
                                .bodyToMono(ModelLoadResponse.class)
                                .block();
                    } else if (modelStatus.getGpuLayers() == -1) {
                        response = webClient.patch()
                                .uri(endpointConfig.modelServiceEndpoint + LOAD_LLM_MODEL_TO_CPU_PATH)
                                .retrieve()
                                .bodyToMono(ModelLoadResponse.class)
                                .block();
                    } else {
                        log.error("Failed to executor the model status: {}", modelStatus);
                        throw new RuntimeException();
                    }
                    break;
                case NLP:
                    // NLP gets a JSON body carrying batch size and thread count, sent by PATCH to
                    // the keyword-controller endpoint of the NLP service.
                    NlpServiceUpdateRequest nlpServiceUpdateRequest = NlpServiceUpdateRequest.builder()
                            .batch_size(modelStatus.getBatchSize())
                            .thread_num(modelStatus.getThreadNum())
                            .build();
                    response = webClient.patch()
                            .uri(endpointConfig.nlpServiceEndpoint + UPDATE_NLP_SERVICE_PATH)
                            .contentType(MediaType.APPLICATION_JSON)
                            .body(BodyInserters.fromValue(nlpServiceUpdateRequest))
                            .retrieve()
                            .bodyToMono(ModelLoadResponse.class)
                            .block();
                    break;
                case ME5S:
                    // The ME5S load sends only the thread count; the two CLIP loads below send no
                    // parameters at all.
                    response = webClient.patch()
                            .uri(endpointConfig.modelServiceEndpoint + LOAD_ME5S_MODEL_TO_CPU_PATH + "?thread_num=" + modelStatus.getThreadNum())
                            .retrieve()
                            .bodyToMono(ModelLoadResponse.class)
                            .block();
                    break;
                case CLIP_TEXT:
                    response = webClient.patch()
                            .uri(endpointConfig.modelServiceEndpoint + LOAD_CLIP_TEXT_MODEL_TO_CPU_PATH)
                            .retrieve()
                            .bodyToMono(ModelLoadResponse.class)
                            .block();
                    break;
                case CLIP_IMAGE:
                    response = webClient.patch()
                            .uri(endpointConfig.modelServiceEndpoint + LOAD_CLIP_IMAGE_MODEL_TO_CPU_PATH)
                            .retrieve()
                            .bodyToMono(ModelLoadResponse.class)
                            .block();
                    break;
            }
            // Both an empty reply (null body) and a nonzero code count as failure; code 0 is the
            // only success.
            if (response == null) {
                log.error("Load model {} to {} failed: {}", modelName, modelStatus, response);
                throw new RuntimeException();
            } else if (response.getCode() != 0) {
                log.error("Load model {} to {} failed: {}", modelName, modelStatus, response);
                throw new RuntimeException(response.getMessage());
            }
            log.info("Load model {} to {} response: {}", modelName, modelStatus, response);

        } catch (Exception e) {
            // Every failure in the try block lands here, including start failures thrown by
            // reStartProcess and the RuntimeExceptions above. Each is rethrown as
            // MODEL_LOAD_FAILED carrying the original message.
            log.error(e.toString());
            throw new ApplicationBaseException(ExceptionEnum.MODEL_LOAD_FAILED, e.getMessage());
        } finally {
            log.info("Unlock for {}", modelName);
            lock.unlock();
        }
    }

    /**
     * Starts the service that hosts modelName if its health check fails, then waits for it to turn
     * healthy. A restart for any of the four model-service models starts that one shared process.
     */
    public void reStartProcess(ModelName modelName) {
        ReentrantLock lock = modelLock.getModelLock(modelName);
        lock.lock();
        try {
            log.info("Get lock for {}", modelName);
            int currTime = 0;
            int maxTime = 30;
            switch (modelName) {
                case LLM:
                case ME5S:
                case CLIP_TEXT:
                case CLIP_IMAGE:
                    // A service that is already healthy is left running and not restarted.
                    if (heathCheck()) {
                        break;
                    }
                    // The port is taken from RegisterUtil by key and also published as a system
                    // property. The endpoint URL is then rebuilt from it so that later requests
                    // reach the new process.
                    String port = RegisterUtil.getPortByKey("model.service.http.port");
                    System.setProperty("model.service.http.port", port);
                    ModelServiceUtil.startModelService(port, modelServiceLogFile, enableLog, "0");
                    endpointConfig.modelServiceEndpoint = "http://127.0.0.1:" + port;
                    // Polls once a second for up to 30 seconds. A service that turns healthy after
                    // the last wait still counts as started; reaching 30 without health counts as
                    // a start failure.
                    while (!heathCheck() && currTime < maxTime) {
                        Thread.sleep(1000);
                        currTime++;
                    }
                    if (currTime >= maxTime && !heathCheck()) {
                        throw new ApplicationBaseException(ExceptionEnum.MODEL_SERVICE_START_FAILED);
                    }
                    break;
                case NLP:
                    // NLP uses EmbeddingService's health check. Returning here inside the try
                    // still unlocks in the finally block.
                    if (embeddingService.heathCheck()) {
                        return;
                    }
                    String port_nlp = RegisterUtil.getPortByKey("nlp.service.http.port");
                    System.setProperty("nlp.service.http.port", port_nlp);
                    NlpServiceUtil.startNlpService(port_nlp, 1, nlpServiceLogFile, enableLog);
                    endpointConfig.nlpServiceEndpoint = "http://127.0.0.1:" + port_nlp;
                    // Polls against the same 30-second budget as the model service, but through
                    // EmbeddingService's check.
                    while (!embeddingService.heathCheck() && currTime < maxTime) {
                        Thread.sleep(1000);
                        currTime++;
                    }
                    if (currTime >= maxTime && !embeddingService.heathCheck()) {
                        throw new ApplicationBaseException(ExceptionEnum.NLP_SERVICE_START_FAILED);
                    }
                    break;
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            log.info("Unlock for {}", modelName);
            lock.unlock();
        }
    }

    /**
     * Kills the process that hosts the model, but only when neither NLP nor ME5S reports a running
     * task; it takes no model lock. hasTask returns false when a service can't be reached, so a
     * dead service does not block the kill.
     */
    public void killProcess(ModelName modelName) {
        if (hasTask(ModelName.NLP) || hasTask(ModelName.ME5S)) {
            // The logged values are queried again at log time, which means two more task checks
            // and a repository lookup. They can therefore differ from the checks that caused the
            // refusal.
            log.error("Kill condition not met: {}, {}, {}", !hasTask(ModelName.NLP), !hasTask(ModelName.ME5S), documentRepository.getByStatus(TaskStatus.RUNNING.name()).size() == 0);
            throw new ApplicationBaseException(ExceptionEnum.MODEL_SCHEDULE_FAILED);
        }
        switch (modelName) {
            case LLM:
            case ME5S:
            case CLIP_TEXT:
            case CLIP_IMAGE:
                // Any of the four model-service models kills the whole model-service process,
                // which also stops the other three.
                ModelServiceUtil.killModelServiceBeforeStart();
                break;
            case NLP:
                NlpServiceUtil.killNlpServiceBeforeStart();
                break;
        }
    }

    /**
     * Decides whether the requested state already holds, and the fields compared depend on the
     * model: CLIP compares only gpuLayers, while NLP also compares batch size. Objects.equals
     * makes two null fields count as equal. Any exception is rethrown as MODEL_LOAD_FAILED.
     */
    private boolean hasSameStatus(ModelName modelName, ModelStatus currModelStatus, ModelStatus modelStatus) {
        try {
            return switch (modelName) {
                case LLM, ME5S -> {
                    yield Objects.equals(currModelStatus.getGpuLayers(), modelStatus.getGpuLayers()) && Objects.equals(currModelStatus.getThreadNum(), modelStatus.getThreadNum());
                }
                case NLP -> {
                    yield Objects.equals(currModelStatus.getGpuLayers(), modelStatus.getGpuLayers()) && Objects.equals(currModelStatus.getThreadNum(), modelStatus.getThreadNum()) && Objects.equals(currModelStatus.getBatchSize(), modelStatus.getBatchSize());
                }
                case CLIP_TEXT, CLIP_IMAGE -> {
                    yield Objects.equals(currModelStatus.getGpuLayers(), modelStatus.getGpuLayers());
                }
                // Any ModelName not listed above counts as unchanged, so loadModelToDevice returns
                // without loading it.
                default -> true;
            };
        } catch (Exception e) {
            log.error(e.toString());
            throw new ApplicationBaseException(ExceptionEnum.MODEL_LOAD_FAILED);
        }
    }

    /**
     * Unloads modelName from the model service under its lock. It sends no request when the model
     * service is unhealthy or the model is already at -2.
     */
    public void unloadModel(ModelName modelName) {
        ReentrantLock lock = modelLock.getModelLock(modelName);
        lock.lock();
        try {
            log.info("Get lock for {}", modelName);
            // heathCheck checks the model service even for NLP; for NLP the switch below then
            // reaches default and returns, so NLP is never unloaded here.
            if (!heathCheck() || getModelStatus(modelName).getGpuLayers() < -1) return;
            ModelLoadResponse response = new ModelLoadResponse();
            switch (modelName) {
                case LLM:
                    response = webClient
                            .patch()
                            .uri(endpointConfig.modelServiceEndpoint + UNLOAD_LLM_MODEL_PATH)
                            .retrieve()
                            .bodyToMono(ModelLoadResponse.class)
                            .block();
                    break;
                case ME5S:
                    response = webClient
                            .patch()
                            .uri(endpointConfig.modelServiceEndpoint + UNLOAD_ME5S_MODEL_FROM_CPU_PATH)
                            .retrieve()
                            .bodyToMono(ModelLoadResponse.class)
                            .block();
                    break;
                case CLIP_TEXT:
                    response = webClient
                            .patch()
                            .uri(endpointConfig.modelServiceEndpoint + UNLOAD_CLIP_TEXT_MODEL_FROM_CPU_PATH)
                            .retrieve()
                            .bodyToMono(ModelLoadResponse.class)
                            .block();
                    break;
                case CLIP_IMAGE:
                    response = webClient
                            .patch()
                            .uri(endpointConfig.modelServiceEndpoint + UNLOAD_CLIP_IMAGE_MODEL_FROM_CPU_PATH)
                            .retrieve()
                            .bodyToMono(ModelLoadResponse.class)
                            .block();
                    break;
                default:
                    return;
            }
            // Same result rules as loading: a null body or a nonzero code fails, and code 0
            // succeeds.
            if (response == null) {
                log.error("Unload the model {}  failed: ", modelName);
                throw new RuntimeException();
            } else if (response.getCode() != 0) {
                log.error("Unload the model {}  failed: {}", modelName, response);
                throw new RuntimeException(response.getMessage());
            }
            log.info("Unload the model {} : {}", modelName, Objects.requireNonNull(response));
        } catch (Exception e) {
            // Unload failures are also rethrown as MODEL_LOAD_FAILED, so callers of
            // loadModelToDevice can't tell an unload failure from a load failure.
            log.error(e.toString());
            throw new ApplicationBaseException(ExceptionEnum.MODEL_LOAD_FAILED, e.getMessage());
        } finally {
            log.info("Unlock for {}", modelName);
            lock.unlock();
        }
    }


    /**
     * Reads one model's state with a GET and maps it into ModelStatus. An unreachable service, a
     * null body, an unknown status string or an unlisted model is logged and yields a freshly
     * built ModelStatus rather than an exception. Callers then see that class's default field
     * values.
     */
    public ModelStatus getModelStatus(ModelName modelName) {
        try {
            ResponseEntity<ModelStatusResponse> response;
            switch (modelName) {
                case LLM:
                    response = restTemplate.exchange(
                            endpointConfig.modelServiceEndpoint + GET_LLM_MODEL_STATUS_PATH,
                            HttpMethod.GET, HttpEntity.EMPTY, ModelStatusResponse.class);
                    break;
                case ME5S:
                    response = restTemplate.exchange(
                            endpointConfig.modelServiceEndpoint + GET_ME5S_MODEL_STATUS_PATH,
                            HttpMethod.GET, HttpEntity.EMPTY, ModelStatusResponse.class);
                    break;
                case CLIP_TEXT:
                    response = restTemplate.exchange(
                            endpointConfig.modelServiceEndpoint + GET_CLIP_TEXT_MODEL_STATUS_PATH,
                            HttpMethod.GET, HttpEntity.EMPTY, ModelStatusResponse.class);
                    break;
                case CLIP_IMAGE:
                    response = restTemplate.exchange(
                            endpointConfig.modelServiceEndpoint + GET_CLIP_IMAGE_MODEL_STATUS_PATH,
                            HttpMethod.GET, HttpEntity.EMPTY, ModelStatusResponse.class);
                    break;
                case NLP:
                    response = restTemplate.exchange(
                            endpointConfig.nlpServiceEndpoint + GET_NLP_SERVICE_STATUS_PATH,
                            HttpMethod.GET, HttpEntity.EMPTY, ModelStatusResponse.class);
                    break;
                default:
                    throw new RuntimeException("Can't get model status for " + modelName);
            }

            log.info("Get {} model status {}", modelName, Objects.requireNonNull(response.getBody()));
            ModelStatus modelStatus = new ModelStatus();
            // gpuLayers: -1 means loaded on CPU, -2 means not loaded
            switch (response.getBody().getStatus()) {
                // Only GPU_LOADED keeps the layer count the service reports; a GPU_LOADED body
                // with gpuLayers 28 yields 28, while CPU_LOADED yields -1 whatever layer count
                // came back.
                case "GPU_LOADED":
                    modelStatus.setGpuLayers(response.getBody().getGpuLayers());
                    break;
                case "CPU_LOADED":
                    modelStatus.setGpuLayers(-1);
                    break;
                case "GPU_UNLOADED":
                case "CPU_UNLOADED":
                case "GPU_CPU_UNLOADED":
                    modelStatus.setGpuLayers(-2);
                    break;
                default:
                    throw new RuntimeException("Can't get" + modelName + "model status for gpu layers : " + response.getBody().getStatus());
            }
            // Code, thread count and batch size are copied whatever the status string was.
            modelStatus.setCode(response.getBody().getCode());
            modelStatus.setThreadNum(response.getBody().getThread_num());
            modelStatus.setBatchSize(response.getBody().getBatch_size());
            return modelStatus;
        } catch (Exception e) {
            log.error(e.toString());
            return new ModelStatus();
        }
    }

    /**
     * Checks only the model service. Any network or HTTP error returns false, but a reply with no
     * body gets past the try, and requireNonNull then throws NullPointerException to the caller.
     */
    public boolean heathCheck() {
        ResponseEntity<ModelServiceHealthCheckResponse> response;
        try {
            response = restTemplate.exchange(endpointConfig.modelServiceEndpoint + HEALTH_CHECK_PATH, HttpMethod.GET, HttpEntity.EMPTY, ModelServiceHealthCheckResponse.class);
        } catch (Exception e) {
            log.error("model service heath check failed:{}", e.toString());
            return false;
        }
        return Objects.requireNonNull(response.getBody()).isHealth();
    }

    /**
     * Asks the hosting service whether it is running a task. The model service signals one with
     * code 1 and the NLP service with code 2001. Any other code, and any exception, returns false.
     */
    public boolean hasTask(ModelName modelName) {
        ResponseEntity<ModelLoadResponse> response = null;
        try {
            switch (modelName) {
                case LLM:
                case ME5S:
                case CLIP_TEXT:
                case CLIP_IMAGE:
                    response = restTemplate.exchange(endpointConfig.modelServiceEndpoint + MODEL_CHECK_TASK_PATH, HttpMethod.GET, HttpEntity.EMPTY, ModelLoadResponse.class);
                    log.info("Check task for {} with return {}", modelName, response.getBody().toString());
                    if (response.getBody().getCode() == 1) {
                        return true;
                    }
                    break;
                case NLP:
                    response = restTemplate.exchange(endpointConfig.nlpServiceEndpoint + NLP_CHECK_TASK_PATH, HttpMethod.GET, HttpEntity.EMPTY, ModelLoadResponse.class);
                    log.info("Check task for {} with return {}", modelName, response.getBody().toString());
                    if (response.getBody().getCode() == 2001) {
                        return true;
                    }
                    break;
            }
            // If the switch matched no case, response is still null here. The resulting
            // NullPointerException is caught below and false is returned.
            log.info("Check task for {} with return {}", modelName, response.getBody().toString());
            return false;
        } catch (Exception e) {
            log.error("Failed to check task for {} with {}", modelName, e.toString());
            return false;
        }
    }

    /**
     * Asks the service to exit by a GET on its quit path and logs the reply body as text. Errors
     * are logged and swallowed, so this never throws and the caller can't tell whether the quit
     * worked; no lock is taken.
     */
    public void quitProcess(ModelName modelName) {
        String response = "";
        log.info("Quit for {}", modelName);
        try {
            switch (modelName) {
                case LLM:
                case ME5S:
                case CLIP_TEXT:
                case CLIP_IMAGE:
                    response = webClient
                            .get()
                            .uri(endpointConfig.modelServiceEndpoint + MODEL_QUIT_PROCESS_PATH)
                            .retrieve()
                            .bodyToMono(String.class)
                            .block();
                    break;
                case NLP:
                    response = webClient
                            .get()
                            .uri(endpointConfig.nlpServiceEndpoint + NLP_QUIT_PROCESS_PATH)
                            .retrieve()
                            .bodyToMono(String.class)
                            .block();
                    break;
            }
            log.info("Get quit response {}", response);
        } catch (Exception e) {
            log.error("Failed to quit {} : {}", modelName, e.toString());
        }
    }
}
