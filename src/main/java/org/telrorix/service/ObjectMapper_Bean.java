/*
 * Registers a plain ObjectMapper as one application-scoped instance, made on first use and shared
 * by every service that injects it.
 */
package org.telrorix.service;

import io.quarkus.arc.setup.ApplicationScopedBean;

import jakarta.enterprise.context.spi.CreationalContext;

/**
 * Application-scoped bean of one ObjectMapper.
 */
public class ObjectMapper_Bean extends ApplicationScopedBean<com.fasterxml.jackson.databind.ObjectMapper> {

  public ObjectMapper_Bean() {
    super(com.fasterxml.jackson.databind.ObjectMapper.class);
  }

  @Override
  public String getIdentifier() {
    // Names this bean's slot in the application context, so it must differ from every other bean's
    // identifier.
    return "wMCaaBdETkyYt9S10UhLf-DhkWk";
  }

  @Override
  public com.fasterxml.jackson.databind.ObjectMapper create(CreationalContext<com.fasterxml.jackson.databind.ObjectMapper> creationalContext) {
    // Called by the application context only when the slot is empty; the mapper keeps default
    // settings.
    return new com.fasterxml.jackson.databind.ObjectMapper();
  }
}
