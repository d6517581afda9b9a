/*
 * Provides the single TelroRixAccessor that holds all containers, so every request sees the same
 * store.
 */
package org.telrorix.service;

import io.quarkus.arc.setup.ApplicationScopedBean;

import jakarta.enterprise.context.spi.CreationalContext;

/**
 * Application-scoped bean of one TelroRixAccessor.
 */
public class TelroRixAccessor_Bean extends ApplicationScopedBean<TelroRixAccessor> {

  public TelroRixAccessor_Bean() {
    super(TelroRixAccessor.class);
  }

  @Override
  public String getIdentifier() {
    // Keys this bean's instance in the application context; it must stay unique among the beans.
    return "QdZg1cXs34dPRiG8Uz7lyUDudlo";
  }

  @Override
  public TelroRixAccessor create(CreationalContext<TelroRixAccessor> creationalContext) {
    // Runs when the context has no instance yet; the new store starts with no containers.
    return new TelroRixAccessor();
  }
}
