/*
 * Stores memory figures in bytes and exposes them through getters that convert to megabytes or a
 * usage percentage, each rounded to two decimals. Lombok still generates getToTal returning raw
 * bytes, because the hand-written getTotal differs from the field name.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 内存信息
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MemoryInfo {
    /**
     * 总内存，单位Byte
     */
    private double toTal;

    /**
     * 已使用的内存，单位Byte
     */
    private double used;

    /**
     * 可用内存，单位Byte
     */
    private double free;
    /**
     * 内存使用占比
     */
    private double usage;

    /**
     * 获取总内存，单位M
     *
     * @return double
     */
    public double getTotal() {
        // Locale.ROOT keeps the decimal separator a dot so parseDouble can read the text back;
        // 3145728 bytes becomes 3.0, formatted "3.00".
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.parseDouble(df.format(this.toTal / (1024 * 1024)));
    }

    /**
     * 获取已使用内存，单位M
     *
     * @return double
     */
    public double getUsed() {
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.parseDouble(df.format(this.used / (1024 * 1024)));
    }

    /**
     * 获取可用内存，单位M
     *
     * @return double
     */
    public double getFree() {
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.parseDouble(df.format(this.free / (1024 * 1024)));
    }

    /**
     * 获取内存使用占比
     *
     * @return double
     */
    public double getUsage() {
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Uses the raw byte fields, not the rounded megabyte getters; used 512 over toTal 2048
        // gives 25.00.
        return Double.parseDouble(df.format((this.used / this.toTal) * 100));
    }
}
