/*
 * Launches a local NLP preprocessing service by running start.bat through cmd. It first kills any
 * earlier instance. The script is found under app/nlpService/preprocessing_api relative to the
 * working directory, and it gets the port plus an optional append-redirect of all output to a log
 * file. Every failure is logged and swallowed, so a failed start is visible only in the log.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NlpService util class
 */
public class NlpServiceUtil {
    private static final Logger log = LoggerFactory.getLogger(NlpServiceUtil.class);

    public static void startNlpService(String port, Integer threadNum, String logFilePath, String enableLog) {
        try {
            // Killing first, before building the command, keeps two instances from contending for
            // the same port.
            killNlpServiceBeforeStart();
            String currentWorkingDirectory = Paths.get("").toAbsolutePath().toString();
            Path startScriptPath = Paths.get(currentWorkingDirectory, "app", "nlpService", "preprocessing_api", "start.bat");
            ProcessBuilder processBuilder;
            // Only the exact string "true" enables logging; a null enableLog throws and ends up in
            // the catch.
            if (enableLog.equals("true")) {
                processBuilder = new ProcessBuilder("cmd", "/c", "cd", startScriptPath.getParent().toString(), "&&", "start.bat", port, ">>", logFilePath, "2>&1");
            }else{
                processBuilder = new ProcessBuilder("cmd", "/c", "cd", startScriptPath.getParent().toString(), "&&", "start.bat", port);
            }
            processBuilder.redirectErrorStream(true);
            // Started without waiting, so this method returns before the service is ready.
            processBuilder.start();
        } catch(Exception e) {
            log.error(e.toString());
        }
    }

    public static void killNlpServiceBeforeStart() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("tasklist").getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Stops at the first matching tasklist line and kills by image name, so every
                // process with that image is ended in one call.
                if (line.contains("lenovo.pfm.nlp")) {
                    log.info("kill python which start before.");
                    ProcessBuilder processBuilder = new ProcessBuilder("taskkill", "/F", "/IM", "lenovo.pfm.nlp.exe");
                    processBuilder.start();
                    Thread.sleep(1000);
                    break;
                }
            }
        } catch(Exception e) {
            log.error(e.toString());
        }
    }
}
