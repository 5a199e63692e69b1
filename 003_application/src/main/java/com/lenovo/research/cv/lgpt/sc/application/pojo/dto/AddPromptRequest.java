package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

/**
 * Has no fields yet.
 */
public class AddPromptRequest {
}
