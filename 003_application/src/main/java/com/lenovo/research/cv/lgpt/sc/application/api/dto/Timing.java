/*
 * Holds timing figures for one model run: millisecond totals, counts and per-second and per-token
 * rates for a prompt group and a predicted group. Properties named from the getters keep their
 * underscores, so getPrompt_n yields prompt_n. The builder and the all-args constructor fill every
 * field at once, and the setters change one field at a time. The class only stores values, so no
 * rate is ever recomputed from the totals and counts.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
public class Timing {
    /**
     * 毫秒为单位
     * 下面是模型运行中的各个时间
     */
    private double predicted_ms;

    /**
     * Predicted_per_token_ms is not derived from this count; 200 ms over 50 tokens gives 4 only if
     * the sender supplies that value.
     */
    private int predicted_n;

    private double predicted_per_second;

    private double predicted_per_token_ms;

    private double prompt_ms;

    private int prompt_n;

    /**
     * This field is typed as Object rather than double, so it may hold null or a non-numeric
     * value, and callers must check its type before doing arithmetic.
     */
    private Object prompt_per_second;

    private double prompt_per_token_ms;

    /**
     * The arguments follow field order, and nothing is validated, so zero or negative counts are
     * stored unchanged.
     */
    public Timing(double predicted_ms, int predicted_n, double predicted_per_second, double predicted_per_token_ms, double prompt_ms, int prompt_n, Object prompt_per_second, double prompt_per_token_ms) {
        this.predicted_ms = predicted_ms;
        this.predicted_n = predicted_n;
        this.predicted_per_second = predicted_per_second;
        this.predicted_per_token_ms = predicted_per_token_ms;
        this.prompt_ms = prompt_ms;
        this.prompt_n = prompt_n;
        this.prompt_per_second = prompt_per_second;
        this.prompt_per_token_ms = prompt_per_token_ms;
    }

    public void setPredicted_ms(double predicted_ms) {
        this.predicted_ms = predicted_ms;
    }

    public void setPredicted_n(int predicted_n) {
        this.predicted_n = predicted_n;
    }

    public void setPredicted_per_second(double predicted_per_second) {
        this.predicted_per_second = predicted_per_second;
    }

    public void setPredicted_per_token_ms(double predicted_per_token_ms) {
        this.predicted_per_token_ms = predicted_per_token_ms;
    }

    public void setPrompt_ms(double prompt_ms) {
        this.prompt_ms = prompt_ms;
    }

    public void setPrompt_n(int prompt_n) {
        this.prompt_n = prompt_n;
    }

    public void setPrompt_per_second(Object prompt_per_second) {
        this.prompt_per_second = prompt_per_second;
    }

    public void setPrompt_per_token_ms(double prompt_per_token_ms) {
        this.prompt_per_token_ms = prompt_per_token_ms;
    }

    public double getPredicted_ms() {
        return predicted_ms;
    }

    public int getPredicted_n() {
        return predicted_n;
    }

    public double getPredicted_per_second() {
        return predicted_per_second;
    }

    public double getPredicted_per_token_ms() {
        return predicted_per_token_ms;
    }

    public double getPrompt_ms() {
        return prompt_ms;
    }

    public int getPrompt_n() {
        return prompt_n;
    }

    public Object getPrompt_per_second() {
        return prompt_per_second;
    }

    public double getPrompt_per_token_ms() {
        return prompt_per_token_ms;
    }
}
