/*
 * Starts the Spring Boot application in one of two ways: standalone through main, or as a WAR in a
 * servlet container through configure. Scheduling is enabled, MyBatis mapper interfaces are
 * scanned from com.solronor.mapper, and servlet components are scanned under com.solronor.
 */
package com.solronor;

import com.solronor.util.SpringUtil;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@MapperScan(basePackages = "com.solronor.mapper")
@ServletComponentScan(basePackages = "com.solronor")
public class EfrsApplication extends SpringBootServletInitializer {

	public static void main(String[] args) {
		ConfigurableApplicationContext app=  SpringApplication.run(EfrsApplication.class, args);
		// Only the standalone path hands the started context to SpringUtil; configure does not, so
		// in a container it is not set here.
		SpringUtil.setAppContext(app);
	}
	
	@Override  
	protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {  
	         return builder.sources(EfrsApplication.class);  
    } 
}
