/*
 * Holds per-session settings: answer count, token limit, history turn limit, and a String-keyed
 * map of float thresholds; Lombok supplies accessors, a builder and both constructors.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SessionConfig {

    // 指定唯一标识
    private Long id;
    // 取答案的数量
    private Integer predictCount;
    // 取内容的最大token
    private Integer maxToken;
    // 取历史的最大轮次
    private Integer maxTurn;
    // 各策略的阈值
    private Map<String, Float> thresholds;
}
