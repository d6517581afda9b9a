package io.quarkus.arc.setup;

import io.quarkus.arc.Arc;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableReferenceProvider;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.spi.CreationalContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;
import java.util.function.Supplier;

/**
 * What the application-scoped beans share: one instance each, kept in the application context's
 * slot for the bean's identifier. The bean is its own supplier, as the _Bean constructors take it.
 */
public abstract class ApplicationScopedBean<T>
    implements InjectableBean<T>, Supplier<InjectableReferenceProvider<T>> {

  private final Class<T> beanClass;

  /**
   * The types this bean can be resolved by: its class and Object.
   */
  private final Set<Type> types;

  protected ApplicationScopedBean(Class<T> beanClass) {
    this.beanClass = beanClass;
    this.types = Set.of(beanClass, Object.class);
  }

  @Override
  public Class<? extends Annotation> getScope() {
    return ApplicationScoped.class;
  }

  @Override
  public Set<Type> getTypes() {
    return types;
  }

  @Override
  public Class<?> getBeanClass() {
    return beanClass;
  }

  @Override
  public InjectableReferenceProvider<T> get() {
    return this;
  }

  @Override
  public T get(CreationalContext<T> creationalContext) {
    return Arc.container().getActiveContext(ApplicationScoped.class).get(this, creationalContext);
  }
}
