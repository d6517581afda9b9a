/*
 * Starts the CDI container and registers the three REST services with RESTEasy on an Undertow
 * servlet deployment. A filter in that deployment opens a request context around every HTTP call.
 * The server then listens on localhost and prints the root API key. The services get their
 * collaborators from the container, so the container has to be up before any instance is looked
 * up.
 */
package org.telrorix;

import io.quarkus.arc.Arc;
import io.quarkus.arc.ArcContainer;
import io.quarkus.arc.ManagedContext;
import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.util.ImmediateInstanceFactory;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;

import org.jboss.resteasy.core.ResteasyDeploymentImpl;
import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.telrorix.service.ApiKeyService;
import org.telrorix.service.ContainerAdminService;
import org.telrorix.service.KeyValueService;
import org.telrorix.service.apikey.ApiKeyManager;

/**
 * Starts ArC and serves the three services over HTTP on the port of the setting telrorix.port
 * (default 8080).
 */
public class TelroRixServer {

  /**
   * Read by main as a system property; the test sets it to a free port before it calls main.
   */
  public static final String PORT_SETTING = "telrorix.port";

  public static void main(String[] args) {
    ArcContainer container = Arc.initialize();
    ResteasyDeployment deployment = new ResteasyDeploymentImpl();
    // The client proxies, so that each request reaches its own request-scoped service.
    deployment.getResources().add(container.instance(ApiKeyService.class).get());
    deployment.getResources().add(container.instance(ContainerAdminService.class).get());
    deployment.getResources().add(container.instance(KeyValueService.class).get());
    ManagedContext context = container.requestContext();
    // Activates the request context before the call reaches RESTEasy and terminates it in finally.
    // Each request therefore gets fresh request-scoped services, and they are destroyed even when
    // the call throws. Without it, a call through the client proxies would find no active request
    // context.
    Filter requestContext = (request, response, chain) -> {
      context.activate();
      try {
        chain.doFilter(request, response);
      } finally {
        context.terminate();
      }
    };
    UndertowJaxrsServer server = new UndertowJaxrsServer();
    // The filter is mapped to every path for plain requests, so it wraps each resource call.
    DeploymentInfo deploymentInfo = server.undertowDeployment(deployment)
        .setClassLoader(TelroRixServer.class.getClassLoader())
        .setContextPath("/")
        .setDeploymentName("telrorix")
        .addFilter(Servlets.filter("requestContext", Filter.class,
            new ImmediateInstanceFactory<>(requestContext)))
        .addFilterUrlMapping("requestContext", "/*", DispatcherType.REQUEST);
    server.deploy(deploymentInfo);
    // Integer.getInteger falls back to 8080 when the property is missing or not a number.
    int port = Integer.getInteger(PORT_SETTING, 8080);
    // Binds to localhost only; start returns once the listener is up, so main ends while the
    // server keeps running on its own threads.
    server.start(Undertow.builder().addHttpListener(port, "localhost"));
    // The test reads the key from this line with the pattern "root API key:" followed by non-blank
    // text, so the wording must stay. The manager is application-scoped, so this is the same key
    // the services check.
    System.out.println("TelroRix listens on port " + port + "; root API key: "
        + container.instance(ApiKeyManager.class).get().getRootApiKey());
  }
}
