/*
 * Wraps a single Long id, built through Lombok's builder or constructors.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PromptResponse {

    private Long id;

}
