/*
 * Lists the three session kinds: DEVICE, WORK_ASSISTANT and GENERAL.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

public enum SessionType {

  DEVICE, WORK_ASSISTANT, GENERAL;

}
