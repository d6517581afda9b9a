/*
 * Handles container administration under /admin/containers/{containerName}. Each handler first
 * authorizes the caller for one permission on the named container, then acts on the shared
 * in-memory store. The store's failures, 404 for an unknown name and 409 for an existing one, pass
 * through as responses.
 */
package org.telrorix.service;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.telrorix.entity.apikey.Permission;
import org.telrorix.entity.media.ContainerMeta;
import org.telrorix.service.apikey.ApiKeyManager;

/**
 * Creates, describes, measures and deletes containers.
 */
@RequestScoped
@Path("/admin/containers/{containerName}")
@Produces(MediaType.APPLICATION_JSON)
public class ContainerAdminService {

  @Inject
  ApiKeyManager apiKeyManager;

  @Inject
  TelroRixAccessor telroRixAccessor;

  @GET
  @Path("space")
  public Response getContainerSpace(@PathParam("containerName") String containerName) {
    apiKeyManager.authorize(Permission.READ, containerName);
    // The Container itself is serialized, so the body carries its three size getters: payload,
    // total locked and locked free bytes.
    return Response.ok(telroRixAccessor.getContainer(containerName)).build();
  }

  @DELETE
  public Response deleteContainer(@PathParam("containerName") String containerName) {
    apiKeyManager.authorize(Permission.DELETE, containerName);
    telroRixAccessor.deleteContainer(containerName);
    // Answers 204 with no body; an unknown container has already failed with 404.
    return Response.noContent().build();
  }

  @GET
  public Response getContainerMeta(@PathParam("containerName") String containerName) {
    apiKeyManager.authorize(Permission.READ, containerName);
    return Response.ok(telroRixAccessor.getContainer(containerName).meta()).build();
  }

  @PUT
  public Response createContainer(@PathParam("containerName") String containerName,
      ContainerMeta containerMeta) {
    // Authorizing before the size check gives an unauthorized caller 401 or 403 rather than 400.
    apiKeyManager.authorize(Permission.CREATE, containerName);
    if (containerMeta == null || containerMeta.size == null) {
      throw new TelroRixServiceException(Status.BAD_REQUEST, "The container meta's size is missing");
    }
    telroRixAccessor.createContainer(containerName, containerMeta);
    // Answers 201 with the meta as received; a name already in use fails before this with 409.
    return Response.status(Status.CREATED).entity(containerMeta).build();
  }
}
