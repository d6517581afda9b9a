/*
 * Serves object storage under /containers. Every handler authorizes the caller from the X-API-Key
 * header, looks the container up in the shared TelroRixAccessor and acts on it. Object bodies
 * travel raw, as metadata bytes followed by segment bytes, with their lengths, content type and
 * priority in headers, so put and get mirror each other. Key and container lists go out as JSON
 * written by the shared ObjectMapper.
 */
package org.telrorix.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.util.Arrays;

import org.telrorix.entity.StreamProcessingException;
import org.telrorix.entity.apikey.ApiKey;
import org.telrorix.entity.apikey.Permission;
import org.telrorix.service.TelroRixAccessor.StoredObject;
import org.telrorix.service.apikey.ApiKeyManager;

/**
 * Puts, gets and deletes objects in containers, and lists keys and containers.
 */
@RequestScoped
@Path("/containers")
public class KeyValueService {

  /**
   * These header names are read by put and written by get, so a client can split a fetched body
   * the same way it sent it.
   */
  public static final String METADATA_LENGTH = "Metadata-Length";

  public static final String SEGMENT_LENGTH = "Segment-Length";

  public static final String PRIORITY = "Priority";

  @Inject
  ApiKeyManager apiKeyManager;

  @Inject
  ObjectMapper objectMapper;

  @Inject
  TelroRixAccessor telroRixAccessor;

  /**
   * version names the API version that the caller speaks; the server has one.
   */
  @GET
  @Path("{containerName}/keys")
  public Response getKeys(@QueryParam("version") String version,
      @PathParam("containerName") String containerName, @QueryParam("prefix") String keyPrefix) {
    apiKeyManager.authorize(Permission.LIST, containerName);
    // An unknown container fails with 404; with no prefix every key is listed, sorted.
    return json(telroRixAccessor.getContainer(containerName).getKeys(keyPrefix));
  }

  /**
   * The body is the metadata bytes, then the segment bytes; the segment defaults to the rest.
   */
  @PUT
  @Path("{containerName}/objects/{objectKey}")
  public void put(@PathParam("containerName") String containerName,
      @PathParam("objectKey") String objectKey, @HeaderParam("Content-Type") String contentType,
      @HeaderParam(SEGMENT_LENGTH) Long segmentLength,
      @HeaderParam(METADATA_LENGTH) Long metaDataLength, @HeaderParam(PRIORITY) Long priority,
      @Context HttpServletResponse httpServletResponse,
      @Context HttpServletRequest httpServletRequest) throws IOException {
    apiKeyManager.authorize(Permission.WRITE, containerName);
    // The container is looked up before the body is read, so a put to an unknown container fails
    // with 404 without consuming the body.
    TelroRixAccessor.Container container = telroRixAccessor.getContainer(containerName);
    byte[] body;
    try {
      body = httpServletRequest.getInputStream().readAllBytes();
    } catch (IOException e) {
      throw new StreamProcessingException(e);
    }
    // Worked example: an 11-byte body with Metadata-Length 4 and Segment-Length 7 gives
    // metadataEnd 4 and segmentEnd 11. With neither header, the whole body is the segment and the
    // metadata is empty.
    long metadataEnd = metaDataLength == null ? 0 : metaDataLength;
    long segmentEnd = segmentLength == null ? body.length : metadataEnd + segmentLength;
    // Rejects a negative metadata length, a negative segment length, and lengths that reach past
    // the body. For a 3-byte body with lengths 2 and 2, segmentEnd 4 exceeds 3. Bytes after
    // segmentEnd are dropped. After this check both ends lie within the body, so the int casts
    // below are exact.
    if (metadataEnd < 0 || segmentEnd < metadataEnd || segmentEnd > body.length) {
      throw new TelroRixServiceException(Status.BAD_REQUEST, "The body is shorter than its lengths");
    }
    // A missing Priority header stores priority 0; the container answers 507 when the object does
    // not fit its free locked bytes.
    container.put(new StoredObject(objectKey, contentType, priority == null ? 0 : priority,
        Arrays.copyOfRange(body, 0, (int) metadataEnd),
        Arrays.copyOfRange(body, (int) metadataEnd, (int) segmentEnd)));
    httpServletResponse.setStatus(Status.CREATED.getStatusCode());
    // Flushing commits the 201 before the method returns; a void resource method would otherwise
    // answer 204.
    httpServletResponse.flushBuffer();
  }

  /**
   * 409 when a given content type or primary key hash does not match the object.
   */
  @DELETE
  @Path("{containerName}/objects/{objectKey}")
  public Response delete(@PathParam("containerName") String containerName,
      @PathParam("objectKey") String objectKey, @QueryParam("contentType") String contentType,
      @QueryParam("primaryKeyHash") Long primaryKeyHash) {
    apiKeyManager.authorize(Permission.DELETE, containerName);
    telroRixAccessor.getContainer(containerName).delete(objectKey, contentType, primaryKeyHash);
    return Response.noContent().build();
  }

  @GET
  @Path("{containerName}/objects/{objectKey}")
  public void get(@PathParam("containerName") String containerName,
      @PathParam("objectKey") String objectKey,
      @Context HttpServletResponse httpServletResponse,
      @Context HttpServletRequest httpServletRequest) throws IOException {
    apiKeyManager.authorize(Permission.READ, containerName);
    StoredObject object = telroRixAccessor.getContainer(containerName).get(objectKey);
    // The headers are set before the output stream is written, since a response's headers cannot
    // change once the body starts going out.
    httpServletResponse.setContentType(object.contentType());
    httpServletResponse.setHeader(METADATA_LENGTH, String.valueOf(object.metadata().length));
    httpServletResponse.setHeader(SEGMENT_LENGTH, String.valueOf(object.segment().length));
    httpServletResponse.setHeader(PRIORITY, String.valueOf(object.priority()));
    try {
      ServletOutputStream output = httpServletResponse.getOutputStream();
      output.write(object.metadata());
      output.write(object.segment());
      httpServletResponse.flushBuffer();
    } catch (IOException e) {
      throw new StreamProcessingException(e);
    }
  }

  /**
   * The containers that the caller may LIST, sorted.
   */
  @GET
  public Response containerList(@QueryParam("version") String version) {
    ApiKey caller = apiKeyManager.authenticate();
    // One authentication covers the whole list: holds is checked per container without spending
    // more quota, and a SUPER key sees every container.
    return json(telroRixAccessor.getContainerNames().stream()
        .filter(containerName -> apiKeyManager.holds(caller, Permission.LIST, containerName))
        .toList());
  }

  private Response json(Object value) {
    // The value is written when the response body is produced; the lists passed in are new lists
    // built inside the store's synchronized methods.
    return Response.ok((StreamingOutput) output -> objectMapper.writeValue(output, value),
        MediaType.APPLICATION_JSON).build();
  }
}
