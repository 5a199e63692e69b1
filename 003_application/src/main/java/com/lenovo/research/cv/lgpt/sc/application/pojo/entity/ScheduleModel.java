/*
 * Three scheduling modes that carry no data beyond their names.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

public enum ScheduleModel {
    HIGH_PERFORMANCE,       // 高性能模式
    ENERGY_SAVING,          // 节能模式
    IDLE                    // 空闲模式
}
