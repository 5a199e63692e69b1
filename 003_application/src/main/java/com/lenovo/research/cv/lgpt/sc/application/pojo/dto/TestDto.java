package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TestDto {
    String question;
    Integer topK = 5;
    Float factor = 0.5F;
    Float threshold = 0.87F;
    List<Long> docIds;
}
