/*
 * Groups a list of names and a list of types as a Lombok bean with builder, accessors and
 * toString; no code here links the two lists.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Neighborhood {
    private List<String> name;
    private List<String> type;
}
