package org.telrorix.service;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Thrown from a service, it answers the call with its status and the message as a plain text body.
 */
public class TelroRixServiceException extends WebApplicationException {
  public TelroRixServiceException(final Response.Status status, final String msg) {
    this(status.getStatusCode(), msg);
  }

  /**
   * For a status that Response.Status does not name, such as 507 Insufficient Storage.
   */
  public TelroRixServiceException(final int status, final String msg) {
    super(msg, Response.status(status).entity(msg).type(MediaType.TEXT_PLAIN).build());
  }
}
