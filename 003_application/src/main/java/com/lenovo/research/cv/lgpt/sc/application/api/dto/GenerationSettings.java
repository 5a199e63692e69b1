/*
 * Mutable holder of generation options whose snake_case field names become the JSON keys through
 * the Lombok getters, since no field is renamed.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/**
 * Any builder field left unset comes out as zero, false or null, and the primitive fields cannot
 * tell unset apart from zero.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class GenerationSettings {
    private double frequency_penalty;
    private String grammar;
    private boolean ignore_eos;
    /**
     * Elements are plain Object, so Jackson fills the list with whatever JSON value shapes arrive.
     */
    private List<Object> logit_bias;
    private int mirostat;
    private double mirostat_eta;
    private double mirostat_tau;
    private String model;
    private int n_ctx;
    private int n_keep;
    private int n_predict;
    private int n_probs;
    private boolean penalize_nl;
    private double presence_penalty;
    private int repeat_last_n;
    private double repeat_penalty;
    /**
     * Declared long so seeds beyond int range fit.
     */
    private long seed;
    private List<Object> stop;
    private boolean stream;
    private double temp;
    private double tfs_z;
    private int top_k;
    private double top_p;
    private double typical_p;
}
