/*
 * Per-user settings object with Lombok-generated constructors, builder, getters and setters; every
 * field may be left unset.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.LocalTime;
import java.util.Map;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class UserConfig {
    /**
     * All fields are boxed types, so an unset value stays null rather than zero or false.
     */
    private Integer maxToken;
    private Integer maxTurn;
    private Boolean collect;
    private Map<String, Float> thresholds;
    private LocalTime collectStart;
    private LocalTime collectEnd;
}
