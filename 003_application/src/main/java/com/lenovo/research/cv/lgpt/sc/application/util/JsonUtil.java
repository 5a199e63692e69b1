package com.lenovo.research.cv.lgpt.sc.application.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDateTime;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static Jackson helpers with the same conventions as the ObjectMapper of JsonConfig: null fields
 * are left out, unknown properties are ignored and LocalDateTime is written as yyyy-MM-dd HH:mm:ss.
 * Failures are logged and never thrown.
 */
public class JsonUtil {
    private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

    /**
     * One shared mapper. ObjectMapper is thread-safe once configured, and this one is never
     * changed after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule()
                    .addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DateUtil.COMPARABLE_FORMATTER))
                    .addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(DateUtil.COMPARABLE_FORMATTER)))
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

    private JsonUtil() {
    }

    /**
     * The JSON text of the object, or null when it can't be serialized.
     */
    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // The class name is logged rather than the object, so logging never calls its
            // toString.
            log.warn("Failed to write {} as JSON.", object == null ? null : object.getClass().getName(), e);
            return null;
        }
    }

    /**
     * Empty when the text is null, empty, the JSON null, or can't be read as the class.
     */
    public static <T> Optional<T> parse(String json, Class<T> clazz) {
        // Returned before Jackson, which rejects empty input, so empty text is not logged as a
        // failure.
        if (json == null || json.isEmpty()) {
            return Optional.empty();
        }
        try {
            // ofNullable because the text null reads as a null value.
            return Optional.ofNullable(MAPPER.readValue(json, clazz));
        } catch (JsonProcessingException e) {
            log.warn("Failed to read JSON as {}.", clazz.getName(), e);
            return Optional.empty();
        }
    }

    /**
     * Empty when the text is null, empty, the JSON null, or can't be read as the type.
     */
    public static <T> Optional<T> readValueWithNull(String json, TypeReference<T> typeReference) {
        if (json == null || json.isEmpty()) {
            return Optional.empty();
        }
        try {
            // A TypeReference keeps generic arguments such as List<Sentence>, which a Class can't
            // carry.
            return Optional.ofNullable(MAPPER.readValue(json, typeReference));
        } catch (JsonProcessingException e) {
            log.warn("Failed to read JSON as {}.", typeReference.getType(), e);
            return Optional.empty();
        }
    }
}
