/*
 * Reports host CPU and memory figures from OSHI handles that the constructor creates once, and
 * passes GPU queries to the injected repository. It classifies the processor by substrings of its
 * lower-cased vendor and model name. CPU usage comes from tick counters, so getCpuInfo keeps the
 * last counters in previousTicks and each call measures the span since the previous one. That
 * field is the only mutable state and is guarded by the instance lock. Every percentage goes
 * through percentage, which rounds to two decimals.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.api.INvidiaGpuInfoRepository;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.CpuInfo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.GpuInfo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.MemoryInfo;
import com.lenovo.research.cv.lgpt.sc.application.service.ISystemInfoService;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.CentralProcessor.TickType;
import oshi.hardware.GlobalMemory;

/**
 * Reads the host's CPU and memory through OSHI and its NVIDIA GPUs through the given repository.
 */
@Service
public class SystemInfoService implements ISystemInfoService {

    /**
     * Ryzen 6000-series model names, e.g. "AMD Ryzen 7 6800U" or "AMD Ryzen 5 PRO 6650H".
     */
    private static final Pattern AMD_REMBRANDT = Pattern.compile("ryzen\\s+\\d+\\s+(pro\\s+)?6\\d{3}");

    private final INvidiaGpuInfoRepository nvidiaGpuInfoRepository;

    private final CentralProcessor processor;

    private final GlobalMemory memory;

    /**
     * Counters from the last getCpuInfo call; null until the first call, which then measures from
     * boot.
     */
    private long[] previousTicks;

    public SystemInfoService(INvidiaGpuInfoRepository nvidiaGpuInfoRepository) {
        this.nvidiaGpuInfoRepository = nvidiaGpuInfoRepository;
        SystemInfo systemInfo = new SystemInfo();
        this.processor = systemInfo.getHardware().getProcessor();
        this.memory = systemInfo.getHardware().getMemory();
    }

    /**
     * The usage figures are percentages of the CPU time since the previous call (since boot for
     * the first), and toTal is the number of ticks in that span.
     */
    @Override
    public CpuInfo getCpuInfo() {
        long[] ticks = processor.getSystemCpuLoadTicks();
        long[] delta = new long[ticks.length];
        synchronized (this) {
            for (int i = 0; i < ticks.length; i++) {
                // The counters are read before the lock is taken, so a concurrent call can store
                // newer ones first; max keeps such a difference at zero instead of letting it go
                // negative.
                delta[i] = previousTicks == null ? ticks[i] : Math.max(0, ticks[i] - previousTicks[i]);
            }
            previousTicks = ticks;
        }
        // Example: user 250 plus nice 50 gives 300, the system group gives 100, iowait 0 and idle
        // 600, for a total of 1000; that yields used 30.0, sys 10.0, wait 0.0 and free 60.0.
        long user = delta[TickType.USER.getIndex()] + delta[TickType.NICE.getIndex()];
        long sys = delta[TickType.SYSTEM.getIndex()] + delta[TickType.IRQ.getIndex()]
                + delta[TickType.SOFTIRQ.getIndex()] + delta[TickType.STEAL.getIndex()];
        long wait = delta[TickType.IOWAIT.getIndex()];
        long idle = delta[TickType.IDLE.getIndex()];
        long total = user + sys + wait + idle;

        CpuInfo cpuInfo = new CpuInfo();
        cpuInfo.setCpuLogicalNum(processor.getLogicalProcessorCount());
        cpuInfo.setCpuPhysicalNum(processor.getPhysicalProcessorCount());
        cpuInfo.setToTal(total);
        cpuInfo.setUsed(percentage(user, total));
        cpuInfo.setSys(percentage(sys, total));
        cpuInfo.setWait(percentage(wait, total));
        cpuInfo.setFree(percentage(idle, total));
        cpuInfo.setCpuModel(processor.getProcessorIdentifier().getName());
        return cpuInfo;
    }

    @Override
    public MemoryInfo getMemoryInfo() {
        long total = memory.getTotal();
        long available = memory.getAvailable();
        MemoryInfo memoryInfo = new MemoryInfo();
        memoryInfo.setToTal(total);
        // Used memory is total minus available: 16000 total and 4000 available give used 12000 and
        // usage 75.0.
        memoryInfo.setUsed(total - available);
        memoryInfo.setFree(available);
        memoryInfo.setUsage(percentage(total - available, total));
        return memoryInfo;
    }

    @Override
    public List<GpuInfo> getGpuInfo() {
        return nvidiaGpuInfoRepository.getGpuInfos();
    }

    @Override
    public boolean hasAMD() {
        return vendor().contains("amd") || name().contains("amd");
    }

    @Override
    public boolean hasIntel() {
        return vendor().contains("intel") || name().contains("intel");
    }

    @Override
    public boolean hasAMDRmb() {
        // find, unlike matches, lets the pattern sit anywhere in the name; the pattern is lower
        // case, so it relies on name() lowering the text first.
        return hasAMD() && AMD_REMBRANDT.matcher(name()).find();
    }

    @Override
    public boolean hasSnapdragon() {
        return vendor().contains("qualcomm") || name().contains("snapdragon");
    }

    private String vendor() {
        return lowerCase(processor.getProcessorIdentifier().getVendor());
    }

    private String name() {
        return lowerCase(processor.getProcessorIdentifier().getName());
    }

    /**
     * Locale.ROOT keeps lowering independent of the default locale, so under a Turkish locale
     * "INTEL" still becomes "intel"; null becomes empty, so every contains check answers false.
     */
    private static String lowerCase(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static double percentage(long part, long total) {
        // Rounds to two decimals: 1 of 3 gives 3333.33, which rounds to 3333 and then gives 33.33;
        // a zero or negative total gives 0 instead of NaN or infinity.
        return total <= 0 ? 0 : Math.round(part * 10000.0 / total) / 100.0;
    }
}
