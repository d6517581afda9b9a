/*
 * Supplies the one ApiKeyManager that all services share, so keys and quotas are the same for
 * every request.
 */
package org.telrorix.service.apikey;

import io.quarkus.arc.setup.ApplicationScopedBean;

import jakarta.enterprise.context.spi.CreationalContext;

/**
 * Application-scoped bean of one ApiKeyManager.
 */
public class ApiKeyManager_Bean extends ApplicationScopedBean<ApiKeyManager> {

  public ApiKeyManager_Bean() {
    super(ApiKeyManager.class);
  }

  @Override
  public String getIdentifier() {
    // Identifies this bean's instance in the application context; no other bean may use it.
    return "2PDCLsDNqa1ZJAWsxi6TwH3p7ek";
  }

  @Override
  public ApiKeyManager create(CreationalContext<ApiKeyManager> creationalContext) {
    // Invoked when the context holds no instance yet; the constructor makes a new root key.
    return new ApiKeyManager();
  }
}
