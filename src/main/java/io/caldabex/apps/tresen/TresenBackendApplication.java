/*
 * Starts the Spring Boot backend with component scanning and auto-configuration, and turns on
 * scheduled tasks and @Async method execution.
 */
package io.caldabex.apps.tresen;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
public class TresenBackendApplication {

    public static void main(String[] args) {
        SpringApplication.run(TresenBackendApplication.class, args);
    }
}
