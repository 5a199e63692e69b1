/*
 * Reads and writes a user's settings, stored as key/value string rows. Reading loads all of a
 * user's rows into a map and turns each known key into a typed field of UserConfig. Any value that
 * is missing or fails to parse is replaced by a fixed default. Writing upserts each given key: an
 * existing row gets its value updated, and a new key gets a new row. Keys the read side does not
 * know are stored but ignored when building UserConfig.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.LanguageType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.UserConfig;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.UserConfigPo;
import com.lenovo.research.cv.lgpt.sc.application.repository.UserConfigRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.IUserConfigService;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class UserConfigService implements IUserConfigService {

    /**
     * Defaults used when a key is absent or its text does not parse; the three thresholds end up
     * in one map keyed by language or by the picture key.
     */
    private static final Integer DEFAULT_MAX_TURN = 1;
    private static final Integer DEFAULT_MAX_TOKEN = 40000;
    private static final Float DEFAULT_CHINESE_THRESHOLD = 0.87f;
    private static final Float DEFAULT_ENGLISH_THRESHOLD = 0.83f;
    private static final Float DEFAULT_PICTURE_THRESHOLD = 0.28f;
    /**
     * Null defaults mean a missing or malformed time yields null, which the parse task treats as
     * no bound on that side of the window.
     */
    private static final LocalTime DEFAULT_COLLECT_START = null;
    private static final LocalTime DEFAULT_COLLECT_END = null;

    /**
     * Row keys as stored in the repository; updateUserConfigByUserId must receive these exact
     * strings for getAllUserConfigByUserId to read the values back.
     */
    private static final String USER_MAX_TOKEN_KEY = "user.max.token";
    private static final String USER_MAX_TURN_KEY = "user.max.turn";
    private static final String THRESHOLD_ENGLISH_KEY = "user.english.threshold";
    private static final String THRESHOLD_CHINESE_KEY = "user.chinese.threshold";
    private static final String PICTURE_THRESHOLD_KEY = "user.picture.threshold";
    private static final String COLLECT_START = "user.collect.start";
    private static final String COLLECT_END = "user.collect.end";
    private static final String COLLECT_FLAG = "user.collect.flag";

    /**
     * Times need two-digit hours, minutes and seconds: "07:30:00" parses, while "7:30" does not
     * and falls back to the default.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    @Autowired
    private UserConfigRepository userConfigRepository;

    private static long parseLongOrDefault(String str, long defaultValue) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A missing key passes null, which Integer.parseInt rejects with NumberFormatException, so
     * absent and malformed values both give the default; e.g. "25" gives 25, while "abc" for max
     * turn gives 1.
     */
    private static int parseIntegerOrDefault(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Catches Exception rather than NumberFormatException because Float.parseFloat throws
     * NullPointerException for null, which a missing key produces.
     */
    private static float parseFloatOrDefault(String str, float defaultValue) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public UserConfig getAllUserConfigByUserId(String userId) {
        // Null rows are dropped before collecting; two rows with the same key make
        // Collectors.toMap throw IllegalStateException, and a null repository result becomes an
        // empty map.
        Map<String, String> userConfigMap = Optional.ofNullable(userConfigRepository.findByUserId(userId))
                .map(list -> list.stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(UserConfigPo::getKey, UserConfigPo::getValue)))
                .orElse(Collections.emptyMap());
        // Collecting stays on when the flag row is absent; a stored value turns it off unless it
        // is "true" in any letter case, so "false" or "yes" both disable it.
        return UserConfig.builder()
                .collect(Boolean.valueOf(userConfigMap.getOrDefault(COLLECT_FLAG, "true")))
                .maxTurn(parseIntegerOrDefault(userConfigMap.get(USER_MAX_TURN_KEY), DEFAULT_MAX_TURN))
                .maxToken(parseIntegerOrDefault(userConfigMap.get(USER_MAX_TOKEN_KEY), DEFAULT_MAX_TOKEN))
                .thresholds(Map.of(
                        LanguageType.CN.toString(),
                        parseFloatOrDefault(userConfigMap.get(THRESHOLD_CHINESE_KEY), DEFAULT_CHINESE_THRESHOLD),
                        LanguageType.EN.toString(),
                        parseFloatOrDefault(userConfigMap.get(THRESHOLD_ENGLISH_KEY), DEFAULT_ENGLISH_THRESHOLD),
                        PICTURE_THRESHOLD_KEY,
                        parseFloatOrDefault(userConfigMap.get(PICTURE_THRESHOLD_KEY), DEFAULT_PICTURE_THRESHOLD)
                ))
                .collectStart(parseTimeOrDefault(userConfigMap.get(COLLECT_START), DEFAULT_COLLECT_START))
                .collectEnd(parseTimeOrDefault(userConfigMap.get(COLLECT_END), DEFAULT_COLLECT_END))
                .build();
    }

    private LocalTime parseTimeOrDefault(String timeStr, LocalTime defaultTime) {
        try {
            // LocalTime.parse throws NullPointerException for a missing key and
            // DateTimeParseException for bad text; both are caught and give the default.
            return LocalTime.parse(timeStr, formatter);
        } catch (Exception e) {
            return defaultTime;
        }
    }

    @Override
    @Transactional
    public void updateUserConfigByUserId(String userId, Map<String, String> paramMap) {
        // Entries are handled one by one inside a single transaction; an empty map writes nothing.
        for (Map.Entry<String, String> item : paramMap.entrySet()) {
            // This lookup chooses between updating the existing row and inserting a new one, so a
            // key that already has a row is not given a second one.
            UserConfigPo userConfigPo = userConfigRepository.findByUserIdAndKey(userId, item.getKey());
            log.debug("Update user:{}, key:{}, value:{}", userId, item.getKey(), item.getValue());
            if (userConfigPo != null) {
                userConfigRepository.updateValueByUserIdAndKey(item.getValue(), userId, item.getKey());
            } else {
                userConfigRepository.save(
                        UserConfigPo.builder().userId(userId).key(item.getKey()).value(item.getValue()).build()
                );
            }
        }
    }


}
