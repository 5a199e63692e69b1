/*
 * Builds the shared Jackson ObjectMapper and wraps it in a message converter so HTTP bodies use
 * the same settings. LocalDateTime values are written with the DATE_TIME_FORMATTER pattern and
 * read by DateDeserializer, which accepts more than one format. Every String property is read
 * through StringJsonDeserializer. Unknown input properties are ignored, and null properties are
 * left out of output.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.lenovo.research.cv.lgpt.sc.application.util.DateFormatterEnum;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.InvalidPropertiesFormatException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Configuration
public class JsonConfig {
    private static final Logger log = LoggerFactory.getLogger(JsonConfig.class);

    @Bean
    public ObjectMapper objectMapper() {
        DateDeserializer deserializer = new DateDeserializer();
        // Output always uses the DATE_TIME_FORMATTER pattern, even though input accepts every
        // DateFormatterEnum pattern.
        LocalDateTimeSerializer dateTimeSerializer = new LocalDateTimeSerializer(DateTimeFormatter.ofPattern(DateFormatterEnum.DATE_TIME_FORMATTER.getValue()));
        JavaTimeModule javaTimeModule = new JavaTimeModule();
        javaTimeModule.addDeserializer(LocalDateTime.class, deserializer);
        javaTimeModule.addSerializer(LocalDateTime.class, dateTimeSerializer);
        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addDeserializer(String.class, new StringJsonDeserializer());
        // Each inclusion call overwrites the one before it, so the final
        // setSerializationInclusion(NON_NULL) decides the outcome: null properties are omitted.
        return new ObjectMapper()
                .registerModule(new ParameterNamesModule())
                .registerModule(new Jdk8Module())
                .registerModule(javaTimeModule)
                .registerModule(simpleModule)
                .setDateFormat(new SimpleDateFormat())
                .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
                .setDefaultPropertyInclusion(JsonInclude.Value.empty())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Reads a LocalDateTime from text. A blank value gives null. A 10-character value is parsed as
     * a date with DATE_FORMATTER and set to midnight (LocalTime.MIN). Any other value is tried
     * against each DateFormatterEnum pattern in declaration order, and the first pattern that
     * parses wins.
     */
    static class DateDeserializer extends JsonDeserializer<LocalDateTime> {
        @Override
        public LocalDateTime deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            String dateStr = jsonParser.getText();
            if (StringUtils.isBlank(dateStr)) {
                return null;
            }
            // A 10-character value that does not match DATE_FORMATTER throws a parse exception
            // here and is not retried with the other patterns.
            if (dateStr.length() == 10) {
                return LocalDateTime.of(LocalDate.parse(jsonParser.getText(), DateTimeFormatter.ofPattern(DateFormatterEnum.DATE_FORMATTER.getValue())), LocalTime.MIN);
            }

            // A lambda can only capture effectively final locals, so the AtomicReference carries
            // the parsed value out of the lambda.
            AtomicReference<LocalDateTime> time = new AtomicReference<>();
            // anyMatch stops at the first pattern that parses, so later patterns are not tried
            // once one succeeds.
            boolean find = Arrays.stream(DateFormatterEnum.values()).anyMatch((formatter) -> {
                try {
                    time.set(LocalDateTime.parse(dateStr, DateTimeFormatter.ofPattern(formatter.getValue())));
                    return true;
                } catch (Exception e) {
                    // Every failed pattern logs an error, even when a later pattern succeeds.
                    log.error(String.format("LocalDateTime parse error [%s]:[%s]", formatter.getValue(), dateStr));
                    return false;
                }
            });
            if (find) {
                return time.get();
            } else {
                // InvalidPropertiesFormatException is an IOException, so it fits the method's
                // throws clause and fails the read when no pattern matches.
                throw new InvalidPropertiesFormatException(String.format("Time format error with input: %s", dateStr));
            }
        }
    }

    /**
     * getValueAsString turns scalar tokens such as numbers and booleans into text, so a JSON 42
     * reaches a String property as "42".
     */
    static class StringJsonDeserializer extends JsonDeserializer<String> {
        @Override
        public String deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
            return p.getValueAsString();
        }
    }

    @Bean
    public MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter(@Autowired ObjectMapper objectMapper) {
        return new MappingJackson2HttpMessageConverter(objectMapper);
    }

}
