/*
 * Pairs a long id with a vectorShard string, built through the Lombok builder.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class TextMessage {
  long id;
  String vectorShard;
}
