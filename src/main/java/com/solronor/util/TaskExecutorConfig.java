/*
 * Supplies the Spring context with one executor bean for background tasks.
 */
package com.solronor.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TaskExecutorConfig {

    @Bean
    public ExecutorService taskExecutor() {
        // A single worker thread runs submitted tasks one at a time, in submission order.
        return Executors.newSingleThreadExecutor();
    }
}
