/*
 * Describes ApiKeyService to the Quarkus ArC container as a request-scoped bean: its types, scope
 * and identifier, and how to build an instance. A lookup through get(CreationalContext) never
 * hands out a real service; it returns one shared client proxy, which finds the current request's
 * instance itself. create builds the real instance with new ApiKeyService and then fills its
 * apiKeyManager field from the stored provider, under a child of the given creational context.
 * Equality rests on the identifier string alone.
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
public class ApiKeyService_Bean implements InjectableBean, Supplier {

  /**
   * Two entries, ApiKeyService and Object, fixed in the constructor and returned unchanged by
   * getTypes.
   */
  private final Set types;

  /**
   * The supplier is called only inside doCreate, so ApiKeyManager is resolved each time an
   * instance is built, not when this bean object is made.
   */
  private final Supplier<InjectableReferenceProvider<org.telrorix.service.apikey.ApiKeyManager>> apiKeyManagerProvider;

  /**
   * Volatile so that a proxy stored by one thread is visible to threads that read the field
   * without a lock.
   */
  volatile private ApiKeyService_ClientProxy proxy;

  public ApiKeyService_Bean(
      Supplier<InjectableReferenceProvider<org.telrorix.service.apikey.ApiKeyManager>> apiKeyManagerProvider) {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    this.apiKeyManagerProvider = apiKeyManagerProvider;
    Object[] typeArray = new Object[2];
    try {
      // the bean type is resolved through the context class loader
      typeArray[0] = Class.forName("org.telrorix.service.ApiKeyService", false, cl);
    } catch (ClassNotFoundException e) {
      // Writing throw before sneakyThrow tells the compiler the branch ends; the
      // ClassNotFoundException leaves the constructor unwrapped although none is declared.
      throw sneakyThrow(e);
    }
    typeArray[1] = Object.class;
    this.types = Sets.of(typeArray);
  }

  @Override
  public String getIdentifier() {
    return "FjvBpZAu0FpvDf1XacfZ2Xu41yo";
  }

  @Override
  public Class<? extends Annotation> getScope() {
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
    return ApiKeyService.class;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || !(obj instanceof InjectableBean)) {
      // Anything that is not an InjectableBean, including null, is unequal.
      return false;
    } else if (!getIdentifier().equals(((InjectableBean<?>) obj).getIdentifier())) {
      return false;
    } else {
      // Any InjectableBean with the same identifier counts as equal, whatever its class.
      return true;
    }
  }

  @Override
  public int hashCode() {
    // A fixed value for the class; the identifier never changes either, so equal instances of this
    // class hash alike.
    return -1420975243;
  }

  @Override
  public Object get() {
    // As a Supplier the bean hands out itself.
    return this;
  }

  @Override
  public ApiKeyService get(CreationalContext creationalContext) {
    // Ignores the creational context and returns the shared proxy rather than a new ApiKeyService.
    return proxy();
  }

  // the client proxy is created lazily on first access
  private ApiKeyService_ClientProxy proxy() {
    // Reads the volatile field once into a local so the null check and the return see the same
    // value.
    ApiKeyService_ClientProxy proxy = this.proxy;
    if (proxy == null) {
      proxy = new ApiKeyService_ClientProxy("FjvBpZAu0FpvDf1XacfZ2Xu41yo");
      this.proxy = proxy;
    }
    return proxy;
  }

  private ApiKeyService doCreate(CreationalContext creationalContext) {
    ApiKeyService beanInstance = new ApiKeyService();
    try {
      InjectableReferenceProvider<org.telrorix.service.apikey.ApiKeyManager> apiKeyManagerHandle = this.apiKeyManagerProvider.get();
      CreationalContextImpl<org.telrorix.service.apikey.ApiKeyManager> param0CreationalContext = CreationalContextImpl
          .child(apiKeyManagerHandle, creationalContext);
      // The child context links this dependency's creation to the context of the bean being built.
      beanInstance.apiKeyManager = apiKeyManagerHandle.get(param0CreationalContext);
    } catch (RuntimeException e) {
      // Wraps the runtime failure with a message naming the injected type and the target field.
      throw new RuntimeException(
          "Error injecting org.telrorix.service.apikey.ApiKeyManager org.telrorix.service.ApiKeyService.apiKeyManager",
          e);
    }
    return beanInstance;
  }

  @Override
  public ApiKeyService create(CreationalContext creationalContext) {
    try {
      return doCreate(creationalContext);
    } catch (RuntimeException e) {
      // Runtime exceptions, including the wrapped injection failure, pass out unchanged.
      throw e;
    } catch (Exception e) {
      // Any other exception is wrapped in CreationException.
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
    // The cast to T is erased, so the throwable is rethrown as is whatever its type; the return
    // type only lets callers write throw in front of the call.
    throw (T) thrown;
  }
}
