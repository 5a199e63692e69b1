/*
 * Holds a process pid, name and status as strings, created empty, through the three-argument
 * constructor in pid, name, status order, or with the builder.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * 程序信息
 */
@Builder
@Setter
@Getter
public class ApplicationInfo {
     private String pid;

     private String name;

     private String status;

     public ApplicationInfo() {
     }

     public ApplicationInfo(String pid, String name,String status) {
          this.pid = pid;
          this.name = name;
          this.status = status;
     }
}
