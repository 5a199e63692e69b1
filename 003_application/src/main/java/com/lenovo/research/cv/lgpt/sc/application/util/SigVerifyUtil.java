/*
 * Checks a file's digital signature by running sigverify.exe from the "app" directory on the given
 * path. Success is reported only when the tool's standard output contains "Hash was found in
 * catalog".
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 数字签名校验
 */
public class SigVerifyUtil {
    private final static Logger log = LoggerFactory.getLogger(SigVerifyUtil.class);
    public static boolean sigVerify(String path) throws IOException {
        // 路径作为单独参数传入，不经 cmd 解释
        File appDir = new File("app");
        Process process = new ProcessBuilder(new File(appDir, "sigverify.exe").getAbsolutePath(), String.valueOf(path))
                .directory(appDir).start();
        StringBuilder builder = new StringBuilder();
        // Reads standard output to end of stream, joining lines with no separator; standard error
        // is not read.
        try (Scanner scanner = new Scanner(process.getInputStream())) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                builder.append(line);
            }
        }
        boolean verifyResult = builder.toString().contains("Hash was found in catalog");
        return verifyResult;
    }
}
