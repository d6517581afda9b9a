/*
 * Stands in for ApiKeyService where it is injected and forwards each overridden call to the
 * instance that belongs to the currently active request context. The constructor looks the bean up
 * by identifier and keeps the first context registered for that bean's scope. delegate() asks that
 * context for the instance on every call instead of storing it, so one proxy serves all requests.
 * Each forwarding method checks bean first and runs the superclass body when it is null.
 */
package org.telrorix.service;

import io.quarkus.arc.Arc;
import io.quarkus.arc.ArcContainer;
import io.quarkus.arc.ClientProxy;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableContext;
import io.quarkus.arc.impl.ClientProxies;

import jakarta.ws.rs.core.Response;

import org.telrorix.entity.apikey.ApiKeyPermissions;

// GENERATED SOURCE!
/**
 * Client proxy implementation.
 */
@SuppressWarnings("unchecked")
public class ApiKeyService_ClientProxy extends ApiKeyService implements ClientProxy {

  private final InjectableBean<org.telrorix.service.ApiKeyService> bean;

  private final InjectableContext context;

  /**
   * The identifier must name a bean in the container, and at least one context must be registered
   * for its scope, or get(0) throws.
   */
  public ApiKeyService_ClientProxy(String beanId) {
    ArcContainer container = Arc.container();
    this.bean = container.bean(beanId);
    this.context = container.getContexts(bean.getScope()).get(0);
  }

  private org.telrorix.service.ApiKeyService delegate() {
    // Resolved anew on each call, because the instance differs from one request to the next.
    return ClientProxies.getSingleContextDelegate(context, bean);
  }

  @Override
  public Object arc_contextualInstance() {
    return delegate();
  }

  @Override
  public InjectableBean<org.telrorix.service.ApiKeyService> arc_bean() {
    // Returns the bean metadata, not the service instance.
    return bean;
  }

  @Override
  public Response listApiKey(String containerName) {
    // bean is still null if a method runs from the ApiKeyService constructor, before this
    // constructor assigns the field; then the inherited body runs on the proxy itself.
    if (this.bean != null) {
      return delegate().listApiKey(containerName);
    }
    return super.listApiKey(containerName);
  }

  @Override
  public Response createApiKey(String description, Long duration, Long usageLimit,
      ApiKeyPermissions permissions) {
    if (this.bean != null) {
      // Arguments pass through unchanged; the proxy adds no checks of its own.
      return delegate()
          .createApiKey(description, duration, usageLimit, permissions);
    }
    return super.createApiKey(description, duration, usageLimit, permissions);
  }

  @Override
  public Response updateApiKey(String apiKey, String description, Long expirationDate,
      Long usageLimit, Long usageQuota, ApiKeyPermissions permissions) {
    if (this.bean != null) {
      return delegate()
          .updateApiKey(apiKey, description, expirationDate, usageLimit, usageQuota, permissions);
    }
    return super
        .updateApiKey(apiKey, description, expirationDate, usageLimit, usageQuota, permissions);
  }

  @Override
  public String toString() {
    if (this.bean != null) {
      // toString is forwarded too, so printing the proxy shows the current request's instance.
      return delegate().toString();
    }
    return super.toString();
  }

  @Override
  public Response repairRoot() {
    if (this.bean != null) {
      return delegate().repairRoot();
    }
    return super.repairRoot();
  }

  @Override
  public Response getApiKey(String apiKey, Long version) {
    if (this.bean != null) {
      return delegate().getApiKey(apiKey, version);
    }
    return super.getApiKey(apiKey, version);
  }
}
