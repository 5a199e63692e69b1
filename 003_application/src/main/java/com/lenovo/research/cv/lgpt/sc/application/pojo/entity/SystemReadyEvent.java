/*
 * A Spring application event that carries three readiness flags, each false until set. The chained
 * setters return the event, so a publisher can set several flags in one expression.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.springframework.context.ApplicationEvent;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SystemReadyEvent extends ApplicationEvent {

  private boolean zincSearchReady = false;
  private boolean qdrantReady = false;
  private boolean luceneReady = false;

  public SystemReadyEvent(Object source) {
    super(source);
  }

}
