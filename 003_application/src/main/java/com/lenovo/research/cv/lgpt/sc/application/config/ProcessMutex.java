/*
 * Allows only one running instance per user by holding an exclusive lock on a file under the
 * user's AppData\Local\PFM_E_Service folder. Once the lock is held, lockFile sleeps forever, so
 * the calling thread never returns from it. Any failure to create, open or lock the file ends the
 * JVM with status 1.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProcessMutex {
    private static final Logger log = LoggerFactory.getLogger(ProcessMutex.class);
    private static final String LOCK_FILE_PATH = "process.lock";

    private FileLock lock;

    public void lockFile() {
        try {
            // The path is built with Windows backslashes. createNewFile creates only the file, so
            // the PFM_E_Service folder must already exist; otherwise the IOException leads to the
            // catch and the process exits.
            File lockFile = new File(System.getProperty("user.home") + "\\AppData\\Local\\PFM_E_Service\\" + LOCK_FILE_PATH);
            if (!lockFile.exists()) {
                if (!lockFile.createNewFile()) {
                    log.error("can't create lock file, start failed");
                    System.exit(1);
                }
            }

            // The file and channel are kept open for the life of the JVM, and the lock lasts only
            // while the channel stays open.
            RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
            FileChannel channel = file.getChannel();

            while (true) {
                if (lock == null) {
                    // tryLock returns null instead of blocking when another process holds the
                    // lock.
                    lock = channel.tryLock();
                }

                if (lock == null) {
                    log.error("Another process is already running.");
                    System.exit(1);
                }

                log.debug("get lock");
                // Sleeping for Long.MAX_VALUE ms parks this thread while holding the lock. An
                // interrupt throws InterruptedException, which lands in the catch and exits the
                // process.
                Thread.sleep(Long.MAX_VALUE);
            }
        } catch (Exception e) {
            log.error("Another process is already running.");
            log.error("get exception when try to get lock", e);
            System.exit(1);
        }
    }
}
