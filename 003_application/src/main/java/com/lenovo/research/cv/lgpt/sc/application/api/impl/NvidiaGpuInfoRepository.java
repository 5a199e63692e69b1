/*
 * Reads each GPU's name, total memory and used memory by running nvidia-smi with CSV output and no
 * header, and turns each line into a GpuInfo. Any exception, including a memory field with no
 * digits, is logged and the list built so far is returned. Callers therefore get an empty or
 * partial list rather than an error.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.impl;

import com.lenovo.research.cv.lgpt.sc.application.api.INvidiaGpuInfoRepository;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.GpuInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NvidiaGpuInfoRepository implements INvidiaGpuInfoRepository {
    private static final Logger log = LoggerFactory.getLogger(NvidiaGpuInfoRepository.class);

    @Override
    public List<GpuInfo> getGpuInfos() {
        List<GpuInfo> gpuInfoList = new ArrayList<>();
        try {
            // The query asks for exactly three columns in this order, and the indices 0, 1 and 2
            // below depend on that order.
            ProcessBuilder processBuilder = new ProcessBuilder("nvidia-smi",
                    "--query-gpu=name,memory.total,memory.used",
                    "--format=csv,noheader");
            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                // One line per GPU, like this:NVIDIA RTX 6000 Ada Generation, 49140 MiB, 45142 MiB
                String line;
                while ((line = reader.readLine()) != null) {
                    // An empty line ends parsing early and returns the GPUs collected so far.
                    if (line.equals("")) {
                        // No further GPU exists
                        return gpuInfoList;
                    }
                    List<String> infos = List.of(line.split(","));
                    String name = infos.get(0);
                    // Only the first run of digits in each memory field is used, so " 49140 MiB"
                    // gives 49140. With 45142 used, useableMemory is 49140 - 45142 = 3998.
                    Pattern pattern = Pattern.compile("\\d+");
                    Matcher memoryTotalMatcher = pattern.matcher(infos.get(1));
                    Matcher memoryUsedMatcher = pattern.matcher(infos.get(2));
                    if (memoryTotalMatcher.find() && memoryUsedMatcher.find()) {
                        int memoryTotal = Integer.parseInt(memoryTotalMatcher.group());
                        int memoryUsed = Integer.parseInt(memoryUsedMatcher.group());
                        GpuInfo gpuInfo = GpuInfo.builder()
                                .usedMemory(memoryUsed)
                                .totalMemory(memoryTotal)
                                .useableMemory(memoryTotal - memoryUsed)
                                .usageRate(0)
                                .name(name).build();
                        gpuInfoList.add(gpuInfo);
                    } else {
                        // The exception is caught by the outer catch, so the remaining lines are
                        // not read and only the earlier GPUs are returned.
                        throw new IllegalArgumentException("Can't find number");
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception's toString is logged, without a stack trace.
            log.error(e.toString());
        }
        return gpuInfoList;
    }
}
