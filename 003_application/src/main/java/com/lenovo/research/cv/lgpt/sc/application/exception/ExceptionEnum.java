/*
 * Catalogue of application error codes, each pairing a numeric value with a message that
 * ApplicationBaseException copies into its errorCode and errorMessage. The codes are grouped by
 * leading digit: 1 for general failures, 2 for documents, 3 for prompts, 4 for retrieval and chat,
 * 5 for model agents and 6 for pictures, with SUCCESS and FAILURE as 1 and 0. Lookup from a number
 * goes through of(), which the REST exception handler uses to turn a validation message such as
 * "40017" back into its text.
 */
package com.lenovo.research.cv.lgpt.sc.application.exception;

public enum ExceptionEnum {
    /**
     * basic.
     */
    SUCCESS(1, "Action performed successfully."),
    FAILURE(0, "Action performed failed."),
    MD5_GENERATE_FAILED(10001, "Failed to generate MD5 string."),
    DATE_FORMAT_ERROR(10002, "Date format is not correct"),
    DATE_FORMAT_ANNOTATION_EMPTY(10003, "The annotation DateFormat should be provided when convert String to LocalDateTime"),
    JSON_FORMAT_PARSE_ERROR(10004, "The json content provided can't parsed as expected."),
    DB_INTEGRITY_VIOLATION_ERROR(10005, "The sql you executed has an data integrity violation error."),
    DATA_VALIDATION_ERROR(10006, "The input data is not valid according to required."),
    /**
     * Messages containing %s are templates that are filled only through the varargs constructor of
     * ApplicationBaseException; the other constructors keep the literal %s in the message.
     */
    HTTP_4XX_ERROR(10007, "Get 4xx error from http request with content: %s."),
    HTTP_5XX_ERROR(10008, "Get 5xx error from http request with content: %s."),
    /**
     * The *_INTERFACE_ERROR entries cover failed calls for LLM streaming, document parsing, GPS
     * lookup, project-name parsing and answer retrieval.
     */
    LLM_STREAM_INTERFACE_ERROR(10009, "Get exception when try to get stream response from LLM."),
    DOCUMENT_PARSE_INTERFACE_ERROR(10010, "Get exception when try to parse document."),
    GPS_LOCATION_INTERFACE_ERROR(10011, "Get exception when try to translate GPS to location."),
    PROJECT_NAME_PARSE_INTERFACE_ERROR(10012, "Get exception when try to parse project name."),
    GET_ANSWER_INTERFACE_ERROR(10013, "Get exception when try to get answer."),
    INVALID_TOKEN_ERROR(10014, "invalid token"),

    /**
     * document.
     */
    DOCUMENT_NOT_FOUND(20001, "Document not found with the path you provided."),
    PARSE_FILE_ERROR(20002, "Get exception when try to parse PDF file."),
    PARSE_FILE_RESPONSE_ERROR(20003, "The body from parse file is empty."),
    READ_DOCUMENT_LAST_MODIFY_FAILED(20004, "Failed to read the document's last modify date with the path given."),
    READ_PICTURE_EXIF_FAILED(20005, "Failed to read picture's exif information."),
    DELETE_DOCUMENT_VECTOR_DB_FAILED(20006, "Failed to delete the document in vector database."),
    PARSE_FILE_RESPONSE_EMPTY(20007, "The text feature from parse file is empty."),
    TEXT_FEATURE_LIST_EMPTY(20008, "The text feature get by the document path list is empty."),
    DOCUMENT_PATH_LIST_EMPTY(20009, "Can't summary with empty document path list."),
    DOCUMENT_IO_EXCEPTION(200010, "Get IOException when read document."),
    DOCUMENT_ACQUIRE_LOCK_FAILED(20011, "Failed to acquire lock by file channel."),
    DOCUMENT_CLOSE_CHANNEL_FAILED(20012, "Failed to close channel."),
    DOCUMENT_READ_FAILED(20013, "Failed to read document."),
    USER_MD5_GENERATE_FAILED(20014, "Failed to generate MD5 document."),
    FULL_TEXT_RESPONSE_EMPTY(20016, "Full-text search result is empty."),
    FULL_TEXT_RESPONSE_ERROR(20017, "Failed to retrieve full-text result for text."),
    THREAD_INTERRUPTED_ERROR(20018, "Thread interrupted."),
    DOCUMENT_STATUS_ERROR(20019, "The document has not been parsed or parsed with error."),
    LINK_FILE_NOT_EXIST(20020, "The target file is not exist."),
    FOLDER_NOT_EXIST(20021, "The folder you provided is not exist."),
    ADD_DOCUMENT_FAILED(20022, "Add document to database failed."),
    UPDATE_DOCUMENT_FAILED(20023, "Update document to database failed."),
    WALK_THRU_FOLDER_FAILED(20024, "Can't walk thru the folder provided."),
    TARGET_FILE_NOT_EXIST(20025, "Can't find the target file."),
    DELETE_FILE_FAILED(20026, "Delete file failed."),
    STOP_PARSING_FAILED(20027, "Stop parsing file failed."),
    INTERACT_NOT_SUPPORT_UNDER_IDLE_STATE(20028, "Interact is not supported under IDLE mode."),
    UNSUPPORTED_LANGUAGE_TYPE(20029, "The input language type is still unsupported."),
    DOCUMENT_ID_NOT_EXIST(20030, "documentId not exist."),

    /**
     * prompt.
     */
    PROMPT_NOT_FOUND(30001, "Prompt not found with the id you provided."),

    /**
     * rag.
     */
    CHAT_SERVICE_EXCEPTION(40001, "Get exception when call chat service."),
    SEARCH_POINT_FAILED(40002, "Failed to search point in vector database."),
    SESSION_NOT_FOUND(40003, "Session not found, create new session first."),
    GET_COLLECTIONS_FAILED(40004, "Failed to get all collections from vector database"),
    CREATE_COLLECTION_FAILED(40005, "Failed to create a collection in vector database"),
    INSERT_INTO_COLLECTION_FAILED(40006, "Failed to insert into collection in vector database"),
    EXCESSIVE_DOCUMENT_PASSED_IN(40007, "Find more document path passed in than required."),
    NO_DOCUMENT_PASSED_IN(40008, "No document path passed in."),
    MAX_TOKEN_EXCEED(40009, "Token count exceed max token configuration."),
    NO_CHUNK_SEARCHED_OUT(40010, "Can't find the chunk related in ppt or pptx file."),
    CAN_NOT_FIND_DEVICE_TOOL(40011, "Can't find any device tool."),
    ONLY_ONE_DOCUMENT(40012, "Only accept 1 document passed in."),
    NO_PROPERTIES_FOUND(40013, "Can't find the properties in document which is used for return."),
    FILE_NOT_FOUND(40014, "Can't find the file in knowledge base."),
    FILE_NOT_COMPLETED(40015, "Can't use non-completed file."),
    /**
     * Another single-argument template, filled the same way as HTTP_4XX_ERROR.
     */
    MODEL_SERVICE_REQUEST_FAILED(40016, "Failed to get response from model service with reason: %s."),
    /**
     * A validation annotation whose message is "40017" makes the handler answer with this code and
     * this message.
     */
    USER_INPUT_TOO_SHORT(40017, "The user input is too short to generate response."),
    USER_INPUT_TOO_LONG(40018, "The user input has exceeded the maximum limit."),
    SERVICE_DOCUMENT_NOT_EXIST(40019, "The service document is not exist with the ID you provided."),
    REQUEST_NOT_EXIST(40020, "The requested ID does not exist."),

    /**
     * model agent.
     */
    GET_MODEL_STATUS_FAILED(50001, "Failed to get model status."),
    MODEL_LOAD_FAILED(50002, "Failed to load/unload model: %s."),
    MODEL_WARMUP_FAILED(50003, "Failed to warmup model."),
    MODEL_SCHEDULE_FAILED(50004, "Failed to schedule model."),
    MODEL_SERVICE_START_FAILED(50005, "Failed to start model service."),
    NLP_SERVICE_START_FAILED(50006, "Failed to nlp model service."),
    MODEL_SCHEDULE_OOM(50007, "Failure to allocate sufficient space when scheduling models."),
    GET_LOCK_FAILED(50008, "Failed to get lock."),
    FAILED_ACCESS_MODEL(50009, "The current module is not enabled."),

    /**
     * picture related.
     */
    UNSUPPORTED_PICTURE_FORMAT(60001, "Unsupported picture formats."),
    GET_PICTURE_INFO_FAILED(60002, "Get picture info failed: %s."),
    /**
     * With the constant list closed on its own line, every entry, including the last, ends with a
     * comma.
     */
    ;

    /**
     * Boxed Integer, which is why of() compares with equals; == on boxed values outside the small
     * cached range would compare references, not numbers.
     */
    private final Integer value;

    private final String message;

    /**
     * Scans every constant in declaration order and returns null for a code with no entry, such as
     * 99999, or for a null argument, since equals(null) is false. If two entries shared a value,
     * the first one declared would be returned.
     */
    public static ExceptionEnum of(Integer value) {
        for (ExceptionEnum result : values()) {
            if (result.getValue().equals(value)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Runs once per constant during class initialisation, so each code and message is fixed from
     * then on.
     */
    ExceptionEnum(final Integer value, final String message) {
        this.value = value;
        this.message = message;
    }

    public Integer getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
