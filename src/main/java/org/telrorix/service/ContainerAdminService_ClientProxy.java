/*
 * Forwards each ContainerAdminService call made through an injected reference to the instance of
 * the currently active request. Bean and context are fixed at construction, and delegate() asks
 * the context for the current instance on every call. Each overridden method runs the superclass
 * body instead while bean is still null. toString is forwarded as well, so the proxy prints as the
 * instance it reaches.
 */
package org.telrorix.service;

import io.quarkus.arc.Arc;
import io.quarkus.arc.ArcContainer;
import io.quarkus.arc.ClientProxy;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableContext;
import io.quarkus.arc.impl.ClientProxies;

import jakarta.ws.rs.core.Response;

import org.telrorix.entity.media.ContainerMeta;

// GENERATED SOURCE!
/**
 * Client proxy implementation.
 */
@SuppressWarnings("unchecked")
public class ContainerAdminService_ClientProxy extends ContainerAdminService implements ClientProxy {

  private final InjectableBean<org.telrorix.service.ContainerAdminService> bean;

  private final InjectableContext context;

  public ContainerAdminService_ClientProxy(String beanId) {
    ArcContainer container = Arc.container();
    this.bean = container.bean(beanId);
    // get(0) needs at least one context registered for the bean's scope, or it throws.
    this.context = container.getContexts(bean.getScope()).get(0);
  }

  private org.telrorix.service.ContainerAdminService delegate() {
    // Not cached, since each request has its own instance.
    return ClientProxies.getSingleContextDelegate(context, bean);
  }

  @Override
  public Object arc_contextualInstance() {
    return delegate();
  }

  @Override
  public InjectableBean<org.telrorix.service.ContainerAdminService> arc_bean() {
    return bean;
  }

  @Override
  public Response getContainerSpace(String containerName) {
    // bean is still null if this runs from the ContainerAdminService constructor, before this
    // constructor sets the field.
    if (this.bean != null) {
      return delegate().getContainerSpace(containerName);
    }
    return super.getContainerSpace(containerName);
  }

  @Override
  public String toString() {
    if (this.bean != null) {
      return delegate().toString();
    }
    return super.toString();
  }

  @Override
  public Response deleteContainer(String containerName) {
    if (this.bean != null) {
      return delegate().deleteContainer(containerName);
    }
    return super.deleteContainer(containerName);
  }

  @Override
  public Response getContainerMeta(String containerName) {
    if (this.bean != null) {
      return delegate().getContainerMeta(containerName);
    }
    return super.getContainerMeta(containerName);
  }

  @Override
  public Response createContainer(String containerName, ContainerMeta containerMeta) {
    if (this.bean != null) {
      // containerName and containerMeta are passed on untouched; the proxy does no checking.
      return delegate().createContainer(containerName, containerMeta);
    }
    return super.createContainer(containerName, containerMeta);
  }
}
