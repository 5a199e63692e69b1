package com.lenovo.research.cv.access.starter.demo;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A small application that takes the starter in as an auto-configuration.
 */
@SpringBootApplication
public class DemoApplication {
}
