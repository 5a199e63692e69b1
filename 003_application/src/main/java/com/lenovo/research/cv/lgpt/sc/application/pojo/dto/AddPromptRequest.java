/*
 * Request body that carries only the name of a prompt to create.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AddPromptRequest {
    private String name;
}
