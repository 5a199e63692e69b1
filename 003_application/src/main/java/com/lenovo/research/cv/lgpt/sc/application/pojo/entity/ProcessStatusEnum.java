package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

/**
 * Constants carry no value, so reordering them changes every ordinal().
 */
public enum ProcessStatusEnum {
    /**
     * RUNNING：线程正在运行，正在占用 CPU。
     * SLEEPING：线程处于睡眠状态，不占用 CPU。
     * WAITING：线程处于等待状态，通常等待某些事件的发生。
     * STOPPED：线程已停止，但尚未终止。
     * EXIT：线程已经结束执行，正在退出的过程中。
     */
    RUNNING,
    SLEEPING,
    WAITING,
    STOPPED,
    EXIT
}
