/*
 * Stands in for KeyValueService at injection points and sends each overridden call to the instance
 * of the currently active request. The bean and the first context of its scope are looked up once
 * in the constructor, and delegate() resolves the instance anew on every call, so one proxy serves
 * all requests. put and get return nothing and take the servlet request and response, so they are
 * forwarded as plain calls, while the other methods return the delegate's Response. Every method
 * falls back to the superclass body while bean is still null.
 */
package org.telrorix.service;

import io.quarkus.arc.Arc;
import io.quarkus.arc.ArcContainer;
import io.quarkus.arc.ClientProxy;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableContext;
import io.quarkus.arc.impl.ClientProxies;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

// GENERATED SOURCE!
/**
 * Client proxy implementation.
 */
@SuppressWarnings("unchecked")
public class KeyValueService_ClientProxy extends KeyValueService implements ClientProxy {

  private final InjectableBean<org.telrorix.service.KeyValueService> bean;

  private final InjectableContext context;

  public KeyValueService_ClientProxy(String beanId) {
    ArcContainer container = Arc.container();
    this.bean = container.bean(beanId);
    // get(0) requires at least one context registered for the bean's scope, or it throws.
    this.context = container.getContexts(bean.getScope()).get(0);
  }

  private org.telrorix.service.KeyValueService delegate() {
    // Not stored in a field, because the instance changes from request to request.
    return ClientProxies.getSingleContextDelegate(context, bean);
  }

  @Override
  public Object arc_contextualInstance() {
    return delegate();
  }

  @Override
  public InjectableBean<org.telrorix.service.KeyValueService> arc_bean() {
    // Returns the bean metadata, not the service instance.
    return bean;
  }

  @Override
  public Response getKeys(String version, String containerName, String keyPrefix) {
    if (this.bean != null) {
      // bean is still null if this runs from the KeyValueService constructor, before this
      // constructor assigns the field.
      return delegate().getKeys(version, containerName, keyPrefix);
    }
    return super.getKeys(version, containerName, keyPrefix);
  }

  @Override
  public void put(String containerName, String objectKey, String contentType, Long segmentLength,
      Long metaDataLength, Long priority, HttpServletResponse httpServletResponse,
      HttpServletRequest httpServletRequest) throws IOException {
    // An IOException from the delegate passes straight out, since this method declares it as well.
    if (this.bean != null) {
      delegate()
          .put(containerName, objectKey, contentType, segmentLength, metaDataLength, priority,
              httpServletResponse, httpServletRequest);
    } else {
      super.put(containerName, objectKey, contentType, segmentLength, metaDataLength, priority,
          httpServletResponse, httpServletRequest);
    }
  }

  @Override
  public Response delete(String containerName, String objectKey, String contentType,
      Long primaryKeyHash) {
    if (this.bean != null) {
      // primaryKeyHash and the other arguments reach the delegate unchanged.
      return delegate()
          .delete(containerName, objectKey, contentType, primaryKeyHash);
    }
    return super.delete(containerName, objectKey, contentType, primaryKeyHash);
  }

  @Override
  public String toString() {
    // Forwarding toString makes the proxy print as the current request's instance.
    if (this.bean != null) {
      return delegate().toString();
    }
    return super.toString();
  }

  @Override
  public void get(String containerName, String objectKey,
      HttpServletResponse httpServletResponse, HttpServletRequest httpServletRequest)
      throws IOException {
    if (this.bean != null) {
      // The delegate writes through httpServletResponse itself, so nothing is returned here.
      delegate().get(containerName, objectKey, httpServletResponse,
          httpServletRequest);
    } else {
      super.get(containerName, objectKey, httpServletResponse, httpServletRequest);
    }
  }

  @Override
  public Response containerList(String version) {
    if (this.bean != null) {
      // Passes version through and returns the delegate's Response as is.
      return delegate().containerList(version);
    }
    return super.containerList(version);
  }
}
