package com.lenovo.research.cv.lgpt.sc.application.util;

/**
 * This class is tool class with filter key names and search paths.
 * It only contains constant.
 */

public class ConstantUtil {
    // filter key
    public static final String EXTENSION_FILTER_KEY = "extension";
    public static final String DOCUMENT_FILTER_KEY = "documentId";
    /**
     * Search paths for full-text queries; the two differ only in the index segment.
     */
    public static final String FULL_TEXT_PATH = "es/similarity_doc/_search";
    public static final String FULL_TEXT_DOC_PATH = "es/similarity_doc_name/_search";
}
