/*
 * Lists four task states; the enum holds no fields or transition rules.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

public enum TaskStatus {

  RUNNING, ADDED, COMPLETED, FAILED

}
