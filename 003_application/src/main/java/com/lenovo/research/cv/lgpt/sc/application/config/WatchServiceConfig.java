/*
 * Sets up file-system watching for the document root folder. At startup, every directory under it,
 * the root included, is registered for create, delete and modify events. Three HashMap beans keyed
 * by each registration's WatchKey are filled here: the watched path, plus an empty file-name stack
 * and an empty folder stack. Other beans read these maps alongside the WatchService. A Semaphore
 * with one permit is also exposed.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WatchServiceConfig {
    private static final Logger log = LoggerFactory.getLogger(WatchServiceConfig.class);

    /**
     * This default path is used when document.root.folder is unset.
     */
    @Value("${document.root.folder:D:\\book\\document}")
    private String folder;

    @Bean
    public WatchService watchService(Map<WatchKey, Path> keysMap, Map<WatchKey, Stack<Path>> fileNameStackMap, Map<WatchKey, Stack<Path>> folderStackMap) {
        try {
            WatchService watchService = FileSystems.getDefault().newWatchService();
            // Files.walk includes the start folder and recurses to every depth. Directories
            // created after startup are not registered by this method.
            Files.walk(Paths.get(folder))
                    .forEach(path -> {
                        if (Files.isDirectory(path)) {
                            try {
                                // A WatchService is not recursive, so each directory needs its own
                                // registration and key.
                                WatchKey watchKey = path.register(watchService,
                                        StandardWatchEventKinds.ENTRY_CREATE,
                                        StandardWatchEventKinds.ENTRY_DELETE,
                                        StandardWatchEventKinds.ENTRY_MODIFY);
                                keysMap.put(watchKey, path);
                                fileNameStackMap.put(watchKey, new Stack<>());
                                folderStackMap.put(watchKey, new Stack<>());
                            } catch (IOException e) {
                                // A directory that fails to register is logged and skipped, and
                                // the walk continues with the rest.
                                log.error("register error:", e);
                            }
                        }
                    });
            return watchService;

        } catch (IOException e) {
            log.error("init error:", e);
            // If the watch service cannot be created or the root folder cannot be walked (for
            // example, because it does not exist), this bean is null.
            return null;
        }
    }

    @Bean
    public Map<WatchKey, Path> keysMap() {
        // This map starts empty and is filled only by watchService.
        return new HashMap<>();
    }

    @Bean
    public Map<WatchKey, Stack<Path>> fileNameStackMap() {
        return new HashMap<>();
    }

    @Bean
    public Map<WatchKey, Stack<Path>> folderStackMap() {
        return new HashMap<>();
    }

    @Bean
    public Semaphore parseFileLock() {
        // With a single permit, only one holder can have the semaphore at a time.
        return new Semaphore(1);
    }
}
