/*
 * Checks file signatures before the service runs: a manifest file's own signature is verified
 * first, then each of its lines is treated as a file path and verified too. Any failed check or
 * read error logs the cause and ends the JVM with status 1, so preCheck returns only when every
 * check passed.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.util.SigVerifyUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IPCUtil {

    public void preCheck() {
        try {
            // The path is relative to the working directory and uses Windows separators; verifying
            // the manifest before reading it means the listed paths come from a checked file.
            boolean ret = SigVerifyUtil.sigVerify(".\\app\\ai_now_service.txt");
            if (!ret) {
                log.error("checkSignature failed for file: " + "ai_now_service.txt");
                System.exit(1);
            }
        } catch (IOException e) {
            log.error("checkSignature failed: " + e.getMessage());
            System.exit(1);
        }
        List<String> fileList = new ArrayList<>();
        try {
            try (
                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(".\\app\\ai_now_service.txt")));
            ) {
                String linestr;
                while ((linestr = br.readLine()) != null) {
                    fileList.add(linestr);

                }
            }
        } catch (Exception e) {
            log.error("checkSignature failed: " + e.getMessage());
            System.exit(1);
        }

        // With an empty manifest, only the manifest itself has been checked.
        for (String file : fileList) {
            try {
                boolean ret = SigVerifyUtil.sigVerify(file);
                if (!ret) {
                    log.error("checkSignature failed for file: " + file);
                    System.exit(1);
                }
            } catch (IOException e) {
                log.error("checkSignature failed: " + e.getMessage());
                System.exit(1);
            }
        }
        log.info("checkSignature successfully");
    }

}
