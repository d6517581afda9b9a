/*
 * Maps the /apikeys HTTP calls to ApiKeyManager. Every handler except repairRoot first
 * authenticates or authorizes the caller from the X-API-Key header, which spends one unit of a
 * limited key's quota. It then passes the caller's record to the manager, which decides what that
 * caller may see or grant. Results go back as JSON; failures arrive as TelroRixServiceException
 * statuses.
 */
package org.telrorix.service;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.telrorix.entity.apikey.ApiKey;
import org.telrorix.entity.apikey.ApiKeyPermissions;
import org.telrorix.entity.apikey.Permission;
import org.telrorix.service.apikey.ApiKeyManager;

/**
 * Creates, reads, updates and lists API keys, and repairs the root key.
 */
@RequestScoped
@Path("/apikeys")
@Produces(MediaType.APPLICATION_JSON)
public class ApiKeyService {

  @Inject
  ApiKeyManager apiKeyManager;

  @GET
  public Response listApiKey(@QueryParam("containerName") String containerName) {
    // Needs GRANT on the named container, or SUPER; the list then holds only keys for that
    // container that the caller covers.
    ApiKey caller = apiKeyManager.authorize(Permission.GRANT, containerName);
    return Response.ok(apiKeyManager.listApiKeys(caller, containerName)).build();
  }

  @POST
  public Response createApiKey(@QueryParam("description") String description,
      @QueryParam("duration") Long duration, @QueryParam("usageLimit") Long usageLimit,
      ApiKeyPermissions permissions) {
    // Authenticating before the body check gives a missing or bad key 401 rather than 400, and
    // spends quota even on a bad body.
    ApiKey caller = apiKeyManager.authenticate();
    // A request with no body reaches here with null permissions.
    if (permissions == null) {
      throw new TelroRixServiceException(Status.BAD_REQUEST, "The API key permissions are missing");
    }
    return Response.status(Status.CREATED)
        .entity(apiKeyManager.createApiKey(caller, description, duration, usageLimit, permissions))
        .build();
  }

  @PUT
  @Path("{apiKey}")
  public Response updateApiKey(@PathParam("apiKey") String apiKey,
      @QueryParam("description") String description,
      @QueryParam("expirationDate") Long expirationDate,
      @QueryParam("usageLimit") Long usageLimit, @QueryParam("usageQuota") Long usageQuota,
      ApiKeyPermissions permissions) {
    ApiKey caller = apiKeyManager.authenticate();
    // Query parameters left out arrive as null and leave that field unchanged.
    return Response.ok(apiKeyManager.updateApiKey(caller, apiKey, description, expirationDate,
        usageLimit, usageQuota, permissions)).build();
  }

  @POST
  @Path("root/repair")
  public Response repairRoot() {
    // No authentication here: the manager checks for the root key itself, so root can repair even
    // with its quota spent.
    return Response.ok(apiKeyManager.repairRoot()).build();
  }

  /**
   * version names the API version that the caller speaks; the server has one.
   */
  @GET
  @Path("{apiKey}")
  public Response getApiKey(@PathParam("apiKey") String apiKey,
      @QueryParam("version") Long version) {
    ApiKey caller = apiKeyManager.authenticate();
    // Authentication spends one call of the caller's quota before the record is read. A key
    // reading itself therefore sees its quota already lowered: a key created with usageLimit 10
    // shows 9.
    return Response.ok(apiKeyManager.getApiKey(caller, apiKey)).build();
  }
}
