/*
 * Registers ContainerAdminService with the Quarkus ArC container as a request-scoped bean that
 * depends on ApiKeyManager and TelroRixAccessor. The constructor stores a provider supplier for
 * each dependency and fixes the type set, without calling either supplier. Lookups through
 * get(CreationalContext) return one client proxy kept in a volatile field and built on first use.
 * create produces a fresh ContainerAdminService and fills both fields from their providers, each
 * under its own child of the given creational context, and turns failures into runtime or creation
 * exceptions.
 */
package org.telrorix.service;

import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableReferenceProvider;
import io.quarkus.arc.impl.Beans;
import io.quarkus.arc.impl.CreationalContextImpl;
import io.quarkus.arc.impl.Sets;

import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.CreationException;

import java.lang.annotation.Annotation;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Supplier-based bean.
 */
public class ContainerAdminService_Bean implements InjectableBean, Supplier {

  /**
   * Holds ContainerAdminService and Object; built once here and handed out as is by getTypes.
   */
  private final Set types;

  /**
   * Called only inside doCreate, so ApiKeyManager is not resolved while this bean object is
   * constructed.
   */
  private final Supplier<InjectableReferenceProvider<org.telrorix.service.apikey.ApiKeyManager>> apiKeyManagerProvider;

  /**
   * Also called only inside doCreate, after the ApiKeyManager injection has succeeded.
   */
  private final Supplier<InjectableReferenceProvider<org.telrorix.service.TelroRixAccessor>> telroRixAccessorProvider;

  /**
   * Volatile so that a proxy set by one thread is seen by the others without locking.
   */
  volatile private ContainerAdminService_ClientProxy proxy;

  public ContainerAdminService_Bean(
      Supplier<InjectableReferenceProvider<org.telrorix.service.apikey.ApiKeyManager>> apiKeyManagerProvider,
      Supplier<InjectableReferenceProvider<org.telrorix.service.TelroRixAccessor>> telroRixAccessorProvider) {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    this.apiKeyManagerProvider = apiKeyManagerProvider;
    this.telroRixAccessorProvider = telroRixAccessorProvider;
    // Slot 0 receives the service type and slot 1 Object.
    Object[] typeArray = new Object[2];
    try {
      // the bean type is resolved through the context class loader
      typeArray[0] = Class.forName("org.telrorix.service.ContainerAdminService", false, cl);
    } catch (ClassNotFoundException e) {
      // The checked ClassNotFoundException leaves the constructor unwrapped through sneakyThrow.
      throw sneakyThrow(e);
    }
    typeArray[1] = Object.class;
    this.types = Sets.of(typeArray);
  }

  @Override
  public String getIdentifier() {
    // proxy() passes this same string to the proxy, which uses it to look the bean up, so the two
    // must stay equal.
    return "ZquVa4fGJf4YEM87xZugMir_LhM";
  }

  @Override
  public Class<? extends Annotation> getScope() {
    // Request scope gives each active request its own ContainerAdminService; callers reach it
    // through the proxy.
    return RequestScoped.class;
  }

  @Override
  public Set getTypes() {
    return types;
  }

  @Override
  public boolean isSuppressed() {
    return false;
  }

  @Override
  public Class<?> getBeanClass() {
    return ContainerAdminService.class;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      // Null and objects that are not InjectableBean are unequal.
      return true;
    } else if (obj == null || !(obj instanceof InjectableBean)) {
      return false;
    } else if (!getIdentifier().equals(((InjectableBean<?>) obj).getIdentifier())) {
      // Identifiers differ, so the beans differ.
      return false;
    } else {
      // Matching identifiers make two beans equal even when they are distinct objects.
      return true;
    }
  }

  @Override
  public int hashCode() {
    // A fixed value; since the identifier is fixed as well, equal instances of this class hash
    // alike.
    return 718908064;
  }

  @Override
  public Object get() {
    // The bean object is its own supplier value.
    return this;
  }

  @Override
  public ContainerAdminService get(CreationalContext creationalContext) {
    // Ignores creationalContext and returns the shared proxy, not a newly built service.
    return proxy();
  }

  // the client proxy is created lazily on first access
  private ContainerAdminService_ClientProxy proxy() {
    // Reads the volatile field once so the check and the return use the same reference.
    ContainerAdminService_ClientProxy proxy = this.proxy;
    if (proxy == null) {
      proxy = new ContainerAdminService_ClientProxy("ZquVa4fGJf4YEM87xZugMir_LhM");
      this.proxy = proxy;
    }
    return proxy;
  }

  /**
   * Fields are injected in order, apiKeyManager then telroRixAccessor. If either fails, the
   * exception leaves and the half-built instance is never returned.
   */
  private ContainerAdminService doCreate(CreationalContext creationalContext) {
    ContainerAdminService beanInstance = new ContainerAdminService();
    try {
      InjectableReferenceProvider<org.telrorix.service.apikey.ApiKeyManager> apiKeyManagerHandle = this.apiKeyManagerProvider.get();
      CreationalContextImpl<org.telrorix.service.apikey.ApiKeyManager> param0CreationalContext = CreationalContextImpl
          .child(apiKeyManagerHandle, creationalContext);
      // param0CreationalContext is a child of creationalContext, linking this dependency to the
      // bean being built.
      beanInstance.apiKeyManager = apiKeyManagerHandle.get(param0CreationalContext);
    } catch (RuntimeException e) {
      // The message names both the injected type and the field, with the original failure as
      // cause.
      throw new RuntimeException(
          "Error injecting org.telrorix.service.apikey.ApiKeyManager org.telrorix.service.ContainerAdminService.apiKeyManager",
          e);
    }
    try {
      InjectableReferenceProvider<org.telrorix.service.TelroRixAccessor> telroRixAccessorHandle = this.telroRixAccessorProvider.get();
      CreationalContextImpl<org.telrorix.service.TelroRixAccessor> param1CreationalContext = CreationalContextImpl
          .child(telroRixAccessorHandle, creationalContext);
      // The second dependency gets its own child context, param1CreationalContext.
      beanInstance.telroRixAccessor = telroRixAccessorHandle.get(param1CreationalContext);
    } catch (RuntimeException e) {
      throw new RuntimeException(
          "Error injecting org.telrorix.service.TelroRixAccessor org.telrorix.service.ContainerAdminService.telroRixAccessor",
          e);
    }
    return beanInstance;
  }

  @Override
  public ContainerAdminService create(CreationalContext creationalContext) {
    try {
      // doCreate wraps injection failures as RuntimeException, so they take the first catch and
      // pass through unchanged.
      return doCreate(creationalContext);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // Only exceptions that are not RuntimeException are wrapped in CreationException.
      throw new CreationException(e);
    }
  }

  @Override
  public String toString() {
    return Beans.toString(this);
  }

  // rethrows a checked exception without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so no check happens and the throwable propagates with its
    // own type.
    throw (T) thrown;
  }
}
