/*
 * Spring MVC configuration for the example app. It registers a
 * MessageNotReadableExceptionResolver, an EntityManagerFactory built from the persistence unit
 * "example", and the controller. The controller's autowired emf field receives this factory.
 */
package com.hd123.lab.ext.example;

import com.hd123.lab.ext.servlet.MessageNotReadableExceptionResolver;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
public class ExampleConfig {

  @Bean
  public MessageNotReadableExceptionResolver messageNotReadableExceptionResolver() {
    return new MessageNotReadableExceptionResolver();
  }

  /**
   * The persistence unit "example" names the H2 database that both list variants read.
   */
  @Bean
  public EntityManagerFactory entityManagerFactory() {
    return Persistence.createEntityManagerFactory("example");
  }

  @Bean
  public ExampleController exampleController() {
    return new ExampleController();
  }
}
