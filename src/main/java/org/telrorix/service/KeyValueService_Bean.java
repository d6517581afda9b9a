/*
 * Makes KeyValueService known to the Quarkus ArC container as a request-scoped bean that needs
 * three dependencies: ApiKeyManager, a Jackson ObjectMapper and TelroRixAccessor. The constructor
 * stores a provider supplier for each and fixes the bean's types, without calling any supplier.
 * Lookups through get(CreationalContext) return one shared client proxy, built on first use.
 * create makes a fresh KeyValueService and injects each field under a child of the given
 * creational context, turning failures into runtime or creation exceptions. Equality rests on the
 * identifier string alone.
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
public class KeyValueService_Bean implements InjectableBean, Supplier {

  /**
   * KeyValueService and Object, set once in the constructor and returned unchanged by getTypes.
   */
  private final Set types;

  /**
   * This supplier, like the two below, is called only in doCreate, so dependencies are resolved
   * each time an instance is built.
   */
  private final Supplier<InjectableReferenceProvider<org.telrorix.service.apikey.ApiKeyManager>> apiKeyManagerProvider;

  /**
   * Jackson's ObjectMapper, injected second, between apiKeyManager and telroRixAccessor.
   */
  private final Supplier<InjectableReferenceProvider<com.fasterxml.jackson.databind.ObjectMapper>> objectMapperProvider;

  private final Supplier<InjectableReferenceProvider<org.telrorix.service.TelroRixAccessor>> telroRixAccessorProvider;

  /**
   * Volatile so one thread's stored proxy is visible to others reading without a lock.
   */
  volatile private KeyValueService_ClientProxy proxy;

  public KeyValueService_Bean(
      Supplier<InjectableReferenceProvider<org.telrorix.service.apikey.ApiKeyManager>> apiKeyManagerProvider,
      Supplier<InjectableReferenceProvider<com.fasterxml.jackson.databind.ObjectMapper>> objectMapperProvider,
      Supplier<InjectableReferenceProvider<org.telrorix.service.TelroRixAccessor>> telroRixAccessorProvider) {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    this.apiKeyManagerProvider = apiKeyManagerProvider;
    this.objectMapperProvider = objectMapperProvider;
    this.telroRixAccessorProvider = telroRixAccessorProvider;
    // Slot 0 for the service type, slot 1 for Object.
    Object[] typeArray = new Object[2];
    try {
      // the bean type is resolved through the context class loader
      typeArray[0] = Class.forName("org.telrorix.service.KeyValueService", false, cl);
    } catch (ClassNotFoundException e) {
      // The checked ClassNotFoundException escapes the constructor unwrapped, though the
      // constructor declares none.
      throw sneakyThrow(e);
    }
    typeArray[1] = Object.class;
    this.types = Sets.of(typeArray);
  }

  @Override
  public String getIdentifier() {
    // The same string goes to the proxy constructor in proxy(), which looks the bean up by it, so
    // both must match.
    return "X3EH4EDOdEtXUqYSfpkQbhKAYvQ";
  }

  @Override
  public Class<? extends Annotation> getScope() {
    // Each active request gets its own KeyValueService, which callers reach through the proxy.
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
    return KeyValueService.class;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      // Same object, equal at once.
      return true;
    } else if (obj == null || !(obj instanceof InjectableBean)) {
      // Null and anything that is not an InjectableBean are unequal.
      return false;
    } else if (!getIdentifier().equals(((InjectableBean<?>) obj).getIdentifier())) {
      return false;
    } else {
      // Two beans with the same identifier are equal even if they are different objects.
      return true;
    }
  }

  @Override
  public int hashCode() {
    // A fixed number; the identifier is fixed too, so equal instances of this class share a hash.
    return 388431091;
  }

  @Override
  public Object get() {
    // The bean is its own supplier value.
    return this;
  }

  @Override
  public KeyValueService get(CreationalContext creationalContext) {
    // Returns the shared proxy instead of building a KeyValueService; creationalContext is not
    // used.
    return proxy();
  }

  // the client proxy is created lazily on first access
  private KeyValueService_ClientProxy proxy() {
    // One read of the volatile field, so the null check and the return agree.
    KeyValueService_ClientProxy proxy = this.proxy;
    if (proxy == null) {
      proxy = new KeyValueService_ClientProxy("X3EH4EDOdEtXUqYSfpkQbhKAYvQ");
      this.proxy = proxy;
    }
    return proxy;
  }

  /**
   * Three fields are injected in order: apiKeyManager, objectMapper, then telroRixAccessor. A
   * failure at any step throws, so no partly injected instance is returned.
   */
  private KeyValueService doCreate(CreationalContext creationalContext) {
    KeyValueService beanInstance = new KeyValueService();
    try {
      InjectableReferenceProvider<org.telrorix.service.apikey.ApiKeyManager> apiKeyManagerHandle = this.apiKeyManagerProvider.get();
      CreationalContextImpl<org.telrorix.service.apikey.ApiKeyManager> param0CreationalContext = CreationalContextImpl
          .child(apiKeyManagerHandle, creationalContext);
      // The child context ties this dependency's creation to the instance under construction.
      beanInstance.apiKeyManager = apiKeyManagerHandle.get(param0CreationalContext);
    } catch (RuntimeException e) {
      // The wrapped message names the injected type and the target field.
      throw new RuntimeException(
          "Error injecting org.telrorix.service.apikey.ApiKeyManager org.telrorix.service.KeyValueService.apiKeyManager",
          e);
    }
    try {
      InjectableReferenceProvider<com.fasterxml.jackson.databind.ObjectMapper> objectMapperHandle = this.objectMapperProvider.get();
      CreationalContextImpl<com.fasterxml.jackson.databind.ObjectMapper> param1CreationalContext = CreationalContextImpl
          .child(objectMapperHandle, creationalContext);
      // If this step fails, apiKeyManager has already been set on an instance that is then
      // discarded.
      beanInstance.objectMapper = objectMapperHandle.get(param1CreationalContext);
    } catch (RuntimeException e) {
      throw new RuntimeException(
          "Error injecting com.fasterxml.jackson.databind.ObjectMapper org.telrorix.service.KeyValueService.objectMapper",
          e);
    }
    try {
      InjectableReferenceProvider<org.telrorix.service.TelroRixAccessor> telroRixAccessorHandle = this.telroRixAccessorProvider.get();
      CreationalContextImpl<org.telrorix.service.TelroRixAccessor> param2CreationalContext = CreationalContextImpl
          .child(telroRixAccessorHandle, creationalContext);
      // The last injection uses param2CreationalContext, the third child of the same parent.
      beanInstance.telroRixAccessor = telroRixAccessorHandle.get(param2CreationalContext);
    } catch (RuntimeException e) {
      throw new RuntimeException(
          "Error injecting org.telrorix.service.TelroRixAccessor org.telrorix.service.KeyValueService.telroRixAccessor",
          e);
    }
    return beanInstance;
  }

  @Override
  public KeyValueService create(CreationalContext creationalContext) {
    // Injection failures arrive as RuntimeException and pass through unchanged.
    try {
      return doCreate(creationalContext);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // Other exceptions are wrapped in CreationException.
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
    // The unchecked cast is erased, so the throwable is rethrown as is, checked or not.
    throw (T) thrown;
  }
}
