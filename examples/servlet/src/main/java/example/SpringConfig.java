/*
 * Builds the Spring MVC side of the example: dispatcher() wraps a new annotation-based web context
 * that registers this class, so the MVC setup and the failController bean reach the
 * DispatcherServlet.
 */
package example;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * The Spring MVC part of the example: one controller behind a DispatcherServlet.
 */
@Configuration
@EnableWebMvc
public class SpringConfig {

	@Bean
	public FailController failController() {
		return new FailController();
	}

	/**
	 * Each call makes a fresh context and servlet; the context is not refreshed here but when the
	 * container initializes the returned servlet.
	 */
	public static DispatcherServlet dispatcher() {
		AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
		spring.register(SpringConfig.class);
		return new DispatcherServlet(spring);
	}
}
