/*
 * Boots the Spring Boot application; scanning from this package registers its services, handlers
 * and probe.
 */
package com.mirovio.ctmanager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CtmanagerApplication {

    public static void main(String[] args) {
        SpringApplication.run(CtmanagerApplication.class, args);
    }
}
