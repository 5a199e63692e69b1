/*
 * Prepares a local data area under the user's home folder and starts the service center on top of
 * it. The order is: create the directories, exchange values with RegisterUtil, copy the results
 * into JVM system properties, start the model and NLP services in the background, and finally run
 * Spring. Every property is set before SpringApplication.run, so Spring Boot can bind keys such as
 * server.port and server.address from the system properties. The static enableModel flag is shared
 * between argument parsing and the model-service start.
 */
package com.lenovo.research.cv.lgpt.sc.application;

import com.github.windpapi4j.InitializationFailedException;
import com.github.windpapi4j.WinAPICallFailedException;
import com.lenovo.research.cv.lgpt.sc.application.config.ProcessMutex;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ScheduleModel;
import com.lenovo.research.cv.lgpt.sc.application.util.ModelServiceUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.NlpServiceUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.RegisterUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Indexed;

@SpringBootApplication
@EnableScheduling
@EnableAsync
@EnableCaching
@EnableRetry
@Indexed
public class LgptServiceCenterApplication {
    private static final Logger log = LoggerFactory.getLogger(LgptServiceCenterApplication.class);

    /**
     * Starts as "0" and becomes "1" only when the first program argument is exactly
     * "--schedule=1"; it is then passed to startModelService.
     */
    public static String enableModel = "0";

    // DB password
    public static final String REGISTER_DB_PASSWORD_KEY = "db.password";
    // DB password is encrypted
    public static final String REGISTER_DB_ENCRYPT_KEY = "db.encrypt";
    // dir path of document use to monitor by Document monitor service
    public static final String REGISTER_MONITOR_DIRECTORY_KEY = "monitor.directory";
    // vector db password
    public static final String REGISTER_LUCENE_PASSWORD_KEY = "vector.db.password";
    // service center start port
    private static final String REGISTER_PORT_KEY = "server.port";

    // Service center start port
    private static final String PROPERTIES_PORT_KEY = "server.port";
    // Service center bind address
    private static final String PROPERTIES_ADDRESS_KEY = "server.address";
    // dir path of document use to monitor by Document monitor service
    private static final String PROPERTIES_MONITOR_DIRECTORY_KEY = "document.root.folder";
    // Derby data file store location
    private static final String PROPERTIES_DERBY_PATH_KEY = "derby.root.folder";

    // Model service port
    public static final String PROPERTIES_MODEL_SERVICE_HTTP_PORT_KEY = "model.service.http.port";
    // nlp service port
    public static final String PROPERTIES_NLP_SERVICE_HTTP_PORT_KEY = "nlp.service.http.port";
    // nlp service thread number
    private static final String PROPERTIES_NLP_SERVICE_THREAD_NUM_KEY = "nlp.service.thread.num";

    // derby home
    private static final String DERBY_HOME = "derby.home";
    /**
     * Key under which the data-home path is published as a system property before Spring starts.
     */
    public static final String DATA_HOME = "data.home";
    // model service log file path
    public static final String MODEL_SERVICE_LOG_FILE = "model.service.log.file";
    // nlp service log file path
    public static final String NLP_SERVICE_LOG_FILE = "nlp.service.log.file";
    // enable logging
    public static final String ENABLE_LOGGING = "el";

    /**
     * Set only in schedule mode, with the HIGH_PERFORMANCE model name as its value; otherwise the
     * property stays unset.
     */
    public static final String SCHEDULE_MODE = "schedule.mode";

    public static void main(String[] args) throws IOException, InterruptedException, InitializationFailedException, WinAPICallFailedException {
        String version = System.getProperty("java.version");
        log.debug("Java version: " + version);

        //Derby、Document & PdfFile directory store location in local file essentially.
        String dataHome = System.getProperty("user.home") + "\\AppData\\Local\\PFM_E_Service";
        // All four working folders sit directly under dataHome, for example the user's home plus
        // \AppData\Local\PFM_E_Service\derby, using Windows-style separators.
        String appDataLocal = dataHome + "\\document";
        String derbyDataLocal = dataHome + "\\derby";
        String derbyLogLocal = dataHome + "\\logs";
        String pdfPreview = dataHome + "\\PdfFile";

        // The data home is created first, before the background lock task starts, so that task
        // runs after the folder exists.
        Path dataHomePath = Paths.get(dataHome);
        if (!Files.exists(dataHomePath)) {
            Files.createDirectories(dataHomePath);
        }

        // The lock runs on the common pool and is never awaited, so main goes on at once and does
        // not see any exception it throws.
        CompletableFuture.runAsync(() -> {
            new ProcessMutex().lockFile();
        });

        //Create PdfFile directory
        Path pdfPreviewPath = Paths.get(pdfPreview);
        if (!Files.exists(pdfPreviewPath)) {
            Files.createDirectories(pdfPreviewPath);
        }

        //Create Document directory
        Path monitorPath = Paths.get(appDataLocal);
        if (!Files.exists(monitorPath)) {
            Files.createDirectories(monitorPath);
        }

        //Create Derby directory
        Path derbyPath = Paths.get(derbyDataLocal);
        if (!Files.exists(derbyPath)) {
            Files.createDirectories(derbyPath);
        }

        //Log directory
        Path derbyLogPath = Paths.get(derbyLogLocal);
        if (!Files.exists(derbyLogPath)) {
            Files.createDirectories(derbyLogPath);
        }

        // The Derby path is stored lower-cased, whereas derby.root.folder at the later setProperty
        // call gets the original case.
        RegisterUtil.setValueByKey(DERBY_HOME, derbyPath.toString().toLowerCase());

        // REGISTER_PORT_KEY and PROPERTIES_PORT_KEY hold the same text, "server.port", so the
        // stored port lands under the property name Spring reads.
        String serverPortNumber = RegisterUtil.getPortByKey(REGISTER_PORT_KEY);
        String modelServicePort = RegisterUtil.getPortByKey(PROPERTIES_MODEL_SERVICE_HTTP_PORT_KEY);
        String nlpServicePort = RegisterUtil.getPortByKey(PROPERTIES_NLP_SERVICE_HTTP_PORT_KEY);
        // If no value is stored yet, the default is the lower-cased document folder created above.
        String directory = RegisterUtil.getValueByKeyWithDefault(REGISTER_MONITOR_DIRECTORY_KEY, monitorPath.toString().toLowerCase());
        String enableLog = RegisterUtil.getValueByKeyWithDefault(ENABLE_LOGGING, "false");
        // Writes a thread count of 1, which matches the literal 1 passed to startNlpService below.
        RegisterUtil.setValueByKey(PROPERTIES_NLP_SERVICE_THREAD_NUM_KEY, "1");

        System.setProperty(DATA_HOME, dataHome);
        // The comparison is exact and case-sensitive, so a stored "TRUE" or "yes" leaves logging
        // off.
        if (enableLog.equals("true")) {
            System.setProperty("derby.stream.error.file", derbyLogPath + "/derby.log");
        } else {
            // With logging off, the Derby error-file property is set to an empty string rather
            // than left unset.
            System.setProperty("derby.stream.error.file", "");
        }
        System.setProperty("hibernate.jdbc.lob.non_contextual_creation", "true");
        System.setProperty(PROPERTIES_MODEL_SERVICE_HTTP_PORT_KEY, modelServicePort);
        System.setProperty(PROPERTIES_NLP_SERVICE_HTTP_PORT_KEY, nlpServicePort);
        System.setProperty(PROPERTIES_PORT_KEY, serverPortNumber);
        System.setProperty(PROPERTIES_ADDRESS_KEY, "127.0.0.1");
        System.setProperty(PROPERTIES_MONITOR_DIRECTORY_KEY, directory);
        System.setProperty(PROPERTIES_DERBY_PATH_KEY, derbyPath.toString());
        // This is the same log path that is later handed to startModelService, and the NLP path
        // matches the startNlpService call in the same way.
        System.setProperty(MODEL_SERVICE_LOG_FILE, derbyLogLocal + "//modelService.log");
        System.setProperty(NLP_SERVICE_LOG_FILE, derbyLogLocal + "//nlpService.log");
        System.setProperty(ENABLE_LOGGING, enableLog);

        // Only args[0] is checked. "--schedule=0", or "--schedule=1" given as the second argument,
        // leaves the default mode.
        if (args.length > 0  && args[0].equals("--schedule=1")) {
            System.setProperty(SCHEDULE_MODE, ScheduleModel.HIGH_PERFORMANCE.toString());
            enableModel = "1";
        }

        // A failure here is wrapped in the future and is never joined, so it does not stop Spring
        // startup; it is only logged.
        CompletableFuture.runAsync(() -> {
            try {
                // enableModel is read when this task runs; it was already assigned before the task
                // was submitted, so schedule mode passes "1".
                ModelServiceUtil.startModelService(modelServicePort, derbyLogLocal + "//modelService.log", enableLog, enableModel);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).exceptionally(e -> {
            log.error("start model service failed.", e);
            return null;
        });

        // The NLP service starts at the same time as the model service and is not joined either,
        // so the two may finish in either order, even after Spring is up.
        CompletableFuture.runAsync(() -> {
            try {
                NlpServiceUtil.startNlpService(nlpServicePort, 1, derbyLogLocal + "//nlpService.log", enableLog);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).exceptionally(e -> {
            log.error("start nlp service failed.", e);
            return null;
        });

        // Runs last, after every system property above has been set.
        SpringApplication.run(LgptServiceCenterApplication.class, args);
    }
}
