package com.lenovo.research.cv.lgpt.sc.application.util;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lucene util class
 */
public class LuceneUtil {
    private static final Logger log = LoggerFactory.getLogger(LuceneUtil.class);

    /**
     * Constant of Table's Volume size
     */
    public static final long TABLE_VOLUME_SIZE = 100000;
    public static final long TABLE_MERGE_THRESHOLD = 80000;

    /**
     * format date to  collection name data pattern.
     *
     * @param timestamp indexing time
     * @return collection name
     */
    public static String formatDateToCollectionName(String timestamp) {
        // Dashes, colons and spaces become underscores: "yyyy-MM-dd HH:mm:ss" turns into
        // "_yyyy_MM_dd_HH_mm_ss" once prefixed.
        String tableName = timestamp.replace('-', '_').replace(':', '_').replace(' ', '_');
        // The prefix keeps the name from starting with a digit.
        tableName = "_" + tableName;
        return tableName;
    }

    public static boolean hasFile(String filepath) {
        File file = new File(filepath);
        if (!file.isDirectory()) {
            return false;
        }
        String[] fileList = file.list();
        // list() returns null on an I/O error; that and an empty directory both count as having no
        // files.
        return fileList != null && fileList.length > 0;
    }
}
