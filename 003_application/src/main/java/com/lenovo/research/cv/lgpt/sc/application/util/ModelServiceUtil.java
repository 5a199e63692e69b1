/*
 * Starts a local model-serving process from a batch script chosen by detected hardware, after
 * killing any instance left from an earlier run. startModelService queries GPU and vendor
 * information, computes how many layers to offload, and hands the script name and arguments to
 * gpuStartCmd. gpuStartCmd launches the script through cmd from the app/modelService folder under
 * the working directory. All failures inside the kill and launch steps are logged and swallowed,
 * so callers get no error signal beyond the declared exceptions.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.lenovo.research.cv.lgpt.sc.application.api.INvidiaGpuInfoRepository;
import com.lenovo.research.cv.lgpt.sc.application.api.impl.NvidiaGpuInfoRepository;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.GpuInfo;
import com.lenovo.research.cv.lgpt.sc.application.service.ISystemInfoService;
import com.lenovo.research.cv.lgpt.sc.application.service.impl.SystemInfoService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ModelService util class
 */
public class ModelServiceUtil {
    private static final Logger log = LoggerFactory.getLogger(ModelServiceUtil.class);

    public static void startModelService(String port, String logFilePath, String enableLog, String enableModel) throws IOException, InterruptedException {
        // Clearing an old instance first keeps the new process from competing with a leftover one.
        killModelServiceBeforeStart();
        INvidiaGpuInfoRepository nvidiaGpuInfoRepository = new NvidiaGpuInfoRepository();
        ISystemInfoService systemInfoService = new SystemInfoService(nvidiaGpuInfoRepository);
        List<GpuInfo> gpuInfoList = systemInfoService.getGpuInfo();
        // This amount of usable memory is subtracted before dividing by the per-layer cost of 110.
        int gpuBaseMem = 2253;
        if (gpuInfoList != null && gpuInfoList.size() > 0) {
            // number of layers offloaded to the GPU, derived from the usable memory
            int culLayers = (gpuInfoList.get(0).getUseableMemory() - gpuBaseMem) / 110 > 31 ? 35 : (gpuInfoList.get(0).getUseableMemory() - gpuBaseMem) / 110;
            // Usable memory below 2253 makes the quotient negative, and that is clamped to 0 so
            // everything stays off the GPU.
            int gpuLayers = Math.max(0, culLayers);
            // Only the first reported GPU is considered.
            gpuStartCmd(1, gpuLayers, port, "run_dhttp_server.bat", logFilePath, enableLog, enableModel);
        } else if (systemInfoService.hasIntel()) {
            gpuStartCmd(1, 35, port, "run_ihttp_server.bat", logFilePath, enableLog, enableModel);
        } else if (systemInfoService.hasAMDRmb()) {
            gpuStartCmd(1, 35, port, "run_arhttp_server.bat", logFilePath, enableLog, enableModel);
        } else if (systemInfoService.hasAMD()) {
            gpuStartCmd(1, 35, port, "run_ahttp_server.bat", logFilePath, enableLog, enableModel);
        } else if (systemInfoService.hasSnapdragon()) {
            gpuStartCmd(1, 35, port, "run_shttp_server.bat", logFilePath, enableLog, enableModel);
        }
    }

    /**
     * Reads the tasklist output line by line and force-kills the first known server image it
     * finds. The break means at most one server is killed per call.
     */
    public static void killModelServiceBeforeStart(){
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("tasklist").getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("lenovo.pfm.ihttp")) {
                    log.info("kill ihttp-server which start before.");
                    ProcessBuilder processBuilder = new ProcessBuilder("taskkill", "/F", "/IM", "lenovo.pfm.ihttp.exe");
                    processBuilder.start();
                    // The one-second pause gives taskkill time to end the process before the
                    // caller starts a new one.
                    Thread.sleep(1000);
                    break;
                }
                if (line.contains("lenovo.pfm.arhttp")) {
                    log.info("kill arhttp-server which start before.");
                    ProcessBuilder processBuilder = new ProcessBuilder("taskkill", "/F", "/IM", "lenovo.pfm.arhttp.exe");
                    processBuilder.start();
                    Thread.sleep(1000);
                    break;
                }
                if (line.contains("lenovo.pfm.dhttp")) {
                    log.info("kill dhttp-server which start before.");
                    ProcessBuilder processBuilder = new ProcessBuilder("taskkill", "/F", "/IM", "lenovo.pfm.dhttp.exe");
                    processBuilder.start();
                    Thread.sleep(1000);
                    break;
                }
                if (line.contains("lenovo.pfm.ahttp")) {
                    log.info("kill ahttp-server which start before.");
                    ProcessBuilder processBuilder = new ProcessBuilder("taskkill", "/F", "/IM", "lenovo.pfm.ahttp.exe");
                    processBuilder.start();
                    Thread.sleep(1000);
                    break;
                }
                if (line.contains("lenovo.pfm.shttp")) {
                    log.info("kill shttp-server which start before.");
                    ProcessBuilder processBuilder = new ProcessBuilder("taskkill", "/F", "/IM", "lenovo.pfm.shttp.exe");
                    processBuilder.start();
                    Thread.sleep(1000);
                    break;
                }
            }
        } catch (Exception e) {
            log.error(e.toString());
        }
    }

    /**
     * The script receives, in order, the layer count, the physical count, the port, enableModel,
     * and a 1/0 log flag. When logging is enabled, cmd appends both stdout and stderr to
     * logFilePath.
     */
    private static void gpuStartCmd(int physicalNum, int layersToGpu, String port, String bat, String logFilePath, String enableLog, String enableModel){
        try {
            // The script path is resolved against the JVM's working directory, so the process must
            // be started from the application root.
            String currentWorkingDirectory = Paths.get("").toAbsolutePath().toString();
            Path scriptPath = Paths.get(currentWorkingDirectory, "app", "modelService", bat);
            ProcessBuilder processBuilder;
            // Only the exact string "true" enables logging. A null value throws, and the catch
            // below logs that without starting anything.
            if (enableLog.equals("true")){
                processBuilder = new ProcessBuilder("cmd", "/c", "cd", scriptPath.getParent().toString(), "&&", bat, String.valueOf(layersToGpu), String.valueOf(physicalNum), port, enableModel, "1", ">>", logFilePath, "2>&1");
            }else{
                processBuilder = new ProcessBuilder("cmd", "/c", "cd", scriptPath.getParent().toString(), "&&", bat, String.valueOf(layersToGpu), String.valueOf(physicalNum), port, enableModel, "0");
            }
            log.info("EXE-----------------------{}", String.join(" ", processBuilder.command()));
            processBuilder.redirectErrorStream(true);

            // The process is started without waiting for it and without reading its output.
            processBuilder.start();
        }catch (Exception e){
            log.error(e.toString());
        }
    }
}
