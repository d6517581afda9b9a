/*
 * Builds the container's component list: three application-scoped beans are created first and
 * handed to the constructors of the three service beans that inject them. Every injection point of
 * one of these types therefore reaches the same bean object and, through it, the one instance in
 * the application context. Only the application scope is given a context-instances factory.
 */
package io.quarkus.arc.setup;

import io.quarkus.arc.Components;
import io.quarkus.arc.ComponentsProvider;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.generator.Default_jakarta_enterprise_context_ApplicationScoped_ContextInstances;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.BeforeDestroyed;
import jakarta.enterprise.context.Destroyed;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telrorix.service.ApiKeyService_Bean;
import org.telrorix.service.ContainerAdminService_Bean;
import org.telrorix.service.KeyValueService_Bean;
import org.telrorix.service.ObjectMapper_Bean;
import org.telrorix.service.TelroRixAccessor_Bean;
import org.telrorix.service.apikey.ApiKeyManager_Bean;

/**
 * Creates every bean, hands each its dependencies' beans, and keeps application-scoped instances
 * in the generated ContextInstances.
 */
public class Default_ComponentsProvider implements ComponentsProvider {

  @Override
  public Components getComponents() {
    // The shared beans are made before the service beans because they are constructor arguments;
    // the ApiKeyManager bean goes to all three services.
    ApiKeyManager_Bean apiKeyManagerBean = new ApiKeyManager_Bean();
    ObjectMapper_Bean objectMapperBean = new ObjectMapper_Bean();
    TelroRixAccessor_Bean telroRixAccessorBean = new TelroRixAccessor_Bean();
    // Each bean object is listed once, even though the shared ones are also held by the service
    // beans that use them.
    List<InjectableBean<?>> beans = List.of(apiKeyManagerBean, objectMapperBean,
        telroRixAccessorBean, new ApiKeyService_Bean(apiKeyManagerBean),
        new ContainerAdminService_Bean(apiKeyManagerBean, telroRixAccessorBean),
        new KeyValueService_Bean(apiKeyManagerBean, objectMapperBean, telroRixAccessorBean));
    // The qualifier names the container recognises: the CDI built-ins Any and Default, and the
    // qualifiers of the context lifecycle events.
    Set<String> qualifiers = Set.of(Any.class.getName(), Default.class.getName(),
        Initialized.class.getName(), BeforeDestroyed.class.getName(), Destroyed.class.getName());
    // The last argument ties ApplicationScoped to the generated ContextInstances constructor. The
    // application context uses it to make the store that holds each bean's single instance under
    // its identifier.
    return new Components(beans, List.of(), List.of(), Set.of(), Map.of(), List::of, Map.of(),
        qualifiers, Map.of(ApplicationScoped.class,
            Default_jakarta_enterprise_context_ApplicationScoped_ContextInstances::new));
  }
}
